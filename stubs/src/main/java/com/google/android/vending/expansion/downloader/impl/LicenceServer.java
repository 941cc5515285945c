// Stand-in for the Play licence server that the downloader service asks before any download (a
// server, not served here): it refuses every request, so no key and no app passes the check and no
// file is ever listed for download.
package com.google.android.vending.expansion.downloader.impl;

class LicenceServer
{
	/** Whether the app may download its expansion files; this stand-in always refuses. */
	static boolean isLicensed(String packageName, String publicKey, byte[] salt)
	{
		return false;
	}
}
