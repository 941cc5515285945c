package com.obritra;

import android.app.Activity;

/**
 * Used when no IronSource app key is set: does nothing and reports itself unavailable.
 */
public class FMIronsourceStub implements FMIronsourceInterface
{
	/**
	 * Every call does nothing, so the activity can forward lifecycle events without checking.
	 */
	@Override
	public void init()
	{
	}

	@Override
	public void onPause(Activity activity)
	{
	}

	@Override
	public void onResume(Activity activity)
	{
	}

	@Override
	public boolean isAvailable()
	{
		// Always false while no app key is set.
		return false;
	}
}
