// Stand-in for the Cloud Firestore client library (not served here): a failed store operation
// with its status code. Its base class is the real one of play-services-basement.
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException
{
	public enum Code
	{
		/**
		 * Firestore has many more codes.
		 */
		NOT_FOUND
	}

	private final Code code;

	public FirebaseFirestoreException(String detailMessage, Code code)
	{
		super(code + ": " + detailMessage);
		this.code = code;
	}

	public Code getCode()
	{
		return code;
	}
}
