// Stand-in for the Cloud Firestore client library (not served here): a reference to the
// document at a slash path of the in-memory store in FirebaseFirestore.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

public class DocumentReference
{
	private final FirebaseFirestore firestore;
	private final String path;

	DocumentReference(FirebaseFirestore firestore, String path)
	{
		this.firestore = firestore;
		this.path = path;
	}

	public String getId()
	{
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public String getPath()
	{
		return path;
	}

	public Task<Void> set(Map<String, Object> data)
	{
		return write(FirebaseFirestore.SET, data);
	}

	public Task<Void> set(Map<String, Object> data, SetOptions options)
	{
		return write(options.merge ? FirebaseFirestore.MERGE : FirebaseFirestore.SET, data);
	}

	public Task<Void> update(Map<String, Object> data)
	{
		return write(FirebaseFirestore.UPDATE, data);
	}

	public Task<Void> delete()
	{
		return write(FirebaseFirestore.DELETE, null);
	}

	// Every source reads the same store: it is both the server and this process's cache.
	public Task<DocumentSnapshot> get(Source source)
	{
		// Already complete, where Firestore's Task completes later; with CACHE, Firestore fails
		// when the document is not cached.
		return Tasks.forResult(new DocumentSnapshot(this, firestore.read(path)));
	}

	// The first snapshot tells the current state, then one per change of the document.
	public ListenerRegistration addSnapshotListener(final EventListener<DocumentSnapshot> listener)
	{
		return firestore.listen(new FirebaseFirestore.Watch(firestore)
		{
			private boolean first = true;
			private Map<String, Object> last;

			@Override
			void changed()
			{
				Map<String, Object> now = firestore.read(path);
				if (!first && Objects.equals(now, last))
				{
					return;
				}
				first = false;
				last = now;
				final DocumentSnapshot snapshot = new DocumentSnapshot(DocumentReference.this, now);
				deliver(() -> listener.onEvent(snapshot, null));
			}
		});
	}

	private Task<Void> write(int kind, Map<String, Object> data)
	{
		return FirebaseFirestore.acknowledged(firestore.commit(Collections.singletonList(new FirebaseFirestore.Write(kind, this, data))));
	}
}
