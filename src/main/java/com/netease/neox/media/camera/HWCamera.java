/*
 * Drives a camera through the old android.hardware.Camera API, previewing into a SurfaceTexture
 * built from the GL texture id given to bindTexture. openCamera opens the device in the
 * constructor and returns null, after logging, if opening throws. onStop stops preview and
 * releases the device, onResume reopens it by the saved id and restarts preview if a texture was
 * bound, and close stops and then releases the texture.
 */
package com.netease.neox.media.camera;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.netease.neox.NXLog;

import java.io.IOException;

public class HWCamera implements IHWCamera {
	private int m_id;
	private Camera m_camera;
	private SurfaceTexture m_texture;

	private HWCamera(int camera_id) {
		m_id = camera_id;
		m_camera = Camera.open(camera_id);
	}

	public static int getCameraCount() {
		return Camera.getNumberOfCameras();
	}

	public static int getCameraFacing(int camera_id) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(camera_id, info);
		return info.facing;
	}

	public static IHWCamera openCamera(Activity activity, int camera_id) {
		try {
			return new HWCamera(camera_id);
		} catch (RuntimeException e) {
			NXLog.logException(e);
			return null;
		}
	}

	/**
	 * An IOException from attaching the texture is only logged, leaving preview off.
	 */
	private void startPreview() {
		try {
			m_camera.setPreviewTexture(m_texture);
			m_camera.startPreview();
		} catch (IOException e) {
			NXLog.logException(e);
		}
	}

	@Override
	public void bindTexture(int texture_id) {
		m_texture = new SurfaceTexture(texture_id);
		startPreview();
	}

	@Override
	public void onStop() {
		if (m_camera != null) {
			m_camera.stopPreview();
			m_camera.release();
			m_camera = null;
		}
	}

	@Override
	public void onResume() {
		// The null check makes resume reopen only after onStop, so a second resume opens nothing.
		if (m_camera == null) {
			m_camera = Camera.open(m_id);
			if (m_texture != null)
				startPreview();
		}
	}

	@Override
	public void close() {
		onStop();
		if (m_texture != null)
			m_texture.release();
	}
}
