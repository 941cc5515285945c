/*
 * Broadcast receiver whose wake-up hands off to the expansion-file downloader library, which
 * starts FMDownloaderService only when a download is still needed.
 */
package com.obritra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class FMAlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Exceptions are only printed, so a failed start never crashes the receiver.
		try {
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, FMDownloaderService.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
