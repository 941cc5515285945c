/*
 * Resolves Firebase Dynamic Links for native code and declares two native callbacks that
 * FMFirestore uses to return transactions and collection reads. doDynamicLinks asks the Dynamic
 * Links SDK to resolve an intent and reports through origin_firestore_onDynamicLink. It sends
 * status 0 with the link string on success, status 0 with an empty string when there is no link,
 * and status 1 with an empty string on failure.
 */
package com.alletia;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.obritra.FMFirebaseInterface;
import com.obritra.OriginJNIFunctions;
import com.obritra.OriginNativeActivity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Transaction;

import java.util.List;

public class FMFirebase implements FMFirebaseInterface
{
	public static final String TAG = "fmfirebase";

	/**
	 * Implemented in native code; FMFirestore.runTransaction calls it from inside the transaction
	 * function, passing the live Transaction together with the two handles it received.
	 */
	public static native void origin_firestore_onTransactionResult(Transaction aTransaction,
																   int aTransactionListenerHandle,
																   int aTransactionHandle);

	/**
	 * Implemented in native code; FMFirestore passes the collection id and path, or two empty
	 * strings for an arbitrary query, plus the fetched document snapshots.
	 */
	public static native void origin_firestore_onSuccessWithCollection(int callbackHandle,
																	   String documentId,
																	   String documentPath,
																	   List<DocumentSnapshot> documentList);

	@Override
	public void doDynamicLinks(Intent aIntent)
	{
		FirebaseDynamicLinks lInstance = null;

		// getInstance can throw IllegalStateException; it is logged to Crashlytics and the method
		// returns without any native callback, so native code hears nothing in that case.
		try
		{
			lInstance = FirebaseDynamicLinks.getInstance();
		}
		catch ( IllegalStateException e )
		{
			OriginNativeActivity.crashlyticsLogException("Someone got IllegalStateException while doing FirebaseDynamicLinks.getInstance(). This won't crash, but could result in dynamic links not working for this player.");
			return;
		}

		if ( lInstance == null )
		{
			return;
		}
		

		// Both listeners are scoped to OriginNativeActivity.nativeActivity, so the Tasks API drops
		// them if that activity stops before the lookup finishes.
		lInstance
			.getDynamicLink(aIntent)
			.addOnSuccessListener(OriginNativeActivity.nativeActivity, new OnSuccessListener<PendingDynamicLinkData>()
				{
					@Override
					public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData)
					{
						Uri deepLink = null;
						if (pendingDynamicLinkData != null)
						{
							deepLink = pendingDynamicLinkData.getLink();
						}
						Log.d(TAG, "firebase: dynamiclinks javahandler: getDynamicLink:onSuccess: " + deepLink + ", " + pendingDynamicLinkData);
						// A missing link (no pending data, or data without a URI) still reports
						// status 0 with an empty string, so native code can tell "no link" apart
						// from a failure, which uses status 1.
						if ( deepLink == null )
						{
							OriginJNIFunctions.origin_firestore_onDynamicLink(0, "");
							return;
						}

						// tell origin that the dynamic link has occured, and give it the data.
						OriginJNIFunctions.origin_firestore_onDynamicLink(0, deepLink.toString());
					}
				})
			.addOnFailureListener(OriginNativeActivity.nativeActivity, new OnFailureListener()
				{
					@Override
					public void onFailure(Exception e)
					{
						Log.d(TAG, "firebase: dynamiclinks javahandler: getDynamicLink:onFailure: " + e);

						// Tell origin about the failure too.
						OriginJNIFunctions.origin_firestore_onDynamicLink(1, "");
					}
				} );
	}
}
