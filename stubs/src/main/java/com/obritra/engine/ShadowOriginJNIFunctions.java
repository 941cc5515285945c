// Stand-in for the game's native engine (not in this repository), run under Robolectric.
package com.obritra.engine;

import com.obritra.OriginJNIFunctions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;

/**
 * Engine stand-in: receives every native entry point of OriginJNIFunctions and records it.
 */
@Implements(OriginJNIFunctions.class)
public class ShadowOriginJNIFunctions
{
	/**
	 * Each method here passes its own name, then all its arguments in the order they are declared,
	 * to Engine.record, and does nothing more, so no native engine code runs for these calls under
	 * this shadow.
	 */
	@Implementation
	protected static void originStartEngine()
	{
		Engine.record("originStartEngine");
	}

	@Implementation
	protected static void originLogBugReport(String message)
	{
		Engine.record("originLogBugReport", message);
	}

	@Implementation
	protected static void originLogBugReportLow(String message)
	{
		Engine.record("originLogBugReportLow", message);
	}

	@Implementation
	protected static void originAddAvailableProduct(String sku, String title, String description, String priceWithCurrency, String priceAscii, double price)
	{
		Engine.record("originAddAvailableProduct", sku, title, description, priceWithCurrency, priceAscii, price);
	}

	@Implementation
	protected static void originOnPurchaseResult(int result, String sku, String message, String token, boolean fromPendingPurchases, boolean fromRestore)
	{
		Engine.record("originOnPurchaseResult", result, sku, message, token, fromPendingPurchases, fromRestore);
	}

	@Implementation
	protected static void originOnPlayerAuthenticated()
	{
		Engine.record("originOnPlayerAuthenticated");
	}

	@Implementation
	protected static void originLogOutPlayer()
	{
		Engine.record("originLogOutPlayer");
	}

	@Implementation
	protected static void originOnRoomConnected(String[] opponentIds, String[] opponentNames, String[] opponentPlayerIds)
	{
		Engine.record("originOnRoomConnected", opponentIds, opponentNames, opponentPlayerIds);
	}

	@Implementation
	protected static void originOnMatchEnd(int reason)
	{
		Engine.record("originOnMatchEnd", reason);
	}

	@Implementation
	protected static void originPlayerChangedState(String participantId, int state)
	{
		Engine.record("originPlayerChangedState", participantId, state);
	}

	@Implementation
	protected static void originOnMatchDataReceived(String senderId, byte[] data)
	{
		Engine.record("originOnMatchDataReceived", senderId, data);
	}

	@Implementation
	protected static void originOnCloudEvent(int event, int detail)
	{
		Engine.record("originOnCloudEvent", event, detail);
	}

	@Implementation
	protected static void originOnCloudData(byte[] data)
	{
		Engine.record("originOnCloudData", data);
	}

	@Implementation
	protected static void originLocalPlayerChangedState(String playerId, String playerName, int state)
	{
		Engine.record("originLocalPlayerChangedState", playerId, playerName, state);
	}

	@Implementation
	protected static void originOnMatchMakingError(String error)
	{
		Engine.record("originOnMatchMakingError", error);
	}

	@Implementation
	protected static void origin_firestore_onSuccess(int futureType, int resultHandle)
	{
		Engine.record("origin_firestore_onSuccess", futureType, resultHandle);
	}

	@Implementation
	protected static void origin_firestore_onError(int futureType, int resultHandle, int errorCode, String errorMessage)
	{
		Engine.record("origin_firestore_onError", futureType, resultHandle, errorCode, errorMessage);
	}

	@Implementation
	protected static void origin_firestore_onSuccessWithDocument(int resultHandle, String documentId, String documentPath, Map<String, Object> data)
	{
		Engine.record("origin_firestore_onSuccessWithDocument", resultHandle, documentId, documentPath, data);
	}

	@Implementation
	protected static void origin_firestore_onListenerResult(int listenerHandle, String documentId, String documentPath, Map<String, Object> data, int eventType)
	{
		Engine.record("origin_firestore_onListenerResult", listenerHandle, documentId, documentPath, data, eventType);
	}

	@Implementation
	protected static void origin_firestore_onTransactionSuccess(int futureType, int resultHandle, int transactionHandle)
	{
		Engine.record("origin_firestore_onTransactionSuccess", futureType, resultHandle, transactionHandle);
	}

	@Implementation
	protected static void origin_firestore_onTransactionError(int futureType, int resultHandle, int errorCode, String errorMessage, int transactionHandle)
	{
		Engine.record("origin_firestore_onTransactionError", futureType, resultHandle, errorCode, errorMessage, transactionHandle);
	}

	@Implementation
	protected static void origin_firestore_onDynamicLink(int status, String link)
	{
		Engine.record("origin_firestore_onDynamicLink", status, link);
	}

	@Implementation
	protected static void origin_ironsource_onInterstitialEvent(int event, int errorCode)
	{
		Engine.record("origin_ironsource_onInterstitialEvent", event, errorCode);
	}

	@Implementation
	protected static void origin_ironsource_onRewardedVideoEvent(int event, int errorCode)
	{
		Engine.record("origin_ironsource_onRewardedVideoEvent", event, errorCode);
	}

	@Implementation
	protected static void origin_ironsource_onRewardedVideoEventWithLocation(int event, String placementName)
	{
		Engine.record("origin_ironsource_onRewardedVideoEventWithLocation", event, placementName);
	}

	@Implementation
	protected static void origin_ironsource_onRewardedVideoComplete(String placementName, String rewardName, int rewardAmount)
	{
		Engine.record("origin_ironsource_onRewardedVideoComplete", placementName, rewardName, rewardAmount);
	}

	@Implementation
	protected static void origin_ironsource_onOfferwallEvent(int event, int errorCode)
	{
		Engine.record("origin_ironsource_onOfferwallEvent", event, errorCode);
	}

	@Implementation
	protected static void origin_ironsource_onOfferwallComplete(int credits)
	{
		Engine.record("origin_ironsource_onOfferwallComplete", credits);
	}
}
