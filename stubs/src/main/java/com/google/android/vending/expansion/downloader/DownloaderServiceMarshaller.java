// Stand-in for the Play expansion-file downloader library (not served): the client's proxy that
// sends its calls to the downloader service's messenger.
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class DownloaderServiceMarshaller
{
	/** Client to service: replyTo is the client's messenger. */
	public static final int MSG_CLIENT_UPDATED = 20;

	public static IDownloaderService CreateProxy(final Messenger service)
	{
		return new IDownloaderService()
		{
			@Override
			public void onClientUpdated(Messenger clientMessenger)
			{
				Message msg = Message.obtain(null, MSG_CLIENT_UPDATED);
				msg.replyTo = clientMessenger;
				try
				{
					service.send(msg);
				}
				catch (RemoteException e)
				{
					Log.e("downloader", "the downloader service is gone", e);
				}
			}
		};
	}
}
