/*
 * Bridges the ironSource ad SDK to the game's native code. It registers itself as the SDK's
 * interstitial, rewarded video and offerwall listener, then turns each SDK callback into an
 * integer event code sent through an OriginJNIFunctions call. init must run after
 * OriginNativeActivity.nativeActivity is set, and the activity's pause and resume must be
 * forwarded so the SDK follows the lifecycle. Event calls pass the SDK error code with failures
 * and -1 otherwise; rewards and offerwall credits go through separate completion calls carrying
 * names and amounts.
 */
package com.tortenix;

import android.app.Activity;
import android.util.Log;

import com.obritra.FMIronsourceInterface;
import com.obritra.OriginJNIFunctions;
import com.obritra.OriginNativeActivity;
import com.obritra.game.AppVars;
import com.ironsource.adapters.supersonicads.SupersonicConfig;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public class FMIronsource implements FMIronsourceInterface, RewardedVideoListener, OfferwallListener, InterstitialListener {
    public static final String TAG = "fmironsource";

    /**
     * Event codes shared with the native side: the numbers, not the names, cross the JNI boundary,
     * so each value must match its native counterpart. DID_TAP_AD (17) is sent on both the
     * interstitial and the rewarded video channel.
     */
    public static final int DID_FAIL_TO_LOAD_INTERSTITIAL = 1;
    public static final int DID_CACHE_INTERSTITIAL = 0;
    public static final int DID_CLOSE_INTERSTITIAL = 2;
    public static final int WILL_DISPLAY_INTERSTITIAL = 3;
    public static final int DID_DISMISS_INTERSTITIAL = 4;

    public static final int DID_CACHE_REWARDED_VIDEO = 5;
    public static final int DID_COMPLETE_REWARDED_VIDEO = 6;
    public static final int WILL_DISPLAY_REWARDED_VIDEO = 7;
    public static final int DID_CLOSE_REWARDED_VIDEO = 8;
    public static final int DID_FAIL_TO_LOAD_REWARDED_VIDEO = 9;
    public static final int DID_FAIL_TO_SHOW_REWARDED_VIDEO = 10;
    public static final int WILL_DISPLAY_OFFER_WALL = 11;
    public static final int DID_CLOSE_OFFER_WALL = 12;
    public static final int DID_COMPLETE_OFFER_WALL = 13;
    public static final int DID_FAIL_OFFER_WALL = 14;
    public static final int DID_CACHE_OFFER_WALL = 15;
    public static final int DID_FAIL_TO_CACHE_OFFER_WALL = 16;
    public static final int DID_TAP_AD = 17;
    public static final int DID_FAIL_OPEN_OFFER_WALL = 18;

    /**
     * Listeners are set before IronSource.init so that callbacks raised during initialization
     * already reach this object. Client-side callbacks are enabled so that offerwall credits are
     * reported to this listener on the device.
     */
    public void init() {
        IronSource.setInterstitialListener(this);
        IronSource.setRewardedVideoListener(this);
        IronSource.setOfferwallListener(this);

        SupersonicConfig.getConfigObj().setClientSideCallbacks(true);

        IronSource.init(OriginNativeActivity.nativeActivity, AppVars.getIronsourceId());
    }

    public void trackReachability() {
        IronSource.shouldTrackNetworkState(OriginNativeActivity.nativeActivity, true);
    }

    public void doValidationAndDebug() {
        IntegrationHelper.validateIntegration(OriginNativeActivity.nativeActivity);
        IronSource.setAdaptersDebug(true);
    }

    @Override
    public void onPause(Activity activity) {
        IronSource.onPause(activity);
    }

    @Override
    public void onResume(Activity activity) {
        IronSource.onResume(activity);
    }

    /**
     * Reports the SDK as present without checking whether init has run; callers get the stub
     * instead when no id is configured.
     */
    @Override
    public boolean isAvailable() {
        return true;
    }

    // interstitial
    @Override
    public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {
        Log.d(TAG, "onInterstitialAdLoadFailed " + ironSourceError);

        // A failure carries the SDK error code, while the non-failure events below send -1 as the
        // code.
        OriginJNIFunctions.origin_ironsource_onInterstitialEvent(DID_FAIL_TO_LOAD_INTERSTITIAL, ironSourceError.getErrorCode());
    }

    @Override
    public void onInterstitialAdReady() {
        Log.d(TAG, "onInterstitialAdReady");

        OriginJNIFunctions.origin_ironsource_onInterstitialEvent(DID_CACHE_INTERSTITIAL, -1);
    }

    @Override
    public void onInterstitialAdOpened() {
        Log.d(TAG, "onInterstitialAdOpened");

        OriginJNIFunctions.origin_ironsource_onInterstitialEvent(WILL_DISPLAY_INTERSTITIAL, -1);
    }

    @Override
    public void onInterstitialAdClosed() {
        Log.d(TAG, "onInterstitialAdClosed");

        // Closing is reported as DID_DISMISS_INTERSTITIAL (4), not DID_CLOSE_INTERSTITIAL (2).
        OriginJNIFunctions.origin_ironsource_onInterstitialEvent(DID_DISMISS_INTERSTITIAL, -1);
    }

    /**
     * Only logged: no native event is sent for a successful show, because the opened callback has
     * already reported the display.
     */
    @Override
    public void onInterstitialAdShowSucceeded() {
        Log.d(TAG, "onInterstitialAdShowSucceeded");
    }

    @Override
    public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {
        Log.d(TAG, "onInterstitialAdShowFailed " + ironSourceError);

        // Show failures reuse the load-failure code 1, so native code can tell them apart only by
        // the error code.
        OriginJNIFunctions.origin_ironsource_onInterstitialEvent(DID_FAIL_TO_LOAD_INTERSTITIAL, ironSourceError.getErrorCode());
    }

    @Override
    public void onInterstitialAdClicked() {
        Log.d(TAG, "onInterstitialAdClicked");

        OriginJNIFunctions.origin_ironsource_onInterstitialEvent(DID_TAP_AD, -1);
    }

    // rewarded video
    @Override
    public void onRewardedVideoAdOpened() {
        Log.d(TAG, "onRewardedVideoAdOpened");

        OriginJNIFunctions.origin_ironsource_onRewardedVideoEvent(WILL_DISPLAY_REWARDED_VIDEO, -1);
    }

    @Override
    public void onRewardedVideoAdClosed() {
        Log.d(TAG, "onRewardedVideoAdClosed");

        OriginJNIFunctions.origin_ironsource_onRewardedVideoEvent(DID_CLOSE_REWARDED_VIDEO, -1);
    }

    @Override
    public void onRewardedVideoAvailabilityChanged(boolean available) {
        Log.d(TAG, "onRewardedVideoAvailabilityChanged " + available);

        // Availability maps to the cached code 5 when true and the load-failure code 9 when false,
        // so a video that stops being available reaches native code as a failed load.
        OriginJNIFunctions.origin_ironsource_onRewardedVideoEvent(available ? DID_CACHE_REWARDED_VIDEO : DID_FAIL_TO_LOAD_REWARDED_VIDEO, -1);
    }

    /**
     * Start and end are only logged; native code learns about playback through the opened, closed
     * and rewarded callbacks.
     */
    @Override
    public void onRewardedVideoAdStarted() {
        Log.d(TAG, "onRewardedVideoAdStarted");
    }

    @Override
    public void onRewardedVideoAdEnded() {
        Log.d(TAG, "onRewardedVideoAdEnded");
    }

    @Override
    public void onRewardedVideoAdRewarded(Placement placement) {
        Log.d(TAG, "onRewardedVideoAdRewarded " + placement);

        // A null placement sends empty names and a zero amount, so the native call still runs and
        // never receives null strings.
        OriginJNIFunctions.origin_ironsource_onRewardedVideoComplete(placement != null ? placement.getPlacementName() : "",
                placement != null ? placement.getRewardName() : "",
                placement != null ? placement.getRewardAmount() : 0);
    }

    @Override
    public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
        Log.d(TAG, "onRewardedVideoAdShowFailed " + ironSourceError);

        OriginJNIFunctions.origin_ironsource_onRewardedVideoEvent(DID_FAIL_TO_SHOW_REWARDED_VIDEO, ironSourceError.getErrorCode());
    }

    @Override
    public void onRewardedVideoAdClicked(Placement placement) {
        Log.d(TAG, "onRewardedVideoAdClicked " + placement);

        // A tap carries the placement name instead of an error code, through the location variant
        // of the event call; a null placement sends an empty name.
        OriginJNIFunctions.origin_ironsource_onRewardedVideoEventWithLocation(DID_TAP_AD, placement != null ? placement.getPlacementName() : "");
    }

    // offer wall
    @Override
    public void onOfferwallAvailable(boolean available) {
        Log.d(TAG, "onOfferwallAvailable");

        // The log omits the flag: true maps to the cached code 15 and false to the cache-failure
        // code 16.
        OriginJNIFunctions.origin_ironsource_onOfferwallEvent(available ? DID_CACHE_OFFER_WALL : DID_FAIL_TO_CACHE_OFFER_WALL, -1);
    }

    @Override
    public void onOfferwallOpened() {
        Log.d(TAG, "onOfferwallOpened");

        OriginJNIFunctions.origin_ironsource_onOfferwallEvent(WILL_DISPLAY_OFFER_WALL, -1);
    }

    @Override
    public void onOfferwallShowFailed(IronSourceError ironSourceError) {
        Log.d(TAG, "onOfferwallShowFailed " + ironSourceError);

        OriginJNIFunctions.origin_ironsource_onOfferwallEvent(DID_FAIL_OPEN_OFFER_WALL, ironSourceError.getErrorCode());
    }

    @Override
    public boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag) {
        Log.d(TAG, "onOfferwallAdCredited credits:" + credits + " totalCredits:" + totalCredits + " totalCreditsFlag:" + totalCreditsFlag);

        // Only the new credits go to native code; totalCredits and the flag are just logged.
        // Returning true tells the SDK the credit was handled.
        OriginJNIFunctions.origin_ironsource_onOfferwallComplete(credits);

        return true;
    }

    @Override
    public void onGetOfferwallCreditsFailed(IronSourceError ironSourceError) {
        Log.d(TAG, "onGetOfferwallCreditsFailed " + ironSourceError);

        // A failure to fetch credits reports DID_FAIL_OFFER_WALL (14), which is kept apart from a
        // failed open, reported as 18.
        OriginJNIFunctions.origin_ironsource_onOfferwallEvent(DID_FAIL_OFFER_WALL, ironSourceError.getErrorCode());
    }

    @Override
    public void onOfferwallClosed() {
        Log.d(TAG, "onOfferwallClosed");

        OriginJNIFunctions.origin_ironsource_onOfferwallEvent(DID_CLOSE_OFFER_WALL, -1);
    }
}
