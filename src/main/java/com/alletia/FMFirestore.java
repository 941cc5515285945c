/*
 * Static Firestore helpers called from native code: each write, read, delete, batch commit and
 * transaction starts an asynchronous Task and reports back through OriginJNIFunctions, or the
 * native methods declared on FMFirebase, keyed by an integer handle the caller supplied. Failures
 * of these one-shot operations file a low-priority bug report and pass error code 1 with the
 * exception text, while snapshot listener errors are only logged. Queries, batches and document
 * references are handed back to native code as Java objects so it can build them step by step and
 * pass them in again. Batch writes take effect only after batchCommit.
 */
package com.alletia;

import android.util.Log;

import com.obritra.OriginJNIFunctions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.Source;
import com.google.firebase.firestore.Transaction;
import com.google.firebase.firestore.WriteBatch;

import java.util.Map;

/**
 * Holds no instance state; each method fetches the shared FirebaseFirestore instance itself, so
 * the methods need no setup call of their own.
 */
public class FMFirestore
{
    public static final String TAG = "fmfirestore";

    /**
     * Tells native code which kind of pending result a success or error callback belongs to;
     * getCollection and getCollectionWithQuery use 1, every other operation uses 0.
     */
    public static final int FUTURE_TYPE_DOCUMENT   = 0;
    public static final int FUTURE_TYPE_COLLECTION = 1;

    /**
     * Sent as the last argument of origin_firestore_onListenerResult. The single-document listener
     * always sends DOCUMENT_CHANGED_EVENT, and query listeners map ADDED, MODIFIED and REMOVED to
     * the three document events.
     */
    public static final int DOCUMENT_CHANGED_EVENT = 0;
    public static final int DOCUMENT_ADDED_EVENT   = 1;
    public static final int DOCUMENT_REMOVED_EVENT = 2;
    public static final int CHANGE_EVENT           = 3;

    /**
     * Returns the collection typed as a Query so native code can refine it with queryOrderBy and
     * then run it with getCollectionWithQuery or startListener(int, Query).
     */
    public static Query collection(String collection)
    {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        return db.collection(collection);
    }

    /**
     * Creates a document reference with a client-generated id but writes nothing, so an id can be
     * reserved before any data exists; two calls give two different ids.
     */
    public static String addId(String collection)
    {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        return db.collection(collection).document().getId();
    }

    public static String add(final String collection, Map extractedData, final int aResultNamedObject)
    {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        final CollectionReference colRef = db.collection(collection);
        final DocumentReference newDoc = colRef.document();
        newDoc.set(extractedData)
                .addOnSuccessListener(new OnSuccessListener<Void>()
                {
                    @Override
                    public void onSuccess(Void aVoid)
                    {
                        Log.d(TAG, "document successfully added at " + colRef.getPath());
                        OriginJNIFunctions.origin_firestore_onSuccess(FUTURE_TYPE_DOCUMENT, aResultNamedObject);
                    }
                })
                .addOnFailureListener(new OnFailureListener()
                {
                    @Override
                    public void onFailure(Exception e)
                    {
                        // Log a low priority bug report.
                        OriginJNIFunctions.originLogBugReportLow("firestore: error adding document at " + collection + " : " + e.toString());
                        Log.w(TAG, "error adding document at " + collection + " : " + e.toString());
                        OriginJNIFunctions.origin_firestore_onError(FUTURE_TYPE_DOCUMENT, aResultNamedObject, 1, e.toString());
                    }
                });

        // The new document's id is known before the write completes; it is returned to the caller
        // and the write's outcome is reported through the listeners above.
        return newDoc.getId();
    }

    /**
     * Overwrites the whole document at aPath with the given map; fields absent from the map
     * are removed.
     */
    public static void set(String aPath, Map aExtractedData, final int aResultNamedObject)
    {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        final DocumentReference docRef = db.document(aPath);
        docRef
		    .set(aExtractedData)
		    .addOnSuccessListener(new OnSuccessListener<Void>()
		    {
		        @Override
		        public void onSuccess(Void aVoid)
		        {
		            Log.d(TAG, "firestore: document successfully set at " + docRef.getPath());
		            OriginJNIFunctions.origin_firestore_onSuccess(FUTURE_TYPE_DOCUMENT, aResultNamedObject);
		        }
		    })
		    .addOnFailureListener(new OnFailureListener()
		    {
		        @Override
		        public void onFailure(Exception e)
		        {
		        	OriginJNIFunctions.originLogBugReportLow("firestore: error setting document at " + docRef.getPath() + " : "+ e.toString());
		            Log.d(TAG, "firestore: error setting document at " + docRef.getPath() + " : "+ e.toString());
		            OriginJNIFunctions.origin_firestore_onError(FUTURE_TYPE_DOCUMENT, aResultNamedObject, 1, e.toString());
		        }
     });
    }

