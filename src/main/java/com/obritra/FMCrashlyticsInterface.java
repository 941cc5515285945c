package com.obritra;

import android.app.NativeActivity;

/**
 * Crash reporter chosen by AppVars: Crashlytics when Firebase is enabled, else a stub.
 */
public interface FMCrashlyticsInterface
{
	/**
	 * Called once from the activity's onCreate, before anything can report through crash.
	 */
	void initialize(NativeActivity activity);

	/**
	 * OriginNativeActivity.crashlyticsLogException forwards the engine's reasons here.
	 */
	void crash(String reason);
}
