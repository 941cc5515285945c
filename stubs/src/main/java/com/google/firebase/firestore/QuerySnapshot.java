// Stand-in for the Cloud Firestore client library (not served here): the documents a query
// found, in its order, and how they changed since the listener's previous snapshot.
package com.google.firebase.firestore;

import java.util.Collections;
import java.util.List;

public class QuerySnapshot
{
	private final List<DocumentSnapshot> documents;
	private final List<DocumentChange> changes;

	QuerySnapshot(List<DocumentSnapshot> documents, List<DocumentChange> changes)
	{
		this.documents = Collections.unmodifiableList(documents);
		this.changes = Collections.unmodifiableList(changes);
	}

	public List<DocumentSnapshot> getDocuments()
	{
		return documents;
	}

	public List<DocumentChange> getDocumentChanges()
	{
		return changes;
	}
}
