package com.obritra;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the alarms that FMNotifications sets. The broadcast carries the built notification; it
 * is posted only when the alarm was registered enabled, that is while the game is in the
 * background.
 */
public class FMNotificationsReceiver extends BroadcastReceiver
{
	public static final String NOTIFICATION_ID = "notification_id";
	public static final String NOTIFICATION = "notification";
	public static final String NOTIFICATION_ENABLED = "notification_enabled";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Defaults to 0 when the extra is absent, so such alarms share one notification id and
		// replace each other.
		int id = intent.getIntExtra(NOTIFICATION_ID, 0);
		// A missing flag counts as disabled, so an alarm without it is never posted.
		if (!intent.getBooleanExtra(NOTIFICATION_ENABLED, false))
		{
			Log.d("fmnotification", "alarm " + id + " fired while the game is active, not posted");
			return;
		}

		// The notification was built when the alarm was set; nothing is rebuilt here.
		Notification notification = intent.getParcelableExtra(NOTIFICATION);
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(id, notification);
	}
}
