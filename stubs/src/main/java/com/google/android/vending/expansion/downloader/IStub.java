// Stand-in for the Play expansion-file downloader library (not served): the client's side of the
// link to the downloader service.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub
{
	/** The messenger the service answers the client on. */
	Messenger getMessenger();

	/** Binds to the downloader service; the client's onServiceConnected follows. */
	void connect(Context c);
}
