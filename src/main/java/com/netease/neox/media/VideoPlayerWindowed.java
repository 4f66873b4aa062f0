/*
 * Shows the player's video in a SurfaceView that it adds over the activity's content on the UI
 * thread, sized to the screen in pixels. Surface callbacks attach and detach the player's display
 * as the surface comes and goes, onConfigurationChanged resizes the view, and destroy releases the
 * player before removing the view.
 */
package com.netease.neox.media;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class VideoPlayerWindowed extends VideoPlayer implements SurfaceHolder.Callback {
	private SurfaceView m_view;

	public VideoPlayerWindowed(Activity activity) {
		super(activity);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_view = new SurfaceView(m_activity);
				m_view.getHolder().addCallback(VideoPlayerWindowed.this);
				m_activity.addContentView(m_view, layoutParams(m_activity.getResources().getConfiguration()));
			}
		});
	}

	private FrameLayout.LayoutParams layoutParams(Configuration config) {
		DisplayMetrics metrics = m_activity.getResources().getDisplayMetrics();
		// Dp times density gives pixels, e.g. 360 dp at density 3.0 is 1080 px; the cast truncates
		// any fraction.
		return new FrameLayout.LayoutParams((int) (config.screenWidthDp * metrics.density),
				(int) (config.screenHeightDp * metrics.density));
	}

	public void onConfigurationChanged(Activity activity, final Configuration config) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_view.setLayoutParams(layoutParams(config));
			}
		});
	}

	@Override
	public void destroy() {
		super.destroy();
		// Views may only be changed on the UI thread, so removal is posted there, while the player
		// is released on the calling thread.
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((ViewGroup) m_view.getParent()).removeView(m_view);
			}
		});
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		m_player.setDisplay(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		m_player.setDisplay(null);
	}
}
