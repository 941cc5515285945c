// Stand-in for the Cloud Firestore client library (not served here): receives snapshots.
package com.google.firebase.firestore;

public interface EventListener<T>
{
	void onEvent(T value, FirebaseFirestoreException error);
}
