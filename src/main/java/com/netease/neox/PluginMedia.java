/*
 * Bridges native code to Android media features: choosing or recording a video through system
 * activities, transcoding on a background thread, copying files into the shared MediaStore album,
 * reading video metadata, and creating video players and hardware cameras. Outcomes go back
 * through static native callbacks rather than return values, so most public methods return before
 * the work ends. onCreate must run first, since every path that touches m_context needs it.
 * Players and cameras made here are held in lists so that stop, resume and configuration events
 * fan out to them until the matching destroy call removes them.
 */
package com.netease.neox;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Thumbnails;
import android.provider.MediaStore.Video;

import com.netease.cc.transcode.Transcode;
import com.netease.neox.media.IVideoPlayer;
import com.netease.neox.media.UriUtils;
import com.netease.neox.media.VideoPlayerMemory;
import com.netease.neox.media.VideoPlayerTextured;
import com.netease.neox.media.VideoPlayerWindowed;
import com.netease.neox.media.camera.HWCamera;
import com.netease.neox.media.camera.HWCamera2;
import com.netease.neox.media.camera.IHWCamera;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class PluginMedia extends PluginBase {
	
	/**
	 * The same code tags both the permission request and the activity result, so both callbacks
	 * dispatch on it. Each is non-negative, as startActivityForResult needs.
	 */
	private static final int REQUEST_PICK_VIDEO = 624728435;
	private static final int REQUEST_CAPTURE_VIDEO = 1982808114;
	private static final int REQUEST_OPEN_HARDWARE_CAMERA = 617206071;
	/**
	 * Incremented in each MyTranscodeThread constructor, so the first task gets ID 1 and a 0 from
	 * transcodeVideo never names a started task.
	 */
	private static int s_transcodeID = 0; 
		
	/**
	 * Filled by the create and open methods and emptied by the destroy methods; only listed
	 * objects receive lifecycle calls.
	 */
	private ArrayList<IVideoPlayer> m_video_players = new ArrayList<IVideoPlayer>();
	private ArrayList<IHWCamera> m_cameras = new ArrayList<IHWCamera>();
	
	/**
	 * Stays null until onCreate, so picking, capturing, saving, metadata reads and camera access
	 * all need onCreate to have run.
	 */
	private Activity m_context = null;

	/**
	 * Set by captureVideo(int, long, long) and read later on the UI thread; they persist, so a
	 * plain captureVideo() reuses the last values. Duration is in milliseconds, and a duration or
	 * size of 0 adds no limit.
	 */
	private int m_capture_video_quality = 0;
	private long m_capture_video_duration = 0;
	private long m_capture_video_size_limit = 0;
	
	public PluginMedia() {
	}
	
	/**
	 * One Bundle per task is both input and result: run may rewrite DurationLimit, OutputWidth and
	 * OutputHeight, sets IsSuccessful, may drop ThumbnailPath, and hands the bundle to
	 * nativeOnTranscodeVideoDone once on each return path.
	 */
	class MyTranscodeThread extends Thread
	{
		private Bundle m_bundle;
		
		public MyTranscodeThread(Bundle bundle) {
			m_bundle = bundle;
			// Stamped on the caller's thread before start, so transcodeVideo can read the ID back
			// at once.
			m_bundle.putInt("TaskID", ++s_transcodeID);
		}
		
		public void run() {
			// Building the callback resets IsSuccessful to false, so the early-exit paths below
			// report failure.
			MyTranscodeCallback callback = new MyTranscodeCallback(m_bundle);
			
			String inputfile = m_bundle.getString("InputPath");
			String outputfile = m_bundle.getString("OutputPath");
			int start_time = m_bundle.getInt("StartTime");
			// Times are in milliseconds, matching the metadata Duration; StartTime 2000 with
			// DurationLimit 5000 gives a finish of 7000, and a DurationLimit of 0 makes start
			// equal finish.
			int finish_time = m_bundle.getInt("DurationLimit") + start_time;
			int bitrate = m_bundle.getInt("BitRate");
			int width = m_bundle.getInt("OutputWidth");
			int height = m_bundle.getInt("OutputHeight");
			boolean keep_aspect = m_bundle.getBoolean("KeepAspect");
			// "Rotate" counts quarter turns; convert to degrees
			int quarter_turns = m_bundle.getInt("Rotate");
			int rotate_degrees = 0;
			// Rotate 2 gives 180; any value outside 1 to 3 leaves 0 degrees.
			switch (quarter_turns)
			{
			case 1: rotate_degrees = 90; break;
			case 2: rotate_degrees = 180; break;
			case 3: rotate_degrees = 270; break;
			case 0:
			default:
				break;
			}
			
			// Fill in missing duration or output size from the source video
			if (start_time == finish_time || width == 0 || height == 0) {
				Bundle video = retrieveVideoInfo(inputfile);
				if (video == null) {
					NXLog.e("Retrieve video " + inputfile + " failed.");
					nativeOnTranscodeVideoDone(m_bundle);
					return;
				}
				
				// With a 10000 ms source and start 2000, finish becomes 10000 and DurationLimit is
				// rewritten to 8000; a start of 12000 fails instead.
				if (start_time == finish_time) {
					finish_time = (int)video.getLong("Duration");
					if (start_time >= finish_time)
					{
						NXLog.e("Start time exceeds duration time");
						nativeOnTranscodeVideoDone(m_bundle);
						return;
					}
					m_bundle.putInt("DurationLimit", finish_time - start_time);
				}
				if (width == 0) {
					width = video.getInt("Width");
					m_bundle.putInt("OutputWidth", width);
				}
				if (height == 0) {
					height = video.getInt("Height");
					m_bundle.putInt("OutputHeight", height);
				}
			}
			
			Transcode transcode = new Transcode();
			// An empty or absent OutputPath skips transcoding, leaves ret at 0, and takes the
			// snapshot from the input file.
			boolean hasOutput = outputfile != null && outputfile.length() > 0;
			int ret = 0;
			if (hasOutput) {
				ret = transcode.transcodeFile(inputfile, outputfile, start_time, finish_time,
						width, height, keep_aspect, bitrate, rotate_degrees, callback);
			}
			
			// A nonzero result skips the snapshot; the success flag then stays whatever the
			// callback set.
			if (ret == 0) {
				String snapshot = m_bundle.getString("ThumbnailPath");
				if (snapshot != null && !snapshot.isEmpty()) {
					Bitmap bitmap = transcode.createVideoSnapShot(
								hasOutput ? outputfile : inputfile, snapshot);
					if (bitmap == null) {
						// The returned bundle then holds no path for a snapshot that was not
						// created.
						m_bundle.remove("ThumbnailPath");
					} else {
						// Snapshot-only task: success is the snapshot itself
						if (!hasOutput) {
							m_bundle.putBoolean("IsSuccessful", true);
						}
					}
				}
			}
			
			nativeOnTranscodeVideoDone(m_bundle);
		}
	}
	
	/**
	 * Shares the thread's bundle and only flips its IsSuccessful flag as the transcoder reports.
	 */
	class MyTranscodeCallback implements Transcode.TranscodeCallBack
	{
		private Bundle m_bundle;
		
		public MyTranscodeCallback(Bundle bundle) {
			m_bundle = bundle;	
			m_bundle.putBoolean("IsSuccessful", false);
		}
		
		@Override
		public void onFailure() {
			m_bundle.putBoolean("IsSuccessful", false);
		}

		@Override
		public void onSuccess() {
			m_bundle.putBoolean("IsSuccessful", true);
		}
		
	}
	
	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState) {
		m_context = activity;
	}
	
	@Override
	public void onStop(Activity activity) {
		
		for (IVideoPlayer iter : m_video_players) {
			iter.onStop();
		}
		
		for (IHWCamera iter : m_cameras) {
			iter.onStop();
		}
	}
	
	@Override
	public void onResume(Activity activity) {
		for (IVideoPlayer iter : m_video_players) {
			iter.onResume();
		}
		
		for (IHWCamera iter : m_cameras) {
			iter.onResume();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Each request asks for one permission, so only the first result is checked; a grant
		// reruns the action that was blocked.
		if (requestCode == REQUEST_PICK_VIDEO) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				pickVideo();
			} else {
				NXLog.e("External storage read permission is not granted!");
			}
		} else if (requestCode == REQUEST_CAPTURE_VIDEO) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				captureVideo();
			} else {
				NXLog.e("External storage write permission is not granted!");
			}
		}  else if (requestCode == REQUEST_OPEN_HARDWARE_CAMERA) {
			NXLog.e("Camera permission is not granted!");
		}
	}
	
	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_PICK_VIDEO) {
			if (resultCode == Activity.RESULT_OK) {
				// When no file path can be resolved, the raw URI string is sent instead.
				String filePath = UriUtils.getRealFilePath(activity, data.getData());
				nativeOnPickVideoSucceeded(filePath == null ? data.getDataString() : filePath);
			} else if (resultCode == Activity.RESULT_CANCELED)
				nativeOnPickVideoCancelled();
			else
				nativeOnPickVideoFailed();
		} else if (requestCode == REQUEST_CAPTURE_VIDEO) {
			if (resultCode == Activity.RESULT_OK) {
				String filePath = UriUtils.getRealFilePath(activity, data.getData());
				nativeOnCaptureVideoSucceeded(filePath == null ? data.getDataString() : filePath);
			} else if (resultCode == Activity.RESULT_CANCELED)
				nativeOnCaptureVideoCancelled();
			else
				nativeOnCaptureVideoFailed();
		}
	}

	@Override
	public void onConfigurationChanged(Activity activity, Configuration config) {
		// Only windowed players are told of configuration changes.
		for (IVideoPlayer iter : m_video_players) {
			if (iter instanceof VideoPlayerWindowed) {
				((VideoPlayerWindowed)iter).onConfigurationChanged(activity, config);
			}
		}
	}
	
	@Override
	public String getName() {
		return "media";
	}

	/**
	 * Each create method registers the new player; pass it to destroyVideoPlayer to release it and
	 * stop lifecycle calls.
	 */
	public VideoPlayerWindowed createVideoPlayerWindowed()
	{
		VideoPlayerWindowed player = new VideoPlayerWindowed(m_context);
		m_video_players.add(player);
		return player;
	}
	
	public VideoPlayerTextured createVideoPlayerTextured()
	{
		VideoPlayerTextured player = new VideoPlayerTextured(m_context);
		m_video_players.add(player);
		return player;
	}
	
	public VideoPlayerMemory createVideoPlayerMemory()
	{
		VideoPlayerMemory player = new VideoPlayerMemory(m_context);
		m_video_players.add(player);
		return player;
	}

	/**
	 * Null is ignored; the player is destroyed before leaving the list.
	 */
	public void destroyVideoPlayer(IVideoPlayer player) {
		if (player != null) {
			player.destroy();
			m_video_players.remove(player);
		}
	}

	/**
	 * Below API 23 permissions are granted at install, so the check returns true.
	 */
	boolean CheckSelfPermission(String permission) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return m_context.getPackageManager().checkPermission(permission, m_context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
		}

		return true;
	}


	/**
	 * Always returns true; the result arrives through the native pick callbacks. Without
	 * permission on API 23 or later it only requests it, and a grant reruns this method.
	 */
	public boolean pickVideo() {
		if (CheckSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
			m_context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The chooser is built with no title; a missing handler reports failure
					// instead of throwing.
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("video/*");
					try {
						m_context.startActivityForResult(Intent.createChooser(intent, null), REQUEST_PICK_VIDEO);
					} catch (ActivityNotFoundException ex) {
						ex.printStackTrace();
						nativeOnPickVideoFailed();
					}
				}
			});
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			m_context.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PICK_VIDEO);
		} else {
			NXLog.e("External storage read permission is not granted!");
		}

		return true;
	}
	
	/**
	 * Same flow as pickVideo, with the write permission and the capture callbacks.
	 */
	public boolean captureVideo() {
		 if (CheckSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			m_context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, m_capture_video_quality);
					// Duration is kept in milliseconds, the extra takes seconds
					if (m_capture_video_duration > 0)
						intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, (int)(m_capture_video_duration / 1000));
					if (m_capture_video_size_limit > 0)
						intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, m_capture_video_size_limit);
					try {
						m_context.startActivityForResult(intent, REQUEST_CAPTURE_VIDEO);
					} catch (ActivityNotFoundException ex) {
						ex.printStackTrace();
						nativeOnCaptureVideoFailed();
					}		
				}
			});
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			m_context.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CAPTURE_VIDEO);
		} else {
			NXLog.e("External storage write permission is not granted!");
		}

		return true;
	}
	
	/**
	 * Stores the settings before starting, so they also apply to later calls of captureVideo().
	 */
	public boolean captureVideo(int quality, long duration, long size_limit) {
		m_capture_video_quality = quality;
		m_capture_video_duration = duration;
		m_capture_video_size_limit = size_limit;
		captureVideo();
		return true;
	}
	
	public static native void nativeOnPickVideoSucceeded(String filename);
	public static native void nativeOnPickVideoCancelled();
	public static native void nativeOnPickVideoFailed();
	
	public static native void nativeOnCaptureVideoSucceeded(String filename);
	public static native void nativeOnCaptureVideoCancelled();
	public static native void nativeOnCaptureVideoFailed();

	public Bundle newBundle() {
		return new Bundle();
	}
	
	/**
	 * Returns the task ID; the outcome arrives later through nativeOnTranscodeVideoDone with the
	 * same bundle. The counter is already advanced if start throws, and 0 is then returned.
	 */
	public int transcodeVideo(Bundle bundle) {
		Thread thread = new MyTranscodeThread(bundle);
		try {
			thread.start();
			return bundle.getInt("TaskID");
		} catch (IllegalThreadStateException e) {
			e.printStackTrace();
		}
		return 0;
	}
	public static native void nativeOnTranscodeVideoDone(Bundle bundle);
	
	/**
	 * Checks run on the caller's thread and report failure at once; the copy runs on a new thread.
	 * Each call ends in exactly one nativeOnSaveAlbum.
	 */
	public void saveAlbum(final String path) {
		NXLog.i(0,"saveAlbum " + path);
		if (!new File(path).exists()) {
			NXLog.e("File not exist!");
			nativeOnSaveAlbum(path, false);
			return;
		}
		
		// The extension keeps its dot: "/a/clip.MP4" gives ".MP4", matched as video and
		// lowercased. "/a.b/file" gives "/file" and is treated as an image.
		int pos = path.lastIndexOf(".");
		if (pos == -1) {
			NXLog.e("Extension not found");
			nativeOnSaveAlbum(path, false);
			return;
		}
		
		final String extension = path.substring(pos);		
		final boolean isVideo = extension.equalsIgnoreCase(".mov") 
				|| extension.equalsIgnoreCase(".mp4")
				|| extension.equalsIgnoreCase(".avi")
				|| extension.equalsIgnoreCase(".wmv")
				|| extension.equalsIgnoreCase(".mkv");
		
		(new Thread() {
			public void run() {
				if (isVideo) {
					saveVideoToAlbum(path, extension.toLowerCase());
				} else {
					saveImageToAlbum(path);
				}
			}
		}).start();
	}

	private void saveVideoToAlbum(String path, String extension) {
		NXLog.i(0,"Saving video");
		if (insertVideo(m_context.getContentResolver(), path, extension)) {
			nativeOnSaveAlbum(path, true);
		} else {
			nativeOnSaveAlbum(path, false);
		}
	}
	
	/**
	 * Creates the MediaStore row first, then streams the file into it; on any exception the row is
	 * deleted so no empty entry is left.
	 */
	private static boolean insertVideo(ContentResolver resolver, String path, String extension) {
		ContentValues values = new ContentValues(8);
		values.put("datetaken", System.currentTimeMillis());
		int pos = path.lastIndexOf('/');
		String fileNameWithNoPath = pos != -1 ? path.substring(pos + 1) : path;
		// "/sdcard/clip.mp4" with ".mp4" gives the title "clip" and the MIME type "video/mp4".
		fileNameWithNoPath = fileNameWithNoPath.substring(0, fileNameWithNoPath.length() - extension.length());
		values.put("title", fileNameWithNoPath);
		values.put("_display_name", fileNameWithNoPath);
		values.put("mime_type", "video/" + extension.substring(1));
		
		Uri insertUri = null;
		boolean succ = false;
		byte[] buf = new byte[8192];
		
		try {
			insertUri = resolver.insert(Video.Media.EXTERNAL_CONTENT_URI, values);
			OutputStream outStream = resolver.openOutputStream(insertUri);
			FileInputStream inputStream = new FileInputStream(path);
			try {
				int len;
				// Copies in 8 KB chunks until read returns -1 at end of file.
				while ((len = inputStream.read(buf)) > 0) {
					outStream.write(buf, 0, len);
				}
			} finally {
				inputStream.close();
				outStream.close();
			}
			succ = true;
		}
		catch (Exception e) {
			NXLog.logException(e);
			if (insertUri != null) {
				resolver.delete(insertUri, null, null);
			}
		}
		
		return succ;
		
	}

	private void saveImageToAlbum(String path) {
		NXLog.i(0,"Saving image");
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null) {
			NXLog.e("Failed to decode the image file: " + path);
			nativeOnSaveAlbum(path, false);
		} else {
			if (insertImage(m_context.getContentResolver(), bitmap)) {
				nativeOnSaveAlbum(path, true);
			} else {
				nativeOnSaveAlbum(path, false);
			}
		}
	}
	
	/**
	 * The decoded bitmap is re-encoded as JPEG at quality 50 whatever the source format, then a 50
	 * by 50 micro thumbnail is added.
	 */
	private static boolean insertImage(ContentResolver resolver, Bitmap bitmap) {
		ContentValues values = new ContentValues(4);
		values.put("mime_type", "image/jpeg");
		values.put("datetaken", System.currentTimeMillis());
		
		Uri insertUri = null;
		boolean succ = false;
		
		try {
			insertUri = resolver.insert(Images.Media.EXTERNAL_CONTENT_URI, values);
			
			if (bitmap == null) {
				NXLog.e("Failed to create thumbnail, removing original");
				resolver.delete(insertUri, null, null);
			} else {
				long id = ContentUris.parseId(insertUri);
				OutputStream outStream = resolver.openOutputStream(insertUri);
				try {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outStream);
				} finally {
					outStream.close();
				}

				// storeThumbnail handles its own errors, so a failed micro thumbnail still counts
				// as a saved image.
				Bitmap miniThumb = Thumbnails.getThumbnail(resolver, id, Thumbnails.MINI_KIND, null);
				if (miniThumb != null)
					storeThumbnail(resolver, miniThumb, id, 50F, 50F, Thumbnails.MICRO_KIND);
				succ = true;
			}
		}
		catch (Exception e) {
			NXLog.logException(e);
			if (insertUri != null) {
				resolver.delete(insertUri, null, null);
			}
		}
		return succ;
	}
	
    /**
     * Scales each axis on its own to width by height without keeping the aspect ratio: a 512 by
     * 384 source gets factors 50/512 and 50/384. A row is inserted, then the JPEG is written at
     * quality 100.
     */
    private static void storeThumbnail(ContentResolver cr, Bitmap source, long id, float width, float height, int kind) {
        Matrix matrix = new Matrix();
        matrix.setScale(width / source.getWidth(), height / source.getHeight());
        Bitmap thumbnail = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        ContentValues values = new ContentValues(4);
        values.put(Thumbnails.KIND,kind);
        values.put(Thumbnails.IMAGE_ID,(int)id);
        values.put(Thumbnails.HEIGHT,thumbnail.getHeight());
        values.put(Thumbnails.WIDTH,thumbnail.getWidth());
        Uri url = cr.insert(Thumbnails.EXTERNAL_CONTENT_URI, values);
        try {
            OutputStream thumbOut = cr.openOutputStream(url);
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, thumbOut);
            thumbOut.close();
        } catch (Exception ex) {
            NXLog.i(0,String.format("Save thumbnail %s failed!", url!=null?url.toString():"(null)"));
            NXLog.logException(ex);
        }
    }
    
    public static native  void nativeOnSaveAlbum(String path, boolean succ);
    
    /**
     * Returns Duration in milliseconds, Width, Height and, when present, BitRate in kbps; any
     * failure, including a missing width, height or duration that makes parsing throw, returns
     * null.
     */
    public Bundle retrieveVideoInfo(String path) {
    	Bundle bundle = new Bundle();

    	MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    	try {
        	Uri uri = Uri.parse(path);
        	if (uri != null)
        		retriever.setDataSource(m_context, uri);
        	else
        		retriever.setDataSource(path);
        	
        	int width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        	int height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        	bundle.putLong("Duration", Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
    		String rate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
    		// Bits per second become kbps: 2500000 gives 2500.
    		if (rate != null)
    			bundle.putInt("BitRate",  Integer.parseInt(rate )/1000);
    		
    		// Report the displayed size: swap dimensions for portrait rotations
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
    			String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
    			int nRotation = 0;
    			if(rotation != null) {
    				nRotation = Integer.parseInt(rotation);
    				// A 1920 by 1080 video with rotation 90 reports Width 1080 and Height 1920.
    				if(nRotation == 90 || nRotation == 270) {
    					int nTemp = height;
    					height = width;
    					width = nTemp;
    				}
    			}
    		}    				
    		
			bundle.putInt("Width", width);
			bundle.putInt("Height", height);
        	
        	// Released on the success path here and on the failure path in the catch block.
        	retriever.release();
        	return bundle;
    	} catch (Exception e) {
    		e.printStackTrace();
    		// Since API 29 release() declares IOException.
    		try { retriever.release(); } catch (Exception ignored) { }
    		return null;
    	}
    }

	/**
	 * API 21 and later go through the Camera2-based wrapper; older versions use the legacy
	 * wrapper.
	 */
	public int getCameraCount() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return HWCamera2.getCameraCount(m_context);
		} else {
			return HWCamera.getCameraCount();
		}
	}
	
	public int getCameraFacing(int camera_id) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return HWCamera2.getCameraFacing(m_context, camera_id);
		} else {
			return HWCamera.getCameraFacing(camera_id);
		}
	}

	/**
	 * On success the camera is bound to the texture and registered. Without permission on API 21
	 * or later it returns null after any request; nothing reopens the camera on grant, so the
	 * caller must call again. Below API 21 no permission check is made here.
	 */
	public IHWCamera openCamera(int camera_id, int texture_id) {
		IHWCamera camera = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (CheckSelfPermission(Manifest.permission.CAMERA)) {
				camera = HWCamera2.openCamera(m_context, camera_id);
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					m_context.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_OPEN_HARDWARE_CAMERA);
				} else {
					NXLog.e("Camera permission is not granted!");
				}
			}
		} else {
			camera = HWCamera.openCamera(m_context, camera_id);
		}
		
		if (camera != null) {
			camera.bindTexture(texture_id);
			m_cameras.add(camera);
		}
		
		return camera;
	}
	
	/**
	 * Null is ignored; the camera is closed before leaving the list.
	 */
	public void destroyCamera(IHWCamera camera) {
		if (camera != null) {
			camera.close();
			m_cameras.remove(camera);
		}
	}
}
