// Stand-in for the Cloud Firestore client library (not served here): the documents of one
// collection of the in-memory store, ordered by fields, read once or watched.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query
{
	public enum Direction
	{
		ASCENDING, DESCENDING
	}

	private static final Object MISSING = new Object();

	final FirebaseFirestore firestore;
	final String path;
	private final List<String> orderFields;
	private final List<Direction> orderDirections;

	Query(FirebaseFirestore firestore, String path)
	{
		this(firestore, path, new ArrayList<String>(), new ArrayList<Direction>());
	}

	private Query(FirebaseFirestore firestore, String path, List<String> orderFields, List<Direction> orderDirections)
	{
		this.firestore = firestore;
		this.path = path;
		this.orderFields = orderFields;
		this.orderDirections = orderDirections;
	}

	// Documents without the field are left out, as Firestore does.
	public Query orderBy(String field, Direction direction)
	{
		List<String> fields = new ArrayList<>(orderFields);
		List<Direction> directions = new ArrayList<>(orderDirections);
		fields.add(field);
		directions.add(direction);
		return new Query(firestore, path, fields, directions);
	}

	public Task<QuerySnapshot> get()
	{
		List<DocumentSnapshot> docs = run();
		return Tasks.forResult(new QuerySnapshot(docs, changes(null, docs)));
	}

	// The first snapshot has every document as added, then one snapshot per change of the result.
	public ListenerRegistration addSnapshotListener(final EventListener<QuerySnapshot> listener)
	{
		return firestore.listen(new FirebaseFirestore.Watch(firestore)
		{
			private Map<String, DocumentSnapshot> last;

			@Override
			void changed()
			{
				List<DocumentSnapshot> now = run();
				List<DocumentChange> changes = changes(last, now);
				if (last != null && changes.isEmpty())
				{
					return;
				}
				last = byPath(now);
				final QuerySnapshot snapshot = new QuerySnapshot(now, changes);
				deliver(() -> listener.onEvent(snapshot, null));
			}
		});
	}

	private List<DocumentSnapshot> run()
	{
		List<DocumentSnapshot> docs = new ArrayList<>();
		for (DocumentSnapshot doc : firestore.documentsIn(path))
		{
			boolean hasAll = true;
			for (String field : orderFields)
			{
				hasAll &= field(doc, field) != MISSING;
			}
			if (hasAll)
			{
				docs.add(doc);
			}
		}
		Collections.sort(docs, this::compare);
		return docs;
	}

	private int compare(DocumentSnapshot a, DocumentSnapshot b)
	{
		Direction direction = Direction.ASCENDING;
		for (int i = 0; i < orderFields.size(); i++)
		{
			direction = orderDirections.get(i);
			int order = compareValues(field(a, orderFields.get(i)), field(b, orderFields.get(i)));
			if (order != 0)
			{
				return direction == Direction.ASCENDING ? order : -order;
			}
		}
		int order = a.getId().compareTo(b.getId());
		return direction == Direction.ASCENDING ? order : -order;
	}

	// Values of different kinds order null, booleans, numbers, strings, then the rest.
	private static int compareValues(Object a, Object b)
	{
		int kind = Integer.compare(kind(a), kind(b));
		if (kind != 0)
		{
			return kind;
		}
		if (a instanceof Boolean)
		{
			return ((Boolean) a).compareTo((Boolean) b);
		}
		if (a instanceof Number)
		{
			// Double.compare puts NaN after every other number, while Firestore sorts NaN before
			// all numbers.
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		if (a instanceof String)
		{
			return ((String) a).compareTo((String) b);
		}
		// Two values of the same other kind, such as two maps, two lists or two timestamps, count
		// as equal here, unlike Firestore, which orders each of them.
		return 0;
	}

	private static int kind(Object value)
	{
		// Timestamps fall into the last kind here, after strings, while Firestore orders them
		// between numbers and strings.
		return value == null ? 0 : value instanceof Boolean ? 1 : value instanceof Number ? 2 : value instanceof String ? 3 : 4;
	}

	// A dotted field path into the document's nested maps.
	private static Object field(DocumentSnapshot doc, String fieldPath)
	{
		Object value = doc.data;
		for (String name : fieldPath.split("\\."))
		{
			if (!(value instanceof Map) || !((Map<?, ?>) value).containsKey(name))
			{
				return MISSING;
			}
			value = ((Map<?, ?>) value).get(name);
		}
		return value;
	}

	private static Map<String, DocumentSnapshot> byPath(List<DocumentSnapshot> docs)
	{
		Map<String, DocumentSnapshot> map = new LinkedHashMap<>();
		for (DocumentSnapshot doc : docs)
		{
			map.put(doc.getReference().getPath(), doc);
		}
		return map;
	}

	// Removed documents first, then the added and modified ones in the query's order.
	private static List<DocumentChange> changes(Map<String, DocumentSnapshot> before, List<DocumentSnapshot> now)
	{
		List<DocumentChange> changes = new ArrayList<>();
		Map<String, DocumentSnapshot> after = byPath(now);
		if (before != null)
		{
			for (DocumentSnapshot old : before.values())
			{
				if (!after.containsKey(old.getReference().getPath()))
				{
					changes.add(new DocumentChange(DocumentChange.Type.REMOVED, old));
				}
			}
		}
		for (DocumentSnapshot doc : now)
		{
			DocumentSnapshot old = before == null ? null : before.get(doc.getReference().getPath());
			if (old == null)
			{
				changes.add(new DocumentChange(DocumentChange.Type.ADDED, doc));
			}
			else if (!Objects.equals(old.data, doc.data))
			{
				changes.add(new DocumentChange(DocumentChange.Type.MODIFIED, doc));
			}
		}
		return changes;
	}
}
