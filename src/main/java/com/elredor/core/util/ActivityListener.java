/*
 * Declares twelve callbacks, one per Activity lifecycle or input callback of the same name and
 * arguments; an implementation must supply all of them, and GLEventProcessor leaves most of its
 * bodies empty.
 */
package com.elredor.core.util;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Receives the activity callbacks that an ActivityNotifier forwards.
 */
public interface ActivityListener
{
	public void onCreate(Bundle savedInstanceState);

	public void onStart();

	public void onRestart();

	public void onResume();

	public void onPause();

	public void onStop();

	public void onDestroy();

	public void onConfigurationChanged(Configuration newConfiguration);

	public void onActivityResult(int requestCode, int resultCode, Intent data);

	public void onNewIntent(Intent intent);

	public void onLowMemory();

	public void onWindowFocusChanged(boolean hasFocus);
}
