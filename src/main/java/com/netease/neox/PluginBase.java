/*
 * Base for plugins driven by a host activity: every hook defaults to doing nothing, so a subclass
 * overrides only what it needs, and each must name itself through getName, which
 * MainActivity.getPlugin compares with equals.
 */
package com.netease.neox;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

public abstract class PluginBase {

	public void onCreate(Activity activity, Bundle savedInstanceState) {
	}

	public void onResume(Activity activity) {
	}

	public void onStop(Activity activity) {
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}

	public void onConfigurationChanged(Activity activity, Configuration config) {
	}

	public abstract String getName();
}
