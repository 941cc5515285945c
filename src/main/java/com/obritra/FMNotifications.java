package com.obritra;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.obritra.game.AppVars;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps this app's own map of future notifications, keyed by the caller's int key. While the app
 * is active, scheduled alarms are marked disabled. On pause they are re-registered as enabled, so
 * the receiver posts only those that fire while the app is in the background.
 */
public class FMNotifications
{
    /**
     * Accessed from several threads. Every read and write is made inside
     * synchronized(pendingNotifications).
     */
    private static HashMap<Integer, FMNotificationData>
                pendingNotifications = new HashMap<Integer, FMNotificationData>();  //all pending timers.
    public static final String
                NOTIFICATION_INTENT_KEY = "fm_notification_key";                    // key passed into pending intent.
    public static final String
                CHANNEL_ID = "default";                                             // android 8+ notification channel
    private static NotificationChannel
                channel;                                                            //the default notification channel
    public static final int
                DEFAULT_IMPORTANCE = NotificationManager.IMPORTANCE_LOW;
    public static boolean
                isActive = true;                                                    // true if application is running, and paused state is off.

    public static void init()
    {
        // Below API 26 there is no channel, and the builder's channel id is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            String name = AppVars.getString(OriginNativeActivity.nativeActivity.getApplicationContext(), AppVars.TextIds.LABEL_NOTIFICATION_CHANNEL_DEFAULT_TITLE);

            channel =  new NotificationChannel(CHANNEL_ID,
                                                name,
                                                DEFAULT_IMPORTANCE);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = OriginNativeActivity.nativeActivity.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Re-registers every future alarm with enabled=true. FLAG_UPDATE_CURRENT on the same key
     * replaces the earlier extras.
     */
    public static void onPause()
    {
        isActive = false;
        _setAllPendingNotificationsEnabled(true);
    }

    /**
     * Clears every notification this app has already posted, then marks the remaining alarms as
     * disabled so they stay quiet while the game runs.
     */
    public static void onResume()
    {
        isActive = true;
        // remove all pending notifications
        // old messages that have triggered notify are now spurious
        _cancelAllPastNotifications();

        // disable all notifications.
        _setAllPendingNotificationsEnabled(false);
    }

    /**
     * delay is in seconds. A delay of 1 or less (zero and negative included) posts at once and is
     * never stored in the map. A repeated key replaces the earlier entry and alarm.
     */
    public static void notify(String title, String text, int delay, int key, String keyStr)
    {
        Log.d("fmnotification","notify: " + title + ", " + text + ", delay: " + delay + ", hashkey: " + key);

        // remember that this application's hashMap of pending notifications is
        // separate from other notifications from other apps.
        _purgeExpiredNotifications();

        Context context = OriginNativeActivity.nativeActivity.getApplicationContext();
        FMNotificationData notificationData = new FMNotificationData(title,text,_getTimeWithDelay(delay),key, keyStr);

        if (delay <= 1)
        {
            // notification happens immediately why use alarm manager?
            // A later one already set for this key is replaced, so its alarm and entry go.
            cancel(key);
            Notification notification = _getAndroidNotification(notificationData);
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(key, notification);
        }
        else
        {
            // don't post yet. Add to our map, and set a broadcast receiver for the system alarm manager.
            // if this activity is on pause at the time of the receiver firing, it'll be handled.
            // if the app is in play, then the app will clean it up and handle the notification when
            // it is resumed.

            // Map will be used later.
            synchronized (pendingNotifications)
            {
                // remember: there may include past notifications from previous states
                pendingNotifications.put(key,notificationData);
            }

            //create the or update the notification, and register it.
            _createOrUpdateNotification(notificationData, !isActive);
        }
    }

    public static void cancel(int key)
    {
        Log.d("fmnotification","cancel: " + key);

        // The PendingIntent is matched on the receiver class and request code only, not on extras.
        // So a fresh Intent with the same key finds the alarm registered earlier.
        _cancelWithoutRemovalFromMap(key);

        // remove the entry from the map
        // if the entry is not there, safely do nothing.

        synchronized (pendingNotifications)
        {
            pendingNotifications.remove(key);
        }
    }

    /**
     * Expired entries are purged first. Their alarms have already fired, so only future alarms are
     * cancelled.
     */
    public static void cancelAll()
    {
        Log.d("fmnotification","cancelAll pending notifications");

        _purgeExpiredNotifications();

        synchronized (pendingNotifications)
        {
            for (Map.Entry<Integer, FMNotificationData> entry : pendingNotifications.entrySet())
            {
                _cancelWithoutRemovalFromMap(entry.getKey());
            }

            // Clearing after the loop avoids changing the map while iterating over its entrySet.
            pendingNotifications.clear();
        }
    }

    /**
     * NotificationManager.cancelAll() removes only this app's posted notifications, including ones
     * that were posted immediately and never went into the map.
     */
    private static void _cancelAllPastNotifications()
    {
        Log.d("fmnotification","cancelAll past notifications");

        Context context = OriginNativeActivity.nativeActivity.getApplicationContext();
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    private static Notification _getAndroidNotification(FMNotificationData notificationData)
    {
        Context context = OriginNativeActivity.nativeActivity.getApplicationContext();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,CHANNEL_ID)
                .setSmallIcon(AppVars.getDrawable(context, AppVars.DrawableIds.DEFAULT_NOTIFICATION_ICON))
                .setContentTitle(notificationData.title)
                .setContentText(notificationData.text)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setAutoCancel(true)
                .setWhen(notificationData.time);

        // set the click. this will return the user to the game
        Intent intent = new Intent(context, OriginNativeActivityHandheld.class);
        intent.putExtra(NOTIFICATION_INTENT_KEY, notificationData.keyStr);
        // The key is used as the request code, so each key gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT puts the latest keyStr into it.
        final PendingIntent detailsIntent = PendingIntent.getActivity(context, notificationData.key, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(detailsIntent);

        return builder.build();
    }

    private static void _createOrUpdateNotification(FMNotificationData notificationData, boolean enableIt)
    {
        Context context = OriginNativeActivity.nativeActivity.getApplicationContext();
        Notification notification = _getAndroidNotification(notificationData);
        // Anything due within one second is posted directly instead of scheduling an alarm that
        // would fire almost at once.
        long nowWithBuffer = _getTimeWithDelay(1);

        // Once posted directly, this path ignores enableIt, so an entry from the map can show even
        // while the app is active.
        if (notificationData.time <= nowWithBuffer)
        {
            // post this now
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notificationData.key, notification);
        }
        else
        {
            // post later.
            Intent notificationIntent = new Intent(context, FMNotificationsReceiver.class);
            notificationIntent.putExtra(FMNotificationsReceiver.NOTIFICATION_ID, notificationData.key);
            notificationIntent.putExtra(FMNotificationsReceiver.NOTIFICATION, notification);
            notificationIntent.putExtra(FMNotificationsReceiver.NOTIFICATION_ENABLED, enableIt);

            // The same key gives the same PendingIntent, so this replaces any alarm already set
            // for that key.
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationData.key, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

            if (alarmManager != null && pendingIntent != null)
            {
                // use an exact alarm where the API supports it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, notificationData.time, pendingIntent);
                else
                    alarmManager.set(AlarmManager.RTC_WAKEUP, notificationData.time, pendingIntent);
            }
        }
    }

    private static void _setAllPendingNotificationsEnabled(boolean enable)
    {
        // remember: this application's notification keys has only keys from this apps
        // pending notifications! the android notification manager deals with notifications
        // from all other apps too (and off the screen too).
        // here we just use our own hashmap.

        _purgeExpiredNotifications();

        // notify all in our pending notification collection
        synchronized (pendingNotifications)
        {
            for (Map.Entry<Integer, FMNotificationData> entry : pendingNotifications.entrySet())
            {
                _createOrUpdateNotification(entry.getValue(), enable);
            }
        }
    }

    /**
     * An entry counts as expired once its time is strictly earlier than now. Example: an entry at
     * now-1ms is removed, and one at now+1ms is kept.
     */
    private static void _purgeExpiredNotifications()
    {
        // remove any notification that is before now

        long now = _getTimeWithDelay(0);

        synchronized (pendingNotifications)
        {
            Iterator<Map.Entry<Integer, FMNotificationData>> it = pendingNotifications.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry<Integer, FMNotificationData> entry = it.next();
                FMNotificationData notification = entry.getValue();
                if (notification.time < now)
                {
                    // expired. remove
                    it.remove();
                }
            }
        }
    }


    /**
     * Returns epoch milliseconds. timeOffset is in seconds, so 5 gives about now+5000 ms.
     */
    private static long _getTimeWithDelay(int timeOffset)
    {
        // android alarm uses milliseconds UNIX time to confirm and schedule alarms/notifications

        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        c.add(Calendar.SECOND, timeOffset);   // offset in seconds from now

        return c.getTimeInMillis();
    }

    private static void _cancelWithoutRemovalFromMap(int key)
    {
        Context context = OriginNativeActivity.nativeActivity.getApplicationContext();

        Intent intent = new Intent(context, FMNotificationsReceiver.class);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                key,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // Cancel the alarm in AlarmManager.
        alarmManager.cancel(pendingIntent);
    }
}
