// Stand-in for the IronSource mediation SDK (an ad service, not served): the integration check, which logs what it finds.
package com.ironsource.mediationsdk.integration;

import android.app.Activity;
import android.util.Log;

public final class IntegrationHelper
{
	private IntegrationHelper()
	{
	}

	public static void validateIntegration(Activity activity)
	{
		// Checks nothing, unlike the SDK.
		Log.i("IntegrationHelper", "stand-in SDK: no ad network adapters are integrated");
	}
}
