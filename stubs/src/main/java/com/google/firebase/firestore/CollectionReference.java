// Stand-in for the Cloud Firestore client library (not served here): a collection of the
// in-memory store in FirebaseFirestore, read as a query of its documents.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class CollectionReference extends Query
{
	CollectionReference(FirebaseFirestore firestore, String path)
	{
		super(firestore, path);
	}

	public String getId()
	{
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public String getPath()
	{
		return path;
	}

	// A new document id, nothing written.
	public DocumentReference document()
	{
		return new DocumentReference(firestore, path + "/" + FirebaseFirestore.newId());
	}

	// Written before it returns, so its Task is already complete.
	public Task<DocumentReference> add(Map<String, Object> data)
	{
		DocumentReference doc = document();
		Task<Void> written = doc.set(data);
		return written.isSuccessful() ? Tasks.forResult(doc) : Tasks.<DocumentReference>forException(written.getException());
	}
}
