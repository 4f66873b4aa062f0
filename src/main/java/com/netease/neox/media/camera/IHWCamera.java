/*
 * Calls a camera takes: bind a preview texture, follow stop and resume, and close.
 */
package com.netease.neox.media.camera;

public interface IHWCamera {
	void bindTexture(int texture_id);

	void close();

	void onStop();

	void onResume();
}
