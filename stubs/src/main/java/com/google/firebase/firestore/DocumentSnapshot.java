// Stand-in for the Cloud Firestore client library (not served here): one document of the
// in-memory store as it was when read; its data is null when the document does not exist.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot
{
	private final DocumentReference reference;
	final Map<String, Object> data;

	DocumentSnapshot(DocumentReference reference, Map<String, Object> data)
	{
		this.reference = reference;
		this.data = data;
	}

	public boolean exists()
	{
		return data != null;
	}

	public String getId()
	{
		return reference.getId();
	}

	public DocumentReference getReference()
	{
		return reference;
	}

	// A copy: changing it does not change the store.
	public Map<String, Object> getData()
	{
		return data == null ? null : FirebaseFirestore.copyMap(data);
	}
}
