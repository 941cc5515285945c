// Stand-in for the Cloud Firestore client library (not served here): writes queued and applied
// at commit all together, or none of them when one fails.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WriteBatch
{
	private final FirebaseFirestore firestore;
	private final List<FirebaseFirestore.Write> writes = new ArrayList<>();
	private boolean committed;

	WriteBatch(FirebaseFirestore firestore)
	{
		this.firestore = firestore;
	}

	public WriteBatch set(DocumentReference doc, Map<String, Object> data)
	{
		return queue(FirebaseFirestore.SET, doc, data);
	}

	public WriteBatch update(DocumentReference doc, Map<String, Object> data)
	{
		return queue(FirebaseFirestore.UPDATE, doc, data);
	}

	public WriteBatch delete(DocumentReference doc)
	{
		return queue(FirebaseFirestore.DELETE, doc, null);
	}

	public Task<Void> commit()
	{
		check();
		committed = true;
		return FirebaseFirestore.acknowledged(firestore.commit(writes));
	}

	/**
	 * A reference from another FirebaseFirestore is queued with no check, unlike Firestore, which
	 * throws IllegalArgumentException for it.
	 */
	private WriteBatch queue(int kind, DocumentReference doc, Map<String, Object> data)
	{
		check();
		writes.add(new FirebaseFirestore.Write(kind, doc, data));
		return this;
	}

	private void check()
	{
		if (committed)
		{
			throw new IllegalStateException("This batch has been committed and takes no more writes.");
		}
	}
}
