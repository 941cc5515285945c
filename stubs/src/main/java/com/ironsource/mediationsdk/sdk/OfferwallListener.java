// Stand-in for the IronSource mediation SDK (an ad service, not served): the offer wall listener.
package com.ironsource.mediationsdk.sdk;

import com.ironsource.mediationsdk.logger.IronSourceError;

public interface OfferwallListener
{
	void onOfferwallAvailable(boolean available);

	void onOfferwallOpened();

	void onOfferwallShowFailed(IronSourceError error);

	/** Returns true when the credits were taken, so the SDK does not deliver them again. */
	boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag);

	void onGetOfferwallCreditsFailed(IronSourceError error);

	void onOfferwallClosed();
}
