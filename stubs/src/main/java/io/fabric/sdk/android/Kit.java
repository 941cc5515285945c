// Stand-in for the Fabric SDK (not served here): a service that Fabric.with starts.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit
{
	/**
	 * Real Fabric kits are generic and implement doInBackground, not onStart.
	 */
	protected abstract void onStart(Context context);
}
