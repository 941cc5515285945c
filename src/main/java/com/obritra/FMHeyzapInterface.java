package com.obritra;

/**
 * Heyzap service chosen by AppVars; this build has no Heyzap implementation, so AppVars gives the stub.
 */
public interface FMHeyzapInterface
{
	/**
	 * Callers can check this before using the service; the stub always answers false.
	 */
	boolean isAvailable();
}
