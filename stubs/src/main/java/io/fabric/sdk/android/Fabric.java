// Stand-in for the Fabric SDK (not served here): starts the given kits for the app.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric
{
	private Fabric()
	{
	}

	public static Fabric with(Context context, Kit... kits)
	{
		// Kits start at once on the calling thread, unlike Fabric's background start.
		for (Kit kit : kits)
		{
			kit.onStart(context.getApplicationContext());
		}
		return new Fabric();
	}
}
