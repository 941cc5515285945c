// Stand-in for the Crashlytics crash-report service (not served here): each report goes to the
// log under the tag "Crashlytics" once the kit has been started through Fabric.with.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit
{
	public static final String TAG = "Crashlytics";

	private static volatile String app;
	private static int reports;

	@Override
	protected void onStart(Context context)
	{
		app = context.getPackageName();
		Log.i(TAG, "crash reports on for " + app);
	}

	// A non-fatal report, numbered, with the exception and its stack.
	public static synchronized void logException(Throwable throwable)
	{
		if (app == null)
		{
			Log.w(TAG, "not started through Fabric.with; report dropped: " + throwable);
			return;
		}
		reports++;
		Log.e(TAG, "non-fatal report " + reports + " for " + app + ": " + throwable, throwable);
	}
}
