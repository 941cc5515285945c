// Stand-in for the Cloud Firestore client library (not served here): the writes a transaction's
// function makes, applied by FirebaseFirestore.runTransaction after the function returns.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Transaction
{
	public interface Function<TResult>
	{
		TResult apply(Transaction transaction) throws FirebaseFirestoreException;
	}

	final List<FirebaseFirestore.Write> writes = new ArrayList<>();

	Transaction()
	{
	}

	public Transaction set(DocumentReference doc, Map<String, Object> data, SetOptions options)
	{
		writes.add(new FirebaseFirestore.Write(options.merge ? FirebaseFirestore.MERGE : FirebaseFirestore.SET, doc, data));
		return this;
	}
}
