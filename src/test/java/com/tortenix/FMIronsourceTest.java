/*
 * Starts the handheld activity and checks that it sets FMIronsource up as IronSource's listener
 * for interstitials, rewarded video and the offerwall, with the configured key and client-side
 * callbacks. Each SDK callback is then expected to reach the engine as a named call, whose
 * arguments are compared as Arrays.toString strings. Event calls pair an event code with an error
 * code, and in every case shown that code is -1 when the callback carries no error.
 */
package com.tortenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ironsource.adapters.supersonicads.SupersonicConfig;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.obritra.OriginNativeActivityHandheld;
import com.obritra.engine.Engine;
import com.obritra.game.AppVars;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Ads: FMIronsource set up by the start on the IronSource stand-in, its events read back from the engine. */
@RunWith(RobolectricTestRunner.class)
public class FMIronsourceTest
{
	private ActivityController<OriginNativeActivityHandheld> controller;
	private FMIronsource ads;

	@Before
	public void start()
	{
		Engine.clear();
		controller = Robolectric.buildActivity(OriginNativeActivityHandheld.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// Taken from the interstitial slot; the first test checks that the same object fills the
		// other two slots.
		ads = (FMIronsource) IronSource.getInterstitialListener();
	}

	@Test
	public void initRegistersListenersStartsWithTheKeyAndReportsNoAds()
	{
		assertSame(ads, IronSource.getRewardedVideoListener());
		assertSame(ads, IronSource.getOfferwallListener());
		assertTrue(SupersonicConfig.getConfigObj().getClientSideCallbacks());
		assertEquals(AppVars.getIronsourceId(), IronSource.getAppKey());

		// Right after start, one rewarded event and one offerwall event are expected, both without
		// error.
		assertEquals(Arrays.asList("[9, -1]"), events("origin_ironsource_onRewardedVideoEvent"));
		assertEquals(Arrays.asList("[16, -1]"), events("origin_ironsource_onOfferwallEvent"));

		// Pausing and resuming the activity are expected to pause and resume IronSource.
		controller.pause();
		assertTrue(IronSource.isPaused());
		controller.resume();
		assertFalse(IronSource.isPaused());
	}

	@Test
	public void interstitialEventsReachTheEngineWithErrorCodes()
	{
		ads.onInterstitialAdLoadFailed(new IronSourceError(509, "No ads to show"));
		ads.onInterstitialAdReady();
		ads.onInterstitialAdOpened();
		ads.onInterstitialAdShowSucceeded();
		ads.onInterstitialAdClicked();
		ads.onInterstitialAdClosed();
		ads.onInterstitialAdShowFailed(new IronSourceError(520, "No internet connection"));

		// Seven callbacks yield six events, so one of them is expected to send none. Both failures
		// share code 1 and differ only in the error code.
		assertEquals(Arrays.asList("[1, 509]", "[0, -1]", "[3, -1]", "[17, -1]", "[4, -1]", "[1, 520]"),
				events("origin_ironsource_onInterstitialEvent"));
	}

	@Test
	public void rewardsReachTheEngineWithOrWithoutAPlacement()
	{
		// Cleared again to drop the events sent at start.
		Engine.clear();
		ads.onRewardedVideoAvailabilityChanged(true);
		ads.onRewardedVideoAdOpened();
		ads.onRewardedVideoAdStarted();
		ads.onRewardedVideoAdClicked(new Placement("Home", "Coins", 25));
		ads.onRewardedVideoAdEnded();
		ads.onRewardedVideoAdRewarded(new Placement("Home", "Coins", 25));
		ads.onRewardedVideoAdClosed();
		ads.onRewardedVideoAdRewarded(null);
		ads.onRewardedVideoAdClicked(null);
		ads.onRewardedVideoAdShowFailed(new IronSourceError(1023, "Show failed"));

		// A null placement is expected to be sent as empty name and reward with amount 0, both for
		// the reward and for the click with location.
		assertEquals(Arrays.asList("[Home, Coins, 25]", "[, , 0]"), events("origin_ironsource_onRewardedVideoComplete"));
		// Ten callbacks yield four plain events. The rewards go to the completion call, the clicks
		// go to the location call, and the remaining callbacks send nothing here.
		assertEquals(Arrays.asList("[5, -1]", "[7, -1]", "[8, -1]", "[10, 1023]"), events("origin_ironsource_onRewardedVideoEvent"));
		assertEquals(Arrays.asList("[17, Home]", "[17, ]"), events("origin_ironsource_onRewardedVideoEventWithLocation"));
	}

	@Test
	public void offerWallCreditsAreTakenAndItsEventsReachTheEngine()
	{
		Engine.clear();
		ads.onOfferwallAvailable(true);
		ads.onOfferwallOpened();
		// Crediting 30 of a total of 130 is expected to return true and send only the 30 to the
		// completion call.
		assertTrue(ads.onOfferwallAdCredited(30, 130, false));
		ads.onOfferwallClosed();
		ads.onOfferwallShowFailed(new IronSourceError(1020, "Offerwall not available"));
		ads.onGetOfferwallCreditsFailed(new IronSourceError(1024, "Credits failed"));

		assertEquals(Arrays.asList("[30]"), events("origin_ironsource_onOfferwallComplete"));
		// Five event codes, one for each remaining callback, with error codes only for the two
		// failures.
		assertEquals(Arrays.asList("[15, -1]", "[11, -1]", "[12, -1]", "[18, 1020]", "[14, 1024]"),
				events("origin_ironsource_onOfferwallEvent"));
	}

	private static List<String> events(String name)
	{
		List<String> events = new ArrayList<String>();
		for (Engine.Call call : Engine.named(name))
		{
			// Arrays.toString renders an empty string as nothing between commas, which is why a
			// null placement reads "[, , 0]".
			events.add(Arrays.toString(call.args));
		}
		return events;
	}
}
