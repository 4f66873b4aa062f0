/*
 * Hosts a single PluginMedia and forwards each lifecycle callback, activity result, permission
 * result and configuration change to it, always after the superclass call. getPlugin returns that
 * plugin only when the name equals its getName, otherwise null, so callers cast the result.
 */
package com.netease.neox;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

public class MainActivity extends Activity {
	/**
	 * Built with the activity object, before onCreate, so every forwarded callback finds it.
	 */
	private PluginMedia m_media = new PluginMedia();

	public PluginBase getPlugin(String name) {
		return m_media.getName().equals(name) ? m_media : null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_media.onCreate(this, savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		m_media.onResume(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		m_media.onStop(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		m_media.onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwarded without the activity, matching PluginBase's signature for this hook.
		m_media.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		m_media.onConfigurationChanged(this, config);
	}
}
