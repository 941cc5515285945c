// Stand-in for the Cloud Firestore client library (not served here): one document added to,
// modified in or removed from a query's result.
package com.google.firebase.firestore;

public class DocumentChange
{
	public enum Type
	{
		ADDED, MODIFIED, REMOVED
	}

	private final Type type;
	private final DocumentSnapshot document;

	DocumentChange(Type type, DocumentSnapshot document)
	{
		this.type = type;
		this.document = document;
	}

	public Type getType()
	{
		return type;
	}

	// For a removed document, the document as it was.
	public DocumentSnapshot getDocument()
	{
		return document;
	}
}
