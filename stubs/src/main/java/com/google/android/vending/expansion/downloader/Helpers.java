// Stand-in for the Play expansion-file downloader library (not served): names the expansion files
// ("main.<version>.<package>.obb", "patch.<version>.<package>.obb") in the app's OBB folder, checks
// them by exact size, and gives each downloader state a text of this stand-in's own resources.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers
{
	public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode)
	{
		return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
	}

	/**
	 * The app's OBB folder: the system's, or Android/obb/<package> on the external storage when the
	 * system gives none (no storage mounted; so also on the JVM host).
	 */
	public static String getSaveFilePath(Context c)
	{
		File dir = c.getObbDir();
		if (dir == null)
			dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + c.getPackageName());
		return dir.getPath();
	}

	/** The full path of fileName in the app's OBB folder. */
	public static String generateSaveFileName(Context c, String fileName)
	{
		return getSaveFilePath(c) + File.separator + fileName;
	}

	/** True if the file is in the OBB folder at exactly fileSize bytes; a wrong size may be deleted. */
	public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch)
	{
		File file = new File(generateSaveFileName(c, fileName));
		if (!file.isFile())
			return false;
		if (file.length() == fileSize)
			return true;
		if (deleteFileOnMismatch)
			file.delete();
		return false;
	}

	public static int getDownloaderStringResourceIDFromState(int state)
	{
		switch (state)
		{
			case IDownloaderClient.STATE_IDLE: return R.string.downloader_state_idle;
			case IDownloaderClient.STATE_FETCHING_URL: return R.string.downloader_state_fetching_url;
			case IDownloaderClient.STATE_CONNECTING: return R.string.downloader_state_connecting;
			case IDownloaderClient.STATE_DOWNLOADING: return R.string.downloader_state_downloading;
			case IDownloaderClient.STATE_COMPLETED: return R.string.downloader_state_completed;
			case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE: return R.string.downloader_state_paused_network_unavailable;
			case IDownloaderClient.STATE_PAUSED_BY_REQUEST: return R.string.downloader_state_paused_by_request;
			case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION: return R.string.downloader_state_paused_wifi_disabled;
			case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION: return R.string.downloader_state_paused_need_cellular;
			case IDownloaderClient.STATE_PAUSED_ROAMING: return R.string.downloader_state_paused_roaming;
			case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE: return R.string.downloader_state_paused_sdcard_unavailable;
			case IDownloaderClient.STATE_FAILED_UNLICENSED: return R.string.downloader_state_failed_unlicensed;
			case IDownloaderClient.STATE_FAILED_FETCHING_URL: return R.string.downloader_state_failed_fetching_url;
			case IDownloaderClient.STATE_FAILED_CANCELED: return R.string.downloader_state_failed_canceled;
			case IDownloaderClient.STATE_FAILED: return R.string.downloader_state_failed;
			default: return R.string.downloader_state_unknown;
		}
	}
}
