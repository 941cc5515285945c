// Stand-in for the game's native engine (not in this repository), run under Robolectric.
package com.obritra.engine;

import com.alletia.FMFirebase;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Transaction;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.function.Consumer;

/**
 * Engine stand-in: receives FMFirebase's native methods. The engine writes through the live
 * transaction it is handed; here Engine.onTransactionResult, when a test sets it, does that.
 */
@Implements(FMFirebase.class)
public class ShadowFMFirebase
{
	@Implementation
	protected static void origin_firestore_onTransactionResult(Transaction aTransaction, int aTransactionListenerHandle, int aTransactionHandle)
	{
		Engine.record("origin_firestore_onTransactionResult", aTransaction, aTransactionListenerHandle, aTransactionHandle);
		Consumer<Object[]> engine = Engine.onTransactionResult;
		if (engine != null)
			engine.accept(new Object[]{aTransaction, aTransactionListenerHandle, aTransactionHandle});
	}

	@Implementation
	protected static void origin_firestore_onSuccessWithCollection(int callbackHandle, String documentId, String documentPath, List<DocumentSnapshot> documentList)
	{
		Engine.record("origin_firestore_onSuccessWithCollection", callbackHandle, documentId, documentPath, documentList);
	}
}
