package com.obritra;

import android.app.NativeActivity;

/**
 * Used when Firebase is disabled: reports nothing.
 */
public class FMCrashlyticsStub implements FMCrashlyticsInterface
{
	@Override
	public void initialize(NativeActivity activity)
	{
	}

	/**
	 * The reason is dropped, so nothing is logged while Firebase is off.
	 */
	@Override
	public void crash(String reason)
	{
	}
}
