/*
 * Runs one media job inside a Robolectric activity, chosen by the job system property: info prints
 * the video's info bundle and returns, transcode builds its bundle from properties, save stores
 * input in the album, and pick or any other value starts a picker or a capture and then answers it
 * with input as a file Uri. Every job except info ends by calling ShadowPluginMedia.next().
 */
package com.netease.neox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import stubs.ShadowPluginMedia;

// The engine's part, run as README.md shows.
@RunWith(RobolectricTestRunner.class)
public class MediaExample {
	@Test
	public void run() throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		PluginMedia media = (PluginMedia) activity.getPlugin("media");
		String job = System.getProperty("job"), input = System.getProperty("input");
		switch (job) {
		case "info":
			System.out.println("retrieveVideoInfo: " + media.retrieveVideoInfo(input));
			return;
		case "transcode":
			Bundle bundle = media.newBundle();
			bundle.putString("InputPath", input);
			bundle.putString("OutputPath", System.getProperty("output"));
			bundle.putString("ThumbnailPath", System.getProperty("ThumbnailPath"));
			for (String key : new String[]{"StartTime", "DurationLimit", "BitRate", "OutputWidth", "OutputHeight", "Rotate"})
				bundle.putInt(key, Integer.getInteger(key, 0));
			bundle.putBoolean("KeepAspect", Boolean.getBoolean("KeepAspect"));
			media.transcodeVideo(bundle);
			break;
		case "save":
			media.saveAlbum(input);
			break;
		default:
			if (job.equals("pick"))
				media.pickVideo();
			else
				media.captureVideo(0, 15000, 0);
			// Answers the started activity with RESULT_OK and the input file's Uri, standing in
			// for the user's choice.
			ShadowActivity shadow = shadowOf(activity);
			shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(input))));
		}
		ShadowPluginMedia.next();
	}
}
