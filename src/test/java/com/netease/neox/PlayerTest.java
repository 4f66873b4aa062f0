package com.netease.neox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.netease.neox.media.IVideoPlayer;
import com.netease.neox.media.VideoPlayerWindowed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	private final ActivityController<MainActivity> m_controller = Robolectric.buildActivity(MainActivity.class).setup();
	private final PluginMedia m_media = (PluginMedia) m_controller.get().getPlugin("media");

	@Test
	public void activityLifecycleReachesEachRegisteredPlayer() throws Exception {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("clip"), new MediaInfo(1000, 0));
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		m_media.createVideoPlayerWindowed();
		m_media.createVideoPlayerTextured();
		IVideoPlayer memory = m_media.createVideoPlayerMemory();
		for (MediaPlayer player : players) {
			player.setDataSource("clip");
			player.prepare();
			player.start();
		}

		m_controller.pause().stop();
		for (MediaPlayer player : players)
			assertEquals(State.PAUSED, shadowOf(player).getState());
		m_controller.restart().resume();
		for (MediaPlayer player : players)
			assertEquals(State.STARTED, shadowOf(player).getState());

		m_media.destroyVideoPlayer(memory);
		assertEquals(State.END, shadowOf(players.get(2)).getState());
		m_controller.pause().stop();
		assertEquals(State.END, shadowOf(players.get(2)).getState());
		assertEquals(State.PAUSED, shadowOf(players.get(0)).getState());
	}

	@Test
	public void windowedPlayerViewFillsTheScreenUntilDestroyed() {
		VideoPlayerWindowed player = m_media.createVideoPlayerWindowed();
		ViewGroup content = m_controller.get().findViewById(android.R.id.content);
		SurfaceView view = (SurfaceView) content.getChildAt(content.getChildCount() - 1);
		assertTrue(view.getLayoutParams().height > view.getLayoutParams().width);

		RuntimeEnvironment.setQualifiers("+land");
		m_controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		assertTrue(view.getLayoutParams().width > view.getLayoutParams().height);

		m_media.destroyVideoPlayer(player);
		assertNull(view.getParent());
	}
}
