/*
 * Robolectric tests of PluginMedia through a MainActivity started fresh for each test: players and
 * cameras follow the activity's stop and resume, pickVideo, captureVideo and permission requests
 * go through the shadow activity's started intents and results, and saveAlbum, retrieveVideoInfo
 * and transcodeVideo run on the clip under src/test/resources and a temporary folder. Callbacks to
 * the native side are read back one at a time as strings from ShadowPluginMedia.next().
 */
package com.netease.neox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.netease.neox.media.VideoPlayerWindowed;
import com.netease.neox.media.camera.IHWCamera;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.ShadowPluginMedia;

@RunWith(RobolectricTestRunner.class)
public class PluginMediaTest {
	/**
	 * Request code the tests expect pickVideo to use both for its chooser and for its permission
	 * request.
	 */
	private static final int REQUEST_PICK_VIDEO = 624728435;
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();
	/**
	 * setup() takes the activity through create, start and resume, so the plugin has had onCreate
	 * and onResume before each test.
	 */
	private final ActivityController<MainActivity> m_controller = Robolectric.buildActivity(MainActivity.class).setup();
	private final MainActivity m_activity = m_controller.get();
	private final ShadowActivity m_shadow = shadowOf(m_activity);
	private final PluginMedia m_media = (PluginMedia) m_activity.getPlugin("media");
	private final ContentResolver m_resolver = m_activity.getContentResolver();
	/**
	 * Relative path, resolved against the test run's working directory; the video tests expect
	 * this clip to be 120x160 and 1000 ms long.
	 */
	private final File m_clip = new File("src/test/resources/clip.mp4");

