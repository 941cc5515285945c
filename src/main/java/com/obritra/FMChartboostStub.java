package com.obritra;

/**
 * Used while Chartboost is off: does nothing and reports itself unavailable.
 */
public class FMChartboostStub implements FMChartboostInterface
{
	@Override
	public boolean isAvailable()
	{
		// Always false: no Chartboost service stands behind this stub.
		return false;
	}
}
