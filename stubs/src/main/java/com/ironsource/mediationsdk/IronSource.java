// Stand-in for the IronSource mediation SDK (an ad service, not served): the SDK's entry point. It
// keeps the listeners and the app key it is started with; it has no ad network to reach, so once
// started it tells the listeners, on the main looper, that no rewarded video and no offer wall are
// available. Other ad events are delivered by a test through the listeners, as the SDK would.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public final class IronSource
{
	private static final String TAG = "IronSource";

	private static InterstitialListener interstitialListener;
	private static RewardedVideoListener rewardedVideoListener;
	private static OfferwallListener offerwallListener;
	private static String appKey;
	private static boolean paused;

	private IronSource()
	{
	}

	public static void setInterstitialListener(InterstitialListener listener)
	{
		interstitialListener = listener;
	}

	public static void setRewardedVideoListener(RewardedVideoListener listener)
	{
		rewardedVideoListener = listener;
	}

	public static void setOfferwallListener(OfferwallListener listener)
	{
		offerwallListener = listener;
	}

	public static void init(Activity activity, String key)
	{
		Log.d(TAG, "init with app key " + key);
		appKey = key;
		new Handler(Looper.getMainLooper()).post(() ->
		{
			if (rewardedVideoListener != null)
			{
				rewardedVideoListener.onRewardedVideoAvailabilityChanged(false);
			}
			if (offerwallListener != null)
			{
				offerwallListener.onOfferwallAvailable(false);
			}
		});
	}

	public static void shouldTrackNetworkState(Context context, boolean track)
	{
		Log.d(TAG, "track network state: " + track);
	}

	public static void setAdaptersDebug(boolean enabled)
	{
		Log.d(TAG, "adapters debug: " + enabled);
	}

	public static void onPause(Activity activity)
	{
		paused = true;
	}

	public static void onResume(Activity activity)
	{
		paused = false;
	}

	/** The app key of the last init, or null before any. */
	public static String getAppKey()
	{
		return appKey;
	}

	public static boolean isPaused()
	{
		return paused;
	}

	public static InterstitialListener getInterstitialListener()
	{
		return interstitialListener;
	}

	public static RewardedVideoListener getRewardedVideoListener()
	{
		return rewardedVideoListener;
	}

	public static OfferwallListener getOfferwallListener()
	{
		return offerwallListener;
	}
}
