/*
 * Stand-in for the engine's native library, which receives PluginMedia's native callbacks: records each
 * call in order, with its arguments, and prints it.
 */
package stubs;

import android.os.Bundle;

import com.netease.neox.PluginMedia;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(PluginMedia.class)
public class ShadowPluginMedia {
	private static final LinkedBlockingQueue<String> s_calls = new LinkedBlockingQueue<String>();

	private static void record(String call) {
		System.out.println(call);
		s_calls.add(call);
	}

	// Waits up to a minute for the next callback; null if none came.
	public static String next() throws InterruptedException {
		return s_calls.poll(60, TimeUnit.SECONDS);
	}

	@Resetter
	public static void reset() {
		s_calls.clear();
	}

	@Implementation
	protected static void nativeOnPickVideoSucceeded(String filename) {
		record("nativeOnPickVideoSucceeded(" + filename + ")");
	}

	@Implementation
	protected static void nativeOnPickVideoCancelled() {
		record("nativeOnPickVideoCancelled()");
	}

	@Implementation
	protected static void nativeOnPickVideoFailed() {
		record("nativeOnPickVideoFailed()");
	}

	@Implementation
	protected static void nativeOnCaptureVideoSucceeded(String filename) {
		record("nativeOnCaptureVideoSucceeded(" + filename + ")");
	}

	@Implementation
	protected static void nativeOnCaptureVideoCancelled() {
		record("nativeOnCaptureVideoCancelled()");
	}

	@Implementation
	protected static void nativeOnCaptureVideoFailed() {
		record("nativeOnCaptureVideoFailed()");
	}

	@Implementation
	protected static void nativeOnTranscodeVideoDone(Bundle bundle) {
		StringBuilder call = new StringBuilder("nativeOnTranscodeVideoDone(");
		for (String key : new TreeSet<String>(bundle.keySet()))
			call.append(call.charAt(call.length() - 1) == '(' ? "" : ", ").append(key).append('=').append(bundle.get(key));
		record(call.append(')').toString());
	}

	@Implementation
	protected static void nativeOnSaveAlbum(String path, boolean succ) {
		record("nativeOnSaveAlbum(" + path + ", " + succ + ")");
	}
}