    /**
     * Merges aExtractedData into the document at aPath: only the listed fields change, other
     * fields survive, and the document is created if absent. Example: existing {a:1, b:2} merged
     * with {b:3} becomes {a:1, b:3}, whereas set would leave {b:3}.
     */
    public static void setDataWithMerge(String aPath, Map<String, Object> aExtractedData, final int aResultNamedObject)
    {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        final DocumentReference docRef = db.document(aPath);
        docRef
            .set(aExtractedData, SetOptions.merge())
            .addOnSuccessListener(new OnSuccessListener<Void>()
            {
                @Override
                public void onSuccess(Void aVoid)
                {
                    Log.d(TAG, "firestore: document successfully updated at " + docRef.getPath());
                    OriginJNIFunctions.origin_firestore_onSuccess(FUTURE_TYPE_DOCUMENT, aResultNamedObject);
                }
            })
            .addOnFailureListener(new OnFailureListener()
            {
                @Override
                public void onFailure(Exception e)
                {
                    OriginJNIFunctions.originLogBugReportLow("firestore: error with setDataWithMerge at " + docRef.getPath() + " : "+ e.toString());
                    Log.d(TAG, "firestore: error updating document at " + docRef.getPath() + " : "+ e.toString());
                    OriginJNIFunctions.origin_firestore_onError(FUTURE_TYPE_DOCUMENT, aResultNamedObject, 1, e.toString());
                }
     });
    }

    /**
     * Changes only the listed fields, like setDataWithMerge, but Firestore fails the update when
     * the document does not exist, which reaches native code as onError with code 1.
     */
    public static void update(String aPath, Map<String, Object> aExtractedData, final int aResultNamedObject)
    {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        final DocumentReference docRef = db.document(aPath);
        docRef
            .update(aExtractedData)
            .addOnSuccessListener(new OnSuccessListener<Void>()
            {
                @Override
                public void onSuccess(Void aVoid)
                {
                    Log.d(TAG, "firestore: document successfully updated at " + docRef.getPath());
                    OriginJNIFunctions.origin_firestore_onSuccess(FUTURE_TYPE_DOCUMENT, aResultNamedObject);
                }
            })
            .addOnFailureListener(new OnFailureListener()
            {
                @Override
                public void onFailure(Exception e)
                {
                    OriginJNIFunctions.originLogBugReportLow("firestore: error updating document at " + docRef.getPath() + " : "+ e.toString());
                    Log.d(TAG, "firestore: error updating document at " + docRef.getPath() + " : "+ e.toString());
                    OriginJNIFunctions.origin_firestore_onError(FUTURE_TYPE_DOCUMENT, aResultNamedObject, 1, e.toString());
                }
     });
    }

