/*
 * Calls that let an owner pause, resume and release a player.
 */
package com.netease.neox.media;

public interface IVideoPlayer {
	void onStop();

	void onResume();

	void destroy();
}
