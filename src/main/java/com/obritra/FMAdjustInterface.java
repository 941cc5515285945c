package com.obritra;

/**
 * Adjust service chosen by AppVars; this build has no Adjust implementation, so AppVars gives the stub.
 */
public interface FMAdjustInterface
{
	/**
	 * Callers can check this before using the service; the stub always answers false.
	 */
	boolean isAvailable();
}
