/*
 * Adds only a constructor, so it behaves exactly like VideoPlayer.
 */
package com.netease.neox.media;

import android.app.Activity;

public class VideoPlayerTextured extends VideoPlayer {
	public VideoPlayerTextured(Activity activity) {
		super(activity);
	}
}
