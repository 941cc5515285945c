package com.obritra;

import android.app.Activity;

/**
 * Ad service chosen by AppVars: the real IronSource wrapper when an app key is set, else a stub.
 */
public interface FMIronsourceInterface
{
	/**
	 * Called once from the activity's onCreate; onPause and onResume follow the activity
	 * lifecycle.
	 */
	void init();

	void onPause(Activity activity);

	void onResume(Activity activity);

	boolean isAvailable();
}
