/*
 * Declares every call the Java side makes into the engine as a static native method. The calls
 * cover start-up, bug logging, purchase results, games-service and local multiplayer events,
 * Firestore and dynamic link results, and IronSource ad events. Calling any of them before the
 * engine's library is loaded throws UnsatisfiedLinkError. OriginNativeActivity.startOrigin calls
 * originStartEngine only once the expansion files are verified and unpacked.
 */
package com.obritra;

import java.util.Map;

/**
 * Entry points of the native engine. Each method is implemented in the engine's native library,
 * which the activity loads; the Java side calls them to report results back to the game.
 */
public class OriginJNIFunctions
{
	// start
	public static native void originStartEngine();

	// logging
	public static native void originLogBugReport(String message);
	public static native void originLogBugReportLow(String message);

	// in-app purchases
	public static native void originAddAvailableProduct(String sku, String title, String description, String priceWithCurrency, String priceAscii, double price);
	public static native void originOnPurchaseResult(int result, String sku, String message, String token, boolean fromPendingPurchases, boolean fromRestore);

	// games services
	public static native void originOnPlayerAuthenticated();
	public static native void originLogOutPlayer();
	public static native void originOnRoomConnected(String[] opponentIds, String[] opponentNames, String[] opponentPlayerIds);
	public static native void originOnMatchEnd(int reason);
	public static native void originPlayerChangedState(String participantId, int state);
	public static native void originOnMatchDataReceived(String senderId, byte[] data);
	public static native void originOnCloudEvent(int event, int detail);
	public static native void originOnCloudData(byte[] data);

	// local multiplayer
	public static native void originLocalPlayerChangedState(String playerId, String playerName, int state);
	public static native void originOnMatchMakingError(String error);

	// firestore and dynamic links
	public static native void origin_firestore_onSuccess(int futureType, int resultHandle);
	/**
	 * FMFirestoreTest shows that an update of a missing document arrives here with errorCode 1 and
	 * a message containing NOT_FOUND.
	 */
	public static native void origin_firestore_onError(int futureType, int resultHandle, int errorCode, String errorMessage);
	public static native void origin_firestore_onSuccessWithDocument(int resultHandle, String documentId, String documentPath, Map<String, Object> data);
	/**
	 * In the tests a collection listener gets eventType 1 for an added document, 0 for a change
	 * and 2 for a removal. A document listener gets 0 each time, with null data once the document
	 * is deleted.
	 */
	public static native void origin_firestore_onListenerResult(int listenerHandle, String documentId, String documentPath, Map<String, Object> data, int eventType);
	public static native void origin_firestore_onTransactionSuccess(int futureType, int resultHandle, int transactionHandle);
	public static native void origin_firestore_onTransactionError(int futureType, int resultHandle, int errorCode, String errorMessage, int transactionHandle);
	/**
	 * Status 0 comes with the deep link found in the launch intent; status 1 comes with an empty
	 * link when the lookup fails.
	 */
	public static native void origin_firestore_onDynamicLink(int status, String link);

	// ads
	public static native void origin_ironsource_onInterstitialEvent(int event, int errorCode);
	public static native void origin_ironsource_onRewardedVideoEvent(int event, int errorCode);
	public static native void origin_ironsource_onRewardedVideoEventWithLocation(int event, String placementName);
	public static native void origin_ironsource_onRewardedVideoComplete(String placementName, String rewardName, int rewardAmount);
	public static native void origin_ironsource_onOfferwallEvent(int event, int errorCode);
	public static native void origin_ironsource_onOfferwallComplete(int credits);
}
