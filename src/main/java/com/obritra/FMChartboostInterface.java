package com.obritra;

/**
 * Chartboost service chosen by AppVars; this build has no Chartboost implementation, so AppVars gives the stub.
 */
public interface FMChartboostInterface
{
	/**
	 * Callers can check this before using the service; the stub always answers false.
	 */
	boolean isAvailable();
}
