/*
 * Adds only a constructor, so it behaves exactly like VideoPlayer.
 */
package com.netease.neox.media;

import android.app.Activity;

public class VideoPlayerMemory extends VideoPlayer {
	public VideoPlayerMemory(Activity activity) {
		super(activity);
	}
}
