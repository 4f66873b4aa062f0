/*
 * Drives a camera through the camera2 API, with every device and session callback delivered on the
 * main looper through m_handler. Preview needs both an opened device and the Surface from
 * bindTexture; startPreview is called after each and returns early until both exist, then builds a
 * capture session that sends a repeating preview request to the surface. onStop closes session and
 * device and sets m_stopped so that onResume reopens only after a stop; close also releases
 * surface and texture.
 */
package com.netease.neox.media.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.netease.neox.NXLog;

import java.util.Arrays;

public class HWCamera2 implements IHWCamera {
	private CameraManager m_manager;
	private String m_id;
	/**
	 * Callbacks wait until the main looper runs, so m_device and m_session are still null right
	 * after openCamera returns.
	 */
	private Handler m_handler = new Handler(Looper.getMainLooper());
	private CameraDevice m_device;
	private CameraCaptureSession m_session;
	private SurfaceTexture m_texture;
	private Surface m_surface;
	private boolean m_stopped = false;

	private HWCamera2(CameraManager manager, String id) {
		m_manager = manager;
		m_id = id;
	}

	private static CameraManager manager(Context context) {
		return (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
	}

	public static int getCameraCount(Context context) {
		try {
			return manager(context).getCameraIdList().length;
		} catch (CameraAccessException e) {
			NXLog.logException(e);
			return 0;
		}
	}

	/**
	 * camera_id indexes getCameraIdList rather than naming a camera, so it must be below
	 * getCameraCount. Facing maps onto the old Camera constants: only LENS_FACING_FRONT gives
	 * CAMERA_FACING_FRONT; back, external or no value give CAMERA_FACING_BACK, and an access error
	 * gives -1.
	 */
	public static int getCameraFacing(Context context, int camera_id) {
		try {
			CameraManager manager = manager(context);
			Integer facing = manager.getCameraCharacteristics(manager.getCameraIdList()[camera_id])
					.get(CameraCharacteristics.LENS_FACING);
			return facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT
					? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		} catch (CameraAccessException e) {
			NXLog.logException(e);
			return -1;
		}
	}

	/**
	 * Returns the object before the device is open; opening finishes later on the main looper, and
	 * a missing permission surfaces here as SecurityException, giving null.
	 */
	public static IHWCamera openCamera(Activity activity, int camera_id) {
		try {
			CameraManager manager = manager(activity);
			HWCamera2 camera = new HWCamera2(manager, manager.getCameraIdList()[camera_id]);
			camera.open();
			return camera;
		} catch (CameraAccessException | SecurityException e) {
			NXLog.logException(e);
			return null;
		}
	}

	private void open() throws CameraAccessException {
		m_manager.openCamera(m_id, new CameraDevice.StateCallback() {
			@Override
			public void onOpened(CameraDevice device) {
				m_device = device;
				startPreview();
			}

			@Override
			public void onDisconnected(CameraDevice device) {
				// Nulling the device keeps startPreview from using a closed one; onError reuses
				// this path after logging.
				device.close();
				m_device = null;
			}

			@Override
			public void onError(CameraDevice device, int error) {
				NXLog.e("Camera " + m_id + " error " + error);
				onDisconnected(device);
			}
		}, m_handler);
	}

	private void startPreview() {
		if (m_device == null || m_surface == null)
			return;
		try {
			m_device.createCaptureSession(Arrays.asList(m_surface), new CameraCaptureSession.StateCallback() {
				@Override
				public void onConfigured(CameraCaptureSession session) {
					// Kept so closeDevice can close the session before its device.
					m_session = session;
					try {
						CaptureRequest.Builder builder = session.getDevice().createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
						builder.addTarget(m_surface);
						session.setRepeatingRequest(builder.build(), null, m_handler);
					} catch (CameraAccessException e) {
						NXLog.logException(e);
					}
				}

				@Override
				public void onConfigureFailed(CameraCaptureSession session) {
					NXLog.e("Camera " + m_id + " preview session failed");
				}
			}, m_handler);
		} catch (CameraAccessException e) {
			NXLog.logException(e);
		}
	}

	@Override
	public void bindTexture(int texture_id) {
		m_texture = new SurfaceTexture(texture_id);
		m_surface = new Surface(m_texture);
		startPreview();
	}

	/**
	 * Closes the session before the device and nulls both, so repeated calls do nothing.
	 */
	private void closeDevice() {
		if (m_session != null) {
			m_session.close();
			m_session = null;
		}
		if (m_device != null) {
			m_device.close();
			m_device = null;
		}
	}

	@Override
	public void onStop() {
		closeDevice();
		m_stopped = true;
	}

	@Override
	public void onResume() {
		// Reopens only after onStop; a resume with no stop before it leaves the current device
		// alone.
		if (m_stopped) {
			m_stopped = false;
			try {
				open();
			} catch (CameraAccessException | SecurityException e) {
				NXLog.logException(e);
			}
		}
	}

	@Override
	public void close() {
		closeDevice();
		// m_surface is set only together with m_texture, so checking it covers both.
		if (m_surface != null) {
			m_surface.release();
			m_texture.release();
		}
	}
}
