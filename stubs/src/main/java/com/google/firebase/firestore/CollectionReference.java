// Stand-in for the Cloud Firestore client library (not served here): a collection of the
// in-memory store in FirebaseFirestore, read as a query of its documents.
package com.google.firebase.firestore;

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
}
