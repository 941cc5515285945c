// Stand-in for the Cloud Firestore client library (not served here): where a read may come from.
// The in-memory store is both server and cache, so each reads the same documents.
package com.google.firebase.firestore;

public enum Source
{
	DEFAULT, SERVER, CACHE
}
