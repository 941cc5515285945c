// Stand-in for the Play expansion-file downloader library (not served): the calls a client makes
// on the downloader service.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService
{
	/** Registers the client's messenger; the service then sends it its state. */
	void onClientUpdated(Messenger clientMessenger);
}
