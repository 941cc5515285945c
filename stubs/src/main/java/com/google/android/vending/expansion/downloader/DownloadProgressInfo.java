// Stand-in for the Play expansion-file downloader library (not served): one progress report.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo
{
	public long mOverallTotal;
	public long mOverallProgress;
	public long mTimeRemaining; // in milliseconds
	public float mCurrentSpeed; // in bytes per millisecond

	public DownloadProgressInfo(long overallTotal, long overallProgress, long timeRemaining, float currentSpeed)
	{
		mOverallTotal = overallTotal;
		mOverallProgress = overallProgress;
		mTimeRemaining = timeRemaining;
		mCurrentSpeed = currentSpeed;
	}
}
