package com.netease.neox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Looper;

import com.netease.neox.media.camera.IHWCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
	private final ActivityController<MainActivity> m_controller = Robolectric.buildActivity(MainActivity.class).setup();
	private final MainActivity m_activity = m_controller.get();
	private final PluginMedia m_media = (PluginMedia) m_activity.getPlugin("media");
	private final CameraManager m_manager = (CameraManager) m_activity.getSystemService(Context.CAMERA_SERVICE);

	private void addCamera2(String id, int facing) {
		CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
		shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
		shadowOf(m_manager).addCamera(id, characteristics);
	}

	@Test
	public void camera2PreviewFollowsTheActivity() {
		addCamera2("0", CameraCharacteristics.LENS_FACING_BACK);
		addCamera2("1", CameraCharacteristics.LENS_FACING_FRONT);
		assertEquals(2, m_media.getCameraCount());
		assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, m_media.getCameraFacing(0));
		assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, m_media.getCameraFacing(1));

		IHWCamera camera = m_media.openCamera(1, 7);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(ReflectionHelpers.getField(camera, "m_session"));
		CameraDevice device = ReflectionHelpers.getField(camera, "m_device");
		m_controller.pause().stop();
		assertThrows(IllegalStateException.class, () -> device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));
		m_controller.restart().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(ReflectionHelpers.getField(camera, "m_session"));
		CameraDevice reopened = ReflectionHelpers.getField(camera, "m_device");
		m_media.destroyCamera(camera);
		assertThrows(IllegalStateException.class, () -> reopened.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));
	}

	@Test
	public void deniedCameraPermissionIsRequested() {
		addCamera2("0", CameraCharacteristics.LENS_FACING_BACK);
		shadowOf(m_activity.getPackageManager()).getInternalMutablePackageInfo(m_activity.getPackageName()).requestedPermissions = new String[0];
		assertNull(m_media.openCamera(0, 7));
		PermissionsRequest request = shadowOf(m_activity).getLastRequestedPermission();
		assertEquals(617206071, request.requestCode);
		assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
	}

	@Test
	public void legacyCameraBelowApi21() {
		Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
		assertEquals(2, m_media.getCameraCount());
		assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, m_media.getCameraFacing(1));

		IHWCamera camera = m_media.openCamera(1, 7);
		Camera device = ReflectionHelpers.getField(camera, "m_camera");
		assertTrue(shadowOf(device).isPreviewing());
		m_controller.pause().stop();
		assertTrue(shadowOf(device).isReleased());
		m_controller.restart().resume();
		device = ReflectionHelpers.getField(camera, "m_camera");
		assertTrue(shadowOf(device).isPreviewing());
		m_media.destroyCamera(camera);
		assertTrue(shadowOf(device).isReleased());
		assertFalse(shadowOf(device).isPreviewing());
	}
}
