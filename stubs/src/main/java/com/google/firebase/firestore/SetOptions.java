// Stand-in for the Cloud Firestore client library (not served here): how a set writes.
package com.google.firebase.firestore;

public final class SetOptions
{
	final boolean merge;

	private SetOptions(boolean merge)
	{
		this.merge = merge;
	}

	// Writes only the given fields and keeps the others.
	public static SetOptions merge()
	{
		return new SetOptions(true);
	}
}