	/**
	 * Returns the DATA column of the first row matching selection and args, or null when nothing
	 * matches; a null selection takes the table's first row.
	 */
	private String data(Uri uri, String selection, String... args) {
		Cursor cursor = m_resolver.query(uri, null, selection, args, null);
		return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA)) : null;
	}

	/**
	 * Formats retrieveVideoInfo as width x height and duration, e.g. 120x160, 1000 ms for the test
	 * clip; a null bundle throws here.
	 */
	private String describe(File video) {
		Bundle info = m_media.retrieveVideoInfo(video.getPath());
		return info.getInt("Width") + "x" + info.getInt("Height") + ", " + info.getLong("Duration") + " ms";
	}

	@Test
	public void playersFollowTheActivity() throws Exception {
		// Any player opening the source clip gets a 1000 ms duration and no preparation delay, so
		// prepare returns at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("clip"), new ShadowMediaPlayer.MediaInfo(1000, 0));
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Collects each MediaPlayer as it is created, in creation order, so the three video
		// players' own MediaPlayers land here.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		VideoPlayerWindowed windowed = m_media.createVideoPlayerWindowed();
		m_media.createVideoPlayerTextured();
		m_media.createVideoPlayerMemory();
		for (MediaPlayer player : players) {
			player.setDataSource("clip");
			player.prepare();
			player.start();
		}
		// Stopping the activity must pause every playing player, and the restart must play them
		// again, since each one paused itself.
		m_controller.pause().stop();
		for (MediaPlayer player : players)
			assertFalse(player.isPlaying());
		m_controller.restart().resume();
		for (MediaPlayer player : players)
			assertTrue(player.isPlaying());

		ViewGroup content = m_activity.findViewById(android.R.id.content);
		// The test takes the last child of the content view as the windowed player's SurfaceView.
		View view = content.getChildAt(content.getChildCount() - 1);
		// In landscape the size is recomputed from screenWidthDp and screenHeightDp of the new
		// configuration, so width must exceed height.
		RuntimeEnvironment.setQualifiers("+land");
		m_controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		assertTrue(view.getLayoutParams().width > view.getLayoutParams().height);
		m_media.destroyVideoPlayer(windowed);
		assertNull(view.getParent());
		// players.get(0) belongs to the windowed player, made first; a stop after its destroy must
		// leave it in the END state that release sets.
		m_controller.pause().stop();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
	}

	@Test
	public void camera2PreviewFollowsTheActivity() throws Exception {
		CameraManager manager = (CameraManager) m_activity.getSystemService(Context.CAMERA_SERVICE);
		// Ids 0 and 1 get LENS_FACING 1 and 0, that is back and front, so index 0 must map to
		// CAMERA_FACING_BACK and index 1 to CAMERA_FACING_FRONT.
		for (int id = 0; id < 2; id++) {
			CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
			shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, 1 - id);
			shadowOf(manager).addCamera("" + id, characteristics);
		}
		assertEquals(2, m_media.getCameraCount());
		assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, m_media.getCameraFacing(0));
		assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, m_media.getCameraFacing(1));

		IHWCamera camera = m_media.openCamera(1, 7);
		// Camera2 callbacks are posted to the main looper, so it is idled first; a session proves
		// the device and the bound surface were both ready, since startPreview returns early
		// without either.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(ReflectionHelpers.getField(camera, "m_session"));
		CameraDevice device = ReflectionHelpers.getField(camera, "m_device");
		// Stop closes the device, so asking the old one for a request throws.
		m_controller.pause().stop();
		assertThrows(IllegalStateException.class, () -> device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));
		// Resume opens a new device, which has a session again after idling and is closed in turn
		// by destroyCamera.
		m_controller.restart().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(ReflectionHelpers.getField(camera, "m_session"));
		CameraDevice reopened = ReflectionHelpers.getField(camera, "m_device");
		m_media.destroyCamera(camera);
		assertThrows(IllegalStateException.class, () -> reopened.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));
	}

	@Test
	public void legacyCameraBelowApi21() {
		// Old-API cameras 0 and 1 face back and front, as each facing equals its id.
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id;
			ShadowCamera.addCameraInfo(id, info);
		}
		// With SDK_INT forced to 19 the test expects the Camera-based HWCamera, whose m_camera
		// field it reads.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
		assertEquals(2, m_media.getCameraCount());
		assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, m_media.getCameraFacing(1));
		// No looper idling here: the old API opens and starts preview synchronously.
		IHWCamera camera = m_media.openCamera(1, 7);
		Camera device = ReflectionHelpers.getField(camera, "m_camera");
		assertTrue(shadowOf(device).isPreviewing());
		m_controller.pause().stop();
		assertTrue(shadowOf(device).isReleased());
		// Resume opens a new Camera object, so the field is read again before checking preview.
		m_controller.restart().resume();
		device = ReflectionHelpers.getField(camera, "m_camera");
		assertTrue(shadowOf(device).isPreviewing());
		m_media.destroyCamera(camera);
		assertTrue(shadowOf(device).isReleased());
	}

	@Test
	public void pickVideoReportsTheChosenFileOrCancel() throws Exception {
		// An empty row inserted into the video table gives a content Uri whose DATA value the pick
		// result must report.
		Uri uri = m_resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new ContentValues());
		m_media.pickVideo();
		IntentForResult started = m_shadow.getNextStartedActivityForResult();
		assertEquals(REQUEST_PICK_VIDEO, started.requestCode);
		assertEquals("video/*", ((Intent) started.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		m_shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
		assertEquals("nativeOnPickVideoSucceeded(" + data(uri, null) + ")", ShadowPluginMedia.next());

		m_media.pickVideo();
		// A cancelled result with no data must give the cancel callback.
		m_shadow.receiveResult(m_shadow.getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertEquals("nativeOnPickVideoCancelled()", ShadowPluginMedia.next());
	}

	@Test
	public void captureVideoPassesItsLimitsAndReportsTheResult() throws Exception {
		// 15000 ms must become a 15 s EXTRA_DURATION_LIMIT, quality 1 passes through unchanged,
		// and 1 << 20, that is 1048576 bytes, goes as a long size limit.
		m_media.captureVideo(1, 15000, 1 << 20);
		Intent started = m_shadow.getNextStartedActivity();
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, started.getAction());
		assertEquals(1, started.getIntExtra(MediaStore.EXTRA_VIDEO_QUALITY, -1));
		assertEquals(15, started.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
		assertEquals(1 << 20, started.getLongExtra(MediaStore.EXTRA_SIZE_LIMIT, 0));
		// A file Uri must report its path, /sdcard/clip.mp4, as UriUtils.getRealFilePath gives for
		// the file scheme.
		m_shadow.receiveResult(started, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/clip.mp4")));
		assertEquals("nativeOnCaptureVideoSucceeded(/sdcard/clip.mp4)", ShadowPluginMedia.next());

		// A zero size limit leaves the extra out, and RESULT_FIRST_USER, neither OK nor cancelled,
		// must give the failure callback.
		m_media.captureVideo(0, 0, 0);
		started = m_shadow.getNextStartedActivity();
		assertFalse(started.hasExtra(MediaStore.EXTRA_SIZE_LIMIT));
		m_shadow.receiveResult(started, Activity.RESULT_FIRST_USER, null);
		assertEquals("nativeOnCaptureVideoFailed()", ShadowPluginMedia.next());
	}

	@Test
	public void missingPermissionsAreRequestedAndPickRetriesOnGrant() {
		// Emptying the package's requested permissions makes the plugin see them as missing; the
		// saved array is put back later to grant them.
		PackageInfo info = shadowOf(m_activity.getPackageManager()).getInternalMutablePackageInfo(m_activity.getPackageName());
		String[] granted = info.requestedPermissions;
		info.requestedPermissions = new String[0];
		// Without permissions openCamera returns null and asks for them with 617206071 as request
		// code.
		assertNull(m_media.openCamera(0, 7));
		assertEquals(617206071, m_shadow.getLastRequestedPermission().requestCode);
		m_media.pickVideo();
		assertEquals(REQUEST_PICK_VIDEO, m_shadow.getLastRequestedPermission().requestCode);

		// Earlier started activities are cleared so the checks after each permission result see
		// only what that result starts.
		m_shadow.clearNextStartedActivities();
		String[] permissions = m_shadow.getLastRequestedPermission().requestedPermissions;
		m_activity.onRequestPermissionsResult(REQUEST_PICK_VIDEO, permissions, new int[]{PackageManager.PERMISSION_DENIED});
		assertNull(m_shadow.getNextStartedActivity());
		info.requestedPermissions = granted;
		// A grant under the pick request code retries pickVideo, which starts the chooser.
		m_activity.onRequestPermissionsResult(REQUEST_PICK_VIDEO, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
		assertEquals(Intent.ACTION_CHOOSER, m_shadow.getNextStartedActivity().getAction());
	}

	@Test
	public void saveAlbumStoresImagesAndVideosAndRefusesOtherFiles() throws Exception {
		// A missing PNG, a file without an extension and a text file must each fail with one
		// callback, leaving the images table empty.
		for (String path : new String[]{m_folder.getRoot() + "/missing.png", m_folder.newFile("shot").getPath(), m_folder.newFile("notes.txt").getPath()}) {
			m_media.saveAlbum(path);
			assertEquals("nativeOnSaveAlbum(" + path + ", false)", ShadowPluginMedia.next());
		}
		assertNull(data(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null));

		// A real 64x48 PNG must be stored in the images table as a JPEG of the same size, together
		// with a micro-kind thumbnail row.
		File png = m_folder.newFile("shot.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		m_media.saveAlbum(png.getPath());
		assertEquals("nativeOnSaveAlbum(" + png + ", true)", ShadowPluginMedia.next());
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(data(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "mime_type=?", "image/jpeg"), options);
		assertEquals("image/jpeg 64x48", options.outMimeType + " " + options.outWidth + "x" + options.outHeight);
		assertNotNull(data(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, "kind=?", "" + MediaStore.Images.Thumbnails.MICRO_KIND));
		// An empty input stream is registered for the images Uri ending in /3, and a second save
		// of the same PNG must still succeed.
		shadowOf(m_resolver).registerInputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/3"), InputStream.nullInputStream());
		m_media.saveAlbum(png.getPath());
		assertEquals("nativeOnSaveAlbum(" + png + ", true)", ShadowPluginMedia.next());

		// An upper-case MP4 extension is accepted, and the stored video's bytes must equal the
		// clip's.
		File video = new File(m_folder.getRoot(), "clip.MP4");
		Files.copy(m_clip.toPath(), video.toPath());
		m_media.saveAlbum(video.getPath());
		assertEquals("nativeOnSaveAlbum(" + video + ", true)", ShadowPluginMedia.next());
		assertArrayEquals(Files.readAllBytes(m_clip.toPath()),
				Files.readAllBytes(new File(data(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "mime_type=?", "video/mp4")).toPath()));
	}

	@Test
	public void videoInfoReportsTheDisplayedSize() throws Exception {
		assertEquals("120x160, 1000 ms", describe(m_clip));
		// The expected BitRate is the file's bits divided by 1000, e.g. 50000 bytes would give
		// 400.
		assertEquals(m_clip.length() * 8 / 1000, m_media.retrieveVideoInfo(m_clip.getPath()).getInt("BitRate"));
		// A file that is not a video gives a null bundle.
		assertNull(m_media.retrieveVideoInfo(m_folder.newFile("notes.txt").getPath()));
	}

	@Test
	public void transcodeFillsMissingValuesCutsRotatesAndSnapshots() throws Exception {
		File output = new File(m_folder.getRoot(), "out.mp4"), snapshot = new File(m_folder.getRoot(), "snap.jpg");
		Bundle bundle = m_media.newBundle();
		bundle.putString("InputPath", m_clip.getPath());
		bundle.putString("OutputPath", output.getPath());
		bundle.putString("ThumbnailPath", snapshot.getPath());
		// With only paths set, missing values are filled from the input: DurationLimit 1000 and a
		// 120x160 output; the expected text lists keys alphabetically and ends with the returned
		// TaskID.
		int id = m_media.transcodeVideo(bundle);
		String done = ShadowPluginMedia.next();
		assertTrue(done, done.matches(".*DurationLimit=1000, .*IsSuccessful=true, OutputHeight=160, .*OutputWidth=120, TaskID=" + id + ", .*"));
		assertEquals("120x160, 1000 ms", describe(output));
		// delete returning true shows the snapshot was written.
		assertTrue(snapshot.delete());

		// Cutting 500 ms from 200 ms at 160x120 with Rotate 1 must give a 500 ms clip of 120x160,
		// sides swapped, under the next task id.
		bundle.putInt("StartTime", 200);
		bundle.putInt("DurationLimit", 500);
		bundle.putInt("OutputWidth", 160);
		bundle.putInt("OutputHeight", 120);
		bundle.putInt("Rotate", 1);
		assertEquals(id + 1, m_media.transcodeVideo(bundle));
		assertTrue(ShadowPluginMedia.next().contains("IsSuccessful=true"));
		assertEquals("120x160, 500 ms", describe(output));

		// An empty output path must still report success and leave a snapshot file present.
		bundle.putString("OutputPath", "");
		m_media.transcodeVideo(bundle);
		assertTrue(ShadowPluginMedia.next().contains("IsSuccessful=true"));
		assertTrue(snapshot.exists());

		assertTrue(output.delete());
		bundle.putString("OutputPath", output.getPath());
		// A start at 1000 ms, the clip's whole length, leaves nothing to encode, so the job must
		// fail and leave no output file.
		bundle.putInt("StartTime", 1000);
		bundle.putInt("DurationLimit", 0);
		m_media.transcodeVideo(bundle);
		assertTrue(ShadowPluginMedia.next().contains("IsSuccessful=false"));
		assertFalse(output.exists());
	}
}
