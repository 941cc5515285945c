/*
 * Checks FMNotifications, whose notifications post at once or later through an AlarmManager alarm
 * whose broadcast FMNotificationsReceiver handles. The shadows of the notification and alarm
 * managers are taken from the application context. Alarms are fired by handing the receiver the
 * alarm's saved intent and idling the main looper. Pause and resume of the activity also decide
 * whether a fired alarm posts anything and whether posted notifications stay.
 */
package com.obritra;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.obritra.apocalypse.R;
import com.obritra.engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FMNotificationsTest
{
	private ActivityController<OriginNativeActivityHandheld> controller;
	private Context context;
	private ShadowNotificationManager notifications;
	private ShadowAlarmManager alarms;

	@Before
	public void start()
	{
		Engine.clear();
		controller = Robolectric.buildActivity(OriginNativeActivityHandheld.class).setup();
		context = controller.get().getApplicationContext();
		notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
		alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		// Scheduled entries are static, so anything left by an earlier test is cancelled before
		// the test starts.
		FMNotifications.cancelAll();
	}

	@Test
	public void notifyNowPostsAtOnce()
	{
		FMNotifications.notify("Soon", "replaced", 60, 7, "seven");
		// Both calls use key 7; the zero delay posts at once and replaces the one scheduled 60
		// seconds ahead.
		FMNotifications.notify("Now", "at once", 0, 7, "seven");

		Notification posted = notifications.getNotification(7);
		assertNotNull(posted);
		assertEquals("Now", shadowOf(posted).getContentTitle());
		assertEquals(R.drawable.ic_notifications, posted.getSmallIcon().getResId());
		// the one set for later with the same key is gone, on pause too
		assertNull(alarms.getNextScheduledAlarm());
		controller.pause();
		assertNull(alarms.getNextScheduledAlarm());

		// tapping it opens the launcher with the notification's key string
		Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
		assertEquals(OriginNativeActivityHandheld.class.getName(), tap.getComponent().getClassName());
		assertEquals("seven", tap.getStringExtra(FMNotifications.NOTIFICATION_INTENT_KEY));
	}

	@Test
	public void laterNotificationIsPostedOnlyWhenItFiresWhilePaused()
	{
		// A delay of 60 schedules an alarm and posts nothing yet.
		FMNotifications.notify("Later", "in a minute", 60, 8, "eight");
		assertEquals(0, notifications.size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertNotNull(alarm);

		// while the game runs the alarm's broadcast posts nothing
		fire(alarm);
		assertEquals(0, notifications.size());

		controller.pause();
		// The alarm is read again after pause, and this time its broadcast posts the notification
		// under key 8 with its title and text.
		fire(alarms.getNextScheduledAlarm());
		Notification posted = notifications.getNotification(8);
		assertEquals("Later", shadowOf(posted).getContentTitle());
		assertEquals("in a minute", shadowOf(posted).getContentText());
		assertEquals(R.drawable.ic_notifications, posted.getSmallIcon().getResId());

		// back in the game, posted notifications are cleared
		controller.resume();
		assertEquals(0, notifications.size());
	}

	@Test
	public void cancelRemovesAlarmsAndEntries()
	{
		FMNotifications.notify("A", "a", 60, 1, "a");
		FMNotifications.notify("B", "b", 90, 2, "b");
		// Cancelling key 1 leaves only key 2's alarm.
		FMNotifications.cancel(1);
		assertEquals(1, alarms.getScheduledAlarms().size());

		FMNotifications.cancelAll();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		// Pausing does not bring back entries that cancelAll removed.
		controller.pause();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	private void fire(ShadowAlarmManager.ScheduledAlarm alarm)
	{
		// Takes the intent saved in the alarm's PendingIntent and calls the receiver directly,
		// then drains the main looper for anything the receiver posted.
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		new FMNotificationsReceiver().onReceive(context, intent);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
