// Stand-in for the Play expansion-file downloader library (not served): the downloader service.
// Before it downloads anything it asks the licence server (LicenceServer, which always refuses),
// so every client that connects gets STATE_FAILED_UNLICENSED and no file is fetched. A started
// service asks again on each start (e.g. from the app's alarm receiver).
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.util.ArrayList;
import java.util.Map;

public abstract class DownloaderService extends Service
{
	/**
	 * Preferences holding the record of delivered files (file name -> size). The service would
	 * write it after a licensed download; with the refusing licence server it stays empty.
	 */
	public static final String DELIVERED_FILES = "com.google.android.vending.expansion.downloader.delivered";

	private final ArrayList<Messenger> mClients = new ArrayList<Messenger>();
	private int mState; // 0 until the licence server has been asked
	private Messenger mMessenger;

	public abstract String getPublicKey();

	public abstract byte[] getSALT();

	public abstract String getAlarmReceiverClassName();

	/** True if files are on record as delivered and each is in the OBB folder at its size. */
	public static boolean filesDelivered(Context c)
	{
		Map<String, ?> files = c.getSharedPreferences(DELIVERED_FILES, Context.MODE_PRIVATE).getAll();
		for (Map.Entry<String, ?> file : files.entrySet())
		{
			if (!(file.getValue() instanceof Long) || !Helpers.doesFileExist(c, file.getKey(), (Long) file.getValue(), false))
				return false;
		}
		return !files.isEmpty();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		mMessenger = new Messenger(new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				// Only client registration is handled here; the real service also takes pause,
				// resume and abort requests.
				if (msg.what != DownloaderServiceMarshaller.MSG_CLIENT_UPDATED || msg.replyTo == null)
					return;
				mClients.add(msg.replyTo);
				if (mState == 0)
					checkLicence();
				else
					send(msg.replyTo, mState);
			}
		});
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		checkLicence();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return mMessenger.getBinder();
	}

	private void checkLicence()
	{
		if (LicenceServer.isLicensed(getPackageName(), getPublicKey(), getSALT()))
			mState = IDownloaderClient.STATE_FETCHING_URL; // never: the stand-in server refuses
		else
			mState = IDownloaderClient.STATE_FAILED_UNLICENSED;
		for (Messenger client : new ArrayList<Messenger>(mClients))
			send(client, mState);
	}

	private void send(Messenger client, int state)
	{
		try
		{
			client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
		}
		catch (RemoteException e)
		{
			mClients.remove(client);
		}
	}
}
