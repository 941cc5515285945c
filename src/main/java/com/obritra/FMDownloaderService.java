/*
 * Configures the expansion-file downloader service with the salt from AppVars, a license public
 * key, and the alarm receiver class used to restart it.
 */
package com.obritra;

import com.obritra.game.AppVars;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class FMDownloaderService extends DownloaderService
{
	@Override
	public byte[] getSALT() {
		return AppVars.SALT;
	}

	@Override
	public String getAlarmReceiverClassName() {
		return FMAlarmReceiver.class.getName();
	}

	@Override
	public String getPublicKey() {
		return "YOUR_LICENSE_PUBLIC_KEY";
	}
}
