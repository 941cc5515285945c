// Stand-in for the Cloud Firestore client library (not served here; Firestore is a server).
// An in-memory document store of this process: documents by slash path with their collections
// and sub-collections, every write applied whole or not at all, and snapshot listeners told of
// each change on the main looper, where the Tasks of writes complete too, as the server's answer.
// Its Tasks are the real play-services-tasks ones.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore
{
	static final int SET = 0;
	static final int MERGE = 1;
	static final int UPDATE = 2;
	static final int DELETE = 3;

	private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom random = new SecureRandom();
	private static final FirebaseFirestore instance = new FirebaseFirestore();

	// Document path -> its fields. A stored map is never changed in place, only replaced.
	private TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
	private final List<Watch> watches = new ArrayList<>();

	public static FirebaseFirestore getInstance()
	{
		return instance;
	}

	public CollectionReference collection(String path)
	{
		return new CollectionReference(this, checkPath(path, 1));
	}

	public DocumentReference document(String path)
	{
		return new DocumentReference(this, checkPath(path, 0));
	}

	public WriteBatch batch()
	{
		return new WriteBatch(this);
	}

	// The function runs first, on the calling thread; the writes it made are applied afterwards,
	// all together, or none of them when it throws.
	public <TResult> Task<TResult> runTransaction(Transaction.Function<TResult> function)
	{
		// Unlike Firestore, which runs the function on a background thread and may retry it, this
		// runs it once, and its Task is already complete rather than answered on the main looper
		// like other writes.
		Transaction transaction = new Transaction();
		TResult result;
		try
		{
			result = function.apply(transaction);
		}
		catch (Exception e)
		{
			return Tasks.forException(e);
		}
		Task<Void> commit = commit(transaction.writes);
		return commit.isSuccessful() ? Tasks.forResult(result) : Tasks.<TResult>forException(commit.getException());
	}

	// One queued write of a batch, a transaction or a single call; its fields are copied when made.
	static final class Write
	{
		final int kind;
		final String path;
		final Map<String, Object> fields;

		Write(int kind, DocumentReference doc, Map<String, ?> fields)
		{
			this.kind = kind;
			this.path = doc.getPath();
			this.fields = fields == null ? new HashMap<String, Object>() : copyMap(fields);
		}
	}

	synchronized Task<Void> commit(List<Write> writes)
	{
		TreeMap<String, Map<String, Object>> next = new TreeMap<>(documents);
		for (Write write : writes)
		{
			Map<String, Object> old = next.get(write.path);
			if (write.kind == DELETE)
			{
				next.remove(write.path);
				continue;
			}
			if (write.kind == UPDATE && old == null)
			{
				return Tasks.forException(new FirebaseFirestoreException("No document to update: " + write.path,
						FirebaseFirestoreException.Code.NOT_FOUND));
			}
			Map<String, Object> now = write.kind == SET || old == null ? new HashMap<String, Object>() : copyMap(old);
			for (Map.Entry<String, Object> field : write.fields.entrySet())
			{
				if (write.kind == UPDATE)
				{
					putFieldPath(now, field.getKey(), field.getValue());
				}
				else if (write.kind == MERGE)
				{
					merge(now, field.getKey(), field.getValue());
				}
				else
				{
					now.put(field.getKey(), copy(field.getValue()));
				}
			}
			next.put(write.path, now);
		}
		documents = next;
		for (Watch watch : new ArrayList<>(watches))
		{
			watch.changed();
		}
		return Tasks.forResult(null);
	}

	// The server's answer to a write comes later: the store holds the write at once, and its Task
	// completes on the main looper.
	static Task<Void> acknowledged(final Task<Void> done)
	{
		final TaskCompletionSource<Void> answer = new TaskCompletionSource<>();
		new Handler(Looper.getMainLooper()).post(() ->
		{
			if (done.isSuccessful())
			{
				answer.setResult(null);
			}
			else
			{
				answer.setException(done.getException());
			}
		});
		return answer.getTask();
	}

	synchronized Map<String, Object> read(String path)
	{
		return documents.get(path);
	}

	// The documents directly inside the collection, by id.
	synchronized List<DocumentSnapshot> documentsIn(String collectionPath)
	{
		List<DocumentSnapshot> found = new ArrayList<>();
		String prefix = collectionPath + "/";
		for (Map.Entry<String, Map<String, Object>> doc : documents.tailMap(prefix).entrySet())
		{
			if (!doc.getKey().startsWith(prefix))
			{
				break;
			}
			if (doc.getKey().indexOf('/', prefix.length()) < 0)
			{
				found.add(new DocumentSnapshot(new DocumentReference(this, doc.getKey()), doc.getValue()));
			}
		}
		return found;
	}

	synchronized ListenerRegistration listen(Watch watch)
	{
		watches.add(watch);
		watch.changed();
		return watch;
	}

	// A snapshot listener: changed() runs with the store locked, on registration and after each
	// commit; what it delivers runs later on the main looper, unless removed by then.
	abstract static class Watch implements ListenerRegistration
	{
		private final FirebaseFirestore firestore;
		private volatile boolean active = true;

		Watch(FirebaseFirestore firestore)
		{
			this.firestore = firestore;
		}

		abstract void changed();

		void deliver(final Runnable event)
		{
			new Handler(Looper.getMainLooper()).post(() ->
			{
				if (active)
				{
					event.run();
				}
			});
		}

		@Override
		public void remove()
		{
			active = false;
			synchronized (firestore)
			{
				firestore.watches.remove(this);
			}
		}
	}

	// Collections have an odd number of segments, documents an even one.
	static String checkPath(String path, int parity)
	{
		String trimmed = path == null ? "" : path.replaceAll("^/+|/+$", "");
		if (trimmed.isEmpty() || trimmed.contains("//") || trimmed.split("/").length % 2 != parity)
		{
			throw new IllegalArgumentException("Invalid " + (parity == 1 ? "collection" : "document") + " path: " + path);
		}
		return trimmed;
	}

	static String newId()
	{
		StringBuilder id = new StringBuilder();
		for (int i = 0; i < 20; i++)
		{
			id.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
		}
		return id.toString();
	}

	// Stored values: whole numbers as Long, decimals as Double, maps and lists copied.
	static Object copy(Object value)
	{
		if (value instanceof Map)
		{
			return copyMap((Map<?, ?>) value);
		}
		if (value instanceof List)
		{
			List<Object> list = new ArrayList<>();
			for (Object item : (List<?>) value)
			{
				list.add(copy(item));
			}
			return list;
		}
		if (value instanceof Integer || value instanceof Short || value instanceof Byte)
		{
			return ((Number) value).longValue();
		}
		if (value instanceof Float)
		{
			return ((Float) value).doubleValue();
		}
		// Other values are stored as given; Firestore converts custom objects to maps and rejects
		// unsupported types.
		return value;
	}

	static Map<String, Object> copyMap(Map<?, ?> map)
	{
		Map<String, Object> copied = new HashMap<>();
		for (Map.Entry<?, ?> entry : map.entrySet())
		{
			// A key that is not a string becomes its string form here; Firestore rejects such
			// maps.
			copied.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
		}
		return copied;
	}

	// A merge goes into nested maps field by field; other values replace.
	@SuppressWarnings("unchecked")
	private static void merge(Map<String, Object> target, String key, Object value)
	{
		Object old = target.get(key);
		if (value instanceof Map && old instanceof Map)
		{
			for (Map.Entry<String, Object> field : ((Map<String, Object>) value).entrySet())
			{
				merge((Map<String, Object>) old, field.getKey(), field.getValue());
			}
		}
		else
		{
			target.put(key, copy(value));
		}
	}

	// An update key is a dotted field path into nested maps; its value replaces what is there.
	@SuppressWarnings("unchecked")
	private static void putFieldPath(Map<String, Object> target, String fieldPath, Object value)
	{
		String[] names = fieldPath.split("\\.");
		for (int i = 0; i < names.length - 1; i++)
		{
			Object inner = target.get(names[i]);
			if (!(inner instanceof Map))
			{
				inner = new HashMap<String, Object>();
				target.put(names[i], inner);
			}
			target = (Map<String, Object>) inner;
		}
		target.put(names[names.length - 1], copy(value));
	}
}