    /**
     * Reads one document and reports it through origin_firestore_onSuccessWithDocument, or through
     * onError with FUTURE_TYPE_DOCUMENT on failure.
     */
    public static void get(String aPath, final int aResultNamedObject, boolean aUseTheDefaultGetOptionsSource)
    {
        FirebaseFirestore db = FirebaseFirestore.getInstance();

        // Use the default source, or force the SDK to fetch from the server.
        Source source;

        // true lets the SDK use its default source, which can answer from the local cache when the
        // server is unreachable; false forces a server read, which fails when offline.
        if (aUseTheDefaultGetOptionsSource) {
        	source = Source.DEFAULT;
        } else {
        	source = Source.SERVER;
        }

        final DocumentReference docRef = db.document(aPath);
        docRef
                .get(source)
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>()
                {
                    @Override
                    public void onComplete(Task<DocumentSnapshot> task)
                    {
                        if (task.isSuccessful())
                        {
                            DocumentSnapshot document = task.getResult();

                            Log.d(TAG, "successfully retrieved document at " + docRef.getPath() + " : exists? " + document.exists());
		                    // A missing document is not an error: native code still gets the id
		                    // and path, but with a null data map, so it must treat null as "does
		                    // not exist".
		                    if (document.exists())
		                    {
		                        OriginJNIFunctions.origin_firestore_onSuccessWithDocument(aResultNamedObject, document.getId(),
                                        docRef.getPath(), document.getData());
		                    }
		                    else
		                    {
		                        OriginJNIFunctions.origin_firestore_onSuccessWithDocument(aResultNamedObject, document.getId(),
                                        docRef.getPath(), null);
		                    }
                        }
                        else
                        {
                            Exception ex = task.getException();
                            OriginJNIFunctions.originLogBugReportLow("firestore: error getting document at " + docRef.getPath() + " : "+ ex);
                            Log.d(TAG, "error getting document at " + docRef.getPath() + " : " + ex);
                            // Firestore failures carry a status code that the message may not show
                            // on its own, so the code is filed as a separate bug report.
                            if (ex instanceof FirebaseFirestoreException) {
                            	    FirebaseFirestoreException ffe = (FirebaseFirestoreException)ex;

                            	    OriginJNIFunctions.originLogBugReportLow("--> firestore exception code: " + ffe.getCode());
                            }

                            OriginJNIFunctions.origin_firestore_onError(FUTURE_TYPE_DOCUMENT, aResultNamedObject, 1, ex.toString());
                        }
                    }
                });
    }

    /**
     * Fetches every document in the collection at aPath in one read and passes the full list to
     * native code.
     */
    public static void getCollection(String aPath, final int aCallbackObjectHandle)
    {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        final CollectionReference col = db.collection(aPath);

        col.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>()
        {
            @Override
            public void onComplete(Task<QuerySnapshot> task)
            {
                if (task.isSuccessful())
                {
                    Log.d(TAG, "firestore: successfully retrieved collection at " + col.getPath() + ", " + task.getResult().getDocuments().size());
                    // The id sent is the collection's last path segment, for example "scores" for
                    // "games/g1/scores", followed by the full path and every document snapshot in
                    // the result.
                    FMFirebase.origin_firestore_onSuccessWithCollection(aCallbackObjectHandle, col.getId(), col.getPath(), task.getResult().getDocuments());
                }
                else
                {
                    Exception e = task.getException();
                    OriginJNIFunctions.originLogBugReportLow("firestore: error getting collection at " + col.getPath() + " : "+ e);
                    Log.d(TAG, "firestore: error getting collection at " + col.getPath() + " : ", e);
                    if (e instanceof FirebaseFirestoreException) {
                        FirebaseFirestoreException ffe = (FirebaseFirestoreException)e;

                        OriginJNIFunctions.originLogBugReportLow("--> firestore exception code: " + ffe.getCode());
                    }

                    OriginJNIFunctions.origin_firestore_onError(FUTURE_TYPE_COLLECTION, aCallbackObjectHandle, 1, e.toString());
                }
            }
        });
    }

    /**
     * Runs a query built with collection and queryOrderBy once; no collection id or path is taken
     * from the Query here, so both are sent as empty strings.
     */
    public static void getCollectionWithQuery(Query aQuery, final int aCallbackObjectHandle)
    {
        aQuery.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>()
        {
            @Override
            public void onComplete(Task<QuerySnapshot> task)
            {
                if (task.isSuccessful())
                {
                    Log.d(TAG, "firestore: successfully retrieved query collection, " + task.getResult().getDocuments().size());
                    FMFirebase.origin_firestore_onSuccessWithCollection(aCallbackObjectHandle, "", "", task.getResult().getDocuments());
                }
                else
                {
                    Exception e = task.getException();
                    OriginJNIFunctions.originLogBugReportLow("firestore: error getting query collection: "+ e);
                    Log.d(TAG, "firestore: error getting query collection: ", e);
                    if (e instanceof FirebaseFirestoreException) {
                        FirebaseFirestoreException ffe = (FirebaseFirestoreException)e;

                        OriginJNIFunctions.originLogBugReportLow("--> firestore exception code: " + ffe.getCode());
                    }

                    OriginJNIFunctions.origin_firestore_onError(FUTURE_TYPE_COLLECTION, aCallbackObjectHandle, 1, e.toString());
                }
            }
        });
    }

    /**
     * Deletes the document at aPath; Firestore reports success even when no document was there.
     */
    public static void remove(String aPath, final int aResultNamedObject)
    {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.document(aPath)
                .delete()
                .addOnSuccessListener(new OnSuccessListener<Void>()
                {
                    @Override
                    public void onSuccess(Void aVoid)
                    {
                        Log.d(TAG, "firestore: document successfully deleted!");
                        OriginJNIFunctions.origin_firestore_onSuccess(FUTURE_TYPE_DOCUMENT, aResultNamedObject);
                    }
                })
                .addOnFailureListener(new OnFailureListener()
                {
                    @Override
                    public void onFailure(Exception e)
                    {
                        OriginJNIFunctions.originLogBugReportLow("firestore: error deleting document: "+ e.toString());
                        Log.d(TAG, "firestore: error deleting document: ", e);
                        OriginJNIFunctions.origin_firestore_onError(FUTURE_TYPE_DOCUMENT, aResultNamedObject, 1, e.toString());
                    }
                });
    }

    /**
     * Runs a Firestore transaction whose body lives in native code: the Java function only hands
     * the Transaction to FMFirebase.origin_firestore_onTransactionResult. Firestore can re-run
     * apply when data read inside it changes before commit, so the native callback may fire more
     * than once per call. The final outcome goes to aTransactionResultNamedObject, and
     * aTransactionHandle is passed back on every callback so native code can match it.
     */
    public static void runTransaction(final int aTransactionListenerHandle, String aPath, final int aTransactionResultNamedObject, final int aTransactionHandle)
    {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.runTransaction(
                new Transaction.Function<Void>()
                {
                    @Override
                    public Void apply(Transaction transaction) throws FirebaseFirestoreException
                    {
                        // Hand the Transaction instance to the native callback, which records its data through it.
                        FMFirebase.origin_firestore_onTransactionResult(transaction, aTransactionListenerHandle, aTransactionHandle);
                        // Returning null lets Firestore commit whatever the native callback
                        // recorded; an exception raised during apply aborts the transaction and
                        // reaches the failure listener instead.
                        return null;
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<Void>()
                {
                    @Override
                    public void onSuccess(Void aVoid)
                    {
                        Log.d(TAG, "firestore: document successfully updated with transaction!");
                        OriginJNIFunctions.origin_firestore_onTransactionSuccess(FUTURE_TYPE_DOCUMENT, aTransactionResultNamedObject, aTransactionHandle);
                    }
                })
                .addOnFailureListener(new OnFailureListener()
                {
                    @Override
                    public void onFailure(Exception e)
                    {
                        OriginJNIFunctions.originLogBugReportLow("firestore: error updating document with transaction: " + e.toString());
                        Log.w(TAG, "firestore: error updating document with transaction: ", e);
                        OriginJNIFunctions.origin_firestore_onTransactionError(FUTURE_TYPE_DOCUMENT, aTransactionResultNamedObject, 1, e.toString(), aTransactionHandle);
                    }
                });
    }

    /**
     * Watches a single document and sends every snapshot, including the first one, as
     * DOCUMENT_CHANGED_EVENT; a deleted or missing document arrives with null data. The returned
     * ListenerRegistration must be kept and removed to stop the updates.
     */
    public static ListenerRegistration startListener(final int nativeListenerNamedObject, String aPath)
    {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        return db.document(aPath).addSnapshotListener(new EventListener<DocumentSnapshot>()
        {
            @Override
            public void onEvent(DocumentSnapshot snapshot, FirebaseFirestoreException e)
            {
                // On error Firestore passes a null snapshot with a non-null exception; only a log
                // line is written, and native code receives no callback for it.
                if (null != snapshot && null == e)
                {
	                String id = snapshot.getId();
	                String path = snapshot.getReference().getPath();
	                OriginJNIFunctions.origin_firestore_onListenerResult(nativeListenerNamedObject, id, path, snapshot.getData(), DOCUMENT_CHANGED_EVENT);
                }
                else
                {
                    Log.d(TAG, "firestore: error getting document from listener: "+ e.toString());
                }
            }
        });
    }

    /**
     * Watches a query: the first snapshot reports each matching document as ADDED, and later
     * snapshots report only what changed, with one native callback per DocumentChange.
     */
    public static ListenerRegistration startListener(final int nativeListenerNamedObject, Query aQuery)
    {
        return aQuery.addSnapshotListener(new EventListener<QuerySnapshot>()
        {
            @Override
            public void onEvent(QuerySnapshot snapshot, FirebaseFirestoreException e)
            {
                if (null != snapshot && null == e)
                {
                    for (DocumentChange docChange : snapshot.getDocumentChanges())
                    {
                        // Starts at -1, so a change type other than the three handled below would
                        // reach native code as -1.
                        int type = -1;
                        if (docChange.getType() == DocumentChange.Type.ADDED)
                        {
                            type = DOCUMENT_ADDED_EVENT;
                            Log.d(TAG, "new document: " + docChange.getDocument().getId());
                        }
                        else if (docChange.getType() == DocumentChange.Type.MODIFIED)
                        {
                            type = DOCUMENT_CHANGED_EVENT;
                            Log.d(TAG, "changed document: " + docChange.getDocument().getId());
                        }
                        else if (docChange.getType() == DocumentChange.Type.REMOVED)
                        {
                            type = DOCUMENT_REMOVED_EVENT;
                            Log.d(TAG, "removed document: " + docChange.getDocument().getId());
                        }
                        String id = docChange.getDocument().getId();
                        String path = docChange.getDocument().getReference().getPath();
                        // For a REMOVED change the data is the document's last known contents, so
                        // native code receives the removed values rather than null.
                        OriginJNIFunctions.origin_firestore_onListenerResult(nativeListenerNamedObject, id, path, docChange.getDocument().getData(), type);
                    }
                }
                else
                {
                    Log.d(TAG, "firestore: error getting documents from listener: "+ e.toString());
                }
            }
        });
    }

    /**
     * Starts an empty WriteBatch; native code fills it with batchSet, batchUpdate and batchDelete,
     * then passes it to batchCommit.
     */
    public static WriteBatch newBatch()
    {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        return db.batch();
    }

    /**
     * Returns a new Query and leaves aQuery unchanged, so callers must keep the returned value.
     * Firestore also drops documents that lack the ordered field from the results.
     */
    public static Query queryOrderBy(Query aQuery, String anOrderBy, boolean anIsAscending)
    {
        if (anIsAscending)
        {
            return aQuery.orderBy(anOrderBy, Query.Direction.ASCENDING);
        }
        else
        {
            return aQuery.orderBy(anOrderBy, Query.Direction.DESCENDING);
        }
    }

    /**
     * Queues a full overwrite of the document at aPath in the batch; it is applied only when the
     * batch is committed.
     */
    public static void batchSet(String aPath, WriteBatch aBatch, Map<String, Object> aExtractedData)
    {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        aBatch.set(db.document(aPath), aExtractedData);
    }

    /**
     * Queues a field update for the batch; as with update, the whole batch fails at commit if this
     * document does not exist.
     */
    public static void batchUpdate(String aPath, WriteBatch aBatch, Map<String, Object> aExtractedData)
    {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        aBatch.update(db.document(aPath), aExtractedData);
    }

    /**
     * Queues a delete of the document at aPath in the batch; nothing is removed until commit.
     */
    public static void batchDelete(String aPath, WriteBatch aBatch)
    {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        aBatch.delete(db.document(aPath));
    }

    /**
     * Commits every queued write together, so either all of them apply or none do; a WriteBatch
     * cannot be committed a second time.
     */
    public static void batchCommit(WriteBatch aBatch, final int aResultNamedObject)
    {
        aBatch.commit()
                .addOnCompleteListener(new OnCompleteListener<Void>()
                {
                    @Override
                    public void onComplete(Task<Void> task)
                    {
                        // Failures are reported by the failure listener below.
                        if (task.isSuccessful())
                        {
                            Log.d(TAG, "firestore: batch completed successfully!");
                            OriginJNIFunctions.origin_firestore_onSuccess(FUTURE_TYPE_DOCUMENT, aResultNamedObject);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener()
                {
                    @Override
                    public void onFailure(Exception e)
                    {
                        OriginJNIFunctions.originLogBugReportLow("firestore: error completing batch: "+ e.toString());
                        Log.d(TAG, "firestore: error completing batch: "+ e.toString());
                        OriginJNIFunctions.origin_firestore_onError(FUTURE_TYPE_DOCUMENT, aResultNamedObject, 1, e.toString());
                    }
                });
    }

    /**
     * Queues a merge write inside a running transaction and returns the same Transaction so calls
     * can be chained. Unlike batchSet this merges: {b:3} into {a:1, b:2} gives {a:1, b:3}. It only
     * works while the native callback started by runTransaction is running.
     */
    public static Transaction transactionSet(Transaction aTransaction, DocumentReference aDoc, Map<String, Object> aExtractedData)
    {
        return aTransaction.set(aDoc, aExtractedData, SetOptions.merge());
    }

    /**
     * Builds a reference without any I/O, for example for transactionSet; aPath needs an even
     * number of segments such as "users/u1", or Firestore throws IllegalArgumentException.
     */
    public static DocumentReference getDocumentReference(String aPath)
    {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        return db.document(aPath);
    }
}
