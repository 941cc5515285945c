// Stand-in for the Play expansion-file downloader library (not served): starts the downloader
// service when the expansion files are not on record as delivered (it must then ask the licence
// server first) and links a client to the service through Android messengers.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class DownloaderClientMarshaller
{
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int LVL_CHECK_REQUIRED = 1;

	/** Service to client: the state changed (arg1). */
	public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
	/** Extra of the service's start intent: the PendingIntent that opens the client's activity. */
	public static final String EXTRA_PENDING_INTENT = "EPI";

	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
			Class<?> serviceClass) throws NameNotFoundException
	{
		Intent start = new Intent(context, serviceClass);
		start.putExtra(EXTRA_PENDING_INTENT, notificationClient);
		return startIfRequired(context, start);
	}

	/** The form an alarm receiver uses: the alarm's intent carries what the service needs. */
	public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
			Class<?> serviceClass) throws NameNotFoundException
	{
		Intent start = new Intent(context, serviceClass);
		start.putExtras(notificationClient);
		return startIfRequired(context, start);
	}

	private static int startIfRequired(Context context, Intent start)
	{
		// Never answers DOWNLOAD_REQUIRED here, unlike the real marshaller.
		if (DownloaderService.filesDelivered(context))
			return NO_DOWNLOAD_REQUIRED;
		context.startService(start);
		return LVL_CHECK_REQUIRED;
	}

	public static IStub CreateStub(final IDownloaderClient client, final Class<?> downloaderService)
	{
		return new IStub()
		{
			private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper())
			{
				@Override
				public void handleMessage(Message msg)
				{
					// Only state changes are passed on here; the real stub also delivers progress
					// reports to onDownloadProgress.
					if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED)
						client.onDownloadStateChanged(msg.arg1);
				}
			});

			private final ServiceConnection mConnection = new ServiceConnection()
			{
				@Override
				public void onServiceConnected(ComponentName name, IBinder service)
				{
					if (service == null)
					{
						Log.e("downloader", "the downloader service gave no binder");
						return;
					}
					client.onServiceConnected(new Messenger(service));
				}

				@Override
				public void onServiceDisconnected(ComponentName name)
				{
				}
			};

			@Override
			public Messenger getMessenger()
			{
				return mMessenger;
			}

			@Override
			public void connect(Context c)
			{
				c.bindService(new Intent(c, downloaderService), mConnection, Context.BIND_AUTO_CREATE);
			}
		};
	}
}
