/*
 * Wraps one MediaPlayer, made with the object, and pauses it on stop only if it was playing,
 * recording that in m_paused so resume restarts only a player this class paused.
 */
package com.netease.neox.media;

import android.app.Activity;
import android.media.MediaPlayer;

public class VideoPlayer implements IVideoPlayer {
	protected Activity m_activity;
	protected MediaPlayer m_player = new MediaPlayer();
	private boolean m_paused = false;

	public VideoPlayer(Activity activity) {
		m_activity = activity;
	}

	@Override
	public void onStop() {
		if (m_player.isPlaying()) {
			m_player.pause();
			m_paused = true;
		}
	}

	@Override
	public void onResume() {
		if (m_paused) {
			m_player.start();
			m_paused = false;
		}
	}

	@Override
	public void destroy() {
		m_player.release();
	}
}
