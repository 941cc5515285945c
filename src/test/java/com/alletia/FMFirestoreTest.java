/*
 * Drives FMFirestore under Robolectric and checks the callbacks it makes into the engine, read
 * back from Engine's record of calls by name. Each request passes a handle that comes back in its
 * result. Results arrive only when the main looper runs, so nearly every step is followed by idle.
 * Stored state is checked through read(), which makes a get and takes the data of the latest
 * document result, the same view the engine has. Ints that are written come back as Long.
 */
package com.alletia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Transaction;
import com.google.firebase.firestore.WriteBatch;
import com.obritra.OriginNativeActivityHandheld;
import com.obritra.engine.Engine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FMFirestoreTest
{
	// A collection of its own for each test: the store lives as long as the process.
	private String saves;

	@Before
	public void setUp()
	{
		// Creating the activity runs its start-up, whose own results are run out and then cleared
		// so they are not counted.
		Robolectric.buildActivity(OriginNativeActivityHandheld.class).setup();
		idle();
		Engine.clear();
		saves = "saves" + System.nanoTime();
	}

	@After
	public void tearDown()
	{
		// The transaction hook is static, so it is cleared to keep one test's body out of the next
		// test.
		Engine.onTransactionResult = null;
	}

	@Test
	public void setThenGetHandsBackTheDataAndAMissingDocumentIsNull()
	{
		FMFirestore.set(saves + "/ann", map("level", 3, "name", "ann"), 11);
		idle();
		// In onSuccess(0, 11), 0 is the futureType these writes report and 11 is the handle.
		assertCall("origin_firestore_onSuccess", 0, 11);

		FMFirestore.get(saves + "/ann", 12, true);
		FMFirestore.get(saves + "/nobody", 13, false);
		idle();
		List<Engine.Call> read = Engine.named("origin_firestore_onSuccessWithDocument");
		// The int 3 comes back as 3L. A missing document still answers with its id and path, but
		// with null data.
		assertArgs(read.get(0), 12, "ann", saves + "/ann", map("level", 3L, "name", "ann"));
		assertArgs(read.get(1), 13, "nobody", saves + "/nobody", null);
	}

	@Test
	public void mergeKeepsTheOtherFieldsAndUpdateOfAMissingDocumentFails()
	{
		FMFirestore.set(saves + "/ann", map("level", 3, "name", "ann"), 11);
		// The merge replaces level and keeps name, and the update adds gold; all four requests run
		// before the single idle.
		FMFirestore.setDataWithMerge(saves + "/ann", map("level", 4), 12);
		FMFirestore.update(saves + "/ann", map("gold", 50), 13);
		FMFirestore.update(saves + "/ghost", map("gold", 1), 14);
		idle();
		// Only three succeed because the update of the missing document fails with code 1 and
		// NOT_FOUND and creates nothing.
		assertEquals(3, Engine.named("origin_firestore_onSuccess").size());
		Engine.Call error = last("origin_firestore_onError");
		assertEquals(Arrays.asList(0, 14, 1), Arrays.asList(error.args).subList(0, 3));
		assertTrue(error.args[3].toString(), error.args[3].toString().contains("NOT_FOUND"));

		assertEquals(map("level", 4L, "name", "ann", "gold", 50L), read(saves + "/ann"));
		assertNull(read(saves + "/ghost"));
	}

	@Test
	public void addCreatesTheDocumentUnderTheReturnedId()
	{
		// the id comes back at once, before the write's answer
		String id = FMFirestore.add(saves, map("name", "bo"), 15);
		assertTrue(Engine.named("origin_firestore_onSuccess").isEmpty());
		idle();
		assertCall("origin_firestore_onSuccess", 0, 15);
		assertEquals(map("name", "bo"), read(saves + "/" + id));

		// addId only makes a fresh id; no document is written under it.
		String fresh = FMFirestore.addId(saves);
		assertTrue(fresh.length() > 0 && !fresh.equals(id));
		assertNull(read(saves + "/" + fresh));
	}

	@Test
	public void queryOrderedByScoreAndRemove()
	{
		FMFirestore.set(saves + "/a", map("score", 5), 1);
		FMFirestore.set(saves + "/b", map("score", 9), 2);
		FMFirestore.set(saves + "/c", map("score", 1), 3);
		FMFirestore.set(saves + "/d", map("name", "no score"), 4);
		FMFirestore.set(saves + "/a/items/sword", map("score", 7), 5);

		// With false the order is descending (b 9, a 5, c 1), and true gives ascending. d has no
		// score, so the ordered queries leave it out, and the document in a's items subcollection
		// is never listed.
		FMFirestore.getCollectionWithQuery(FMFirestore.queryOrderBy(FMFirestore.collection(saves), "score", false), 16);
		FMFirestore.getCollectionWithQuery(FMFirestore.queryOrderBy(FMFirestore.collection(saves), "score", true), 17);
		FMFirestore.getCollection(saves, 18);
		idle();
		List<Engine.Call> lists = Engine.named("origin_firestore_onSuccessWithCollection");
		// A query result carries empty strings where a plain collection read carries the
		// collection path twice.
		assertEquals(Arrays.asList(16, "", ""), Arrays.asList(lists.get(0).args).subList(0, 3));
		assertEquals(Arrays.asList("b", "a", "c"), ids(lists.get(0)));
		assertEquals(Arrays.asList("c", "a", "b"), ids(lists.get(1)));
		assertEquals(Arrays.asList(18, saves, saves), Arrays.asList(lists.get(2).args).subList(0, 3));
		// The plain read lists all four documents by id, d included.
		assertEquals(Arrays.asList("a", "b", "c", "d"), ids(lists.get(2)));

		FMFirestore.remove(saves + "/b", 19);
		idle();
		assertCall("origin_firestore_onSuccess", 0, 19);
		assertNull(read(saves + "/b"));
	}

	@Test
	public void listenersReportEachChangeUntilRemoved()
	{
		FMFirestore.set(saves + "/a", map("score", 5), 1);
		ListenerRegistration query = FMFirestore.startListener(20, FMFirestore.collection(saves));
		ListenerRegistration doc = FMFirestore.startListener(21, saves + "/a");
		idle();
		FMFirestore.set(saves + "/b", map("score", 9), 2);
		idle();
		FMFirestore.setDataWithMerge(saves + "/a", map("score", 6), 3);
		idle();
		FMFirestore.remove(saves + "/b", 4);
		idle();
		FMFirestore.remove(saves + "/a", 5);
		idle();

		List<String> events = new ArrayList<>();
		for (Engine.Call call : Engine.named("origin_firestore_onListenerResult"))
		{
			// The reported path is the collection path plus the document id.
			assertEquals(saves + "/" + call.args[1], call.args[2]);
			events.add(call.args[0] + ":" + call.args[1] + ":" + call.args[3] + ":" + call.args[4]);
		}
		// Each entry is handle:id:data:eventType. Both listeners first report the state at
		// registration, and a query listener's removal carries the document's last data.
		assertEquals(Arrays.asList("20:a:{score=5}:1", "21:a:{score=5}:0", "20:b:{score=9}:1",
				"20:a:{score=6}:0", "21:a:{score=6}:0", "20:b:{score=9}:2", "20:a:{score=6}:2", "21:a:null:0"), events);

		query.remove();
		doc.remove();
		// After both registrations are removed, no further listener results arrive.
		Engine.clear();
		FMFirestore.set(saves + "/a", map("score", 1), 6);
		idle();
		assertTrue(Engine.named("origin_firestore_onListenerResult").isEmpty());
	}

	@Test
	public void batchAppliesAllWritesOrNone()
	{
		FMFirestore.set(saves + "/ann", map("level", 1), 1);
		FMFirestore.set(saves + "/old", map("level", 1), 2);
		WriteBatch batch = FMFirestore.newBatch();
		FMFirestore.batchSet(saves + "/bo", batch, map("level", 2));
		FMFirestore.batchUpdate(saves + "/ann", batch, map("level", 3));
		FMFirestore.batchDelete(saves + "/old", batch);
		// Set, update and delete go out in one commit and are answered with a single onSuccess(0,
		// 22).
		FMFirestore.batchCommit(batch, 22);
		idle();
		assertCall("origin_firestore_onSuccess", 0, 22);
		assertEquals(map("level", 2L), read(saves + "/bo"));
		assertEquals(map("level", 3L), read(saves + "/ann"));
		assertNull(read(saves + "/old"));

		WriteBatch failing = FMFirestore.newBatch();
		FMFirestore.batchSet(saves + "/cy", failing, map("level", 4));
		FMFirestore.batchDelete(saves + "/ann", failing);
		// This update of a missing document makes the whole commit fail, so cy is not created and
		// ann is not deleted.
		FMFirestore.batchUpdate(saves + "/ghost", failing, map("level", 5));
		FMFirestore.batchCommit(failing, 23);
		idle();
		Engine.Call error = last("origin_firestore_onError");
		assertEquals(Arrays.asList(0, 23, 1), Arrays.asList(error.args).subList(0, 3));
		assertTrue(error.args[3].toString().contains("NOT_FOUND"));
		assertNull(read(saves + "/cy"));
		assertEquals(map("level", 3L), read(saves + "/ann"));
	}

	@Test
	public void transactionAppliesWhatTheEngineWritesOrNothingWhenItFails()
	{
		final String path = saves + "/ann";
		FMFirestore.set(path, map("gold", 10, "name", "ann"), 1);
		final List<Object> seenBeforeApply = new ArrayList<>();
		// The hook runs in place of the engine's transaction body, and args[0] is the Transaction
		// to write through.
		Engine.onTransactionResult = args ->
		{
			FMFirestore.transactionSet((Transaction) args[0], FMFirestore.getDocumentReference(path), map("gold", 7));
			// A read inside the body still sees gold 10, because the write applies only after the
			// body returns.
			seenBeforeApply.add(read(path).get("gold"));
		};
		// With runTransaction(30, path, 31, 32), the body gets 30 and 32, and the final result
		// reports 31 and 32.
		FMFirestore.runTransaction(30, path, 31, 32);
		idle();

		Engine.Call body = last("origin_firestore_onTransactionResult");
		assertEquals(Arrays.asList(30, 32), Arrays.asList(body.args).subList(1, 3));
		assertEquals(Arrays.<Object>asList(10L), seenBeforeApply);
		assertCall("origin_firestore_onTransactionSuccess", 0, 31, 32);
		// The transaction's set leaves name in place.
		assertEquals(map("gold", 7L, "name", "ann"), read(path));

		Engine.onTransactionResult = args ->
		{
			FMFirestore.transactionSet((Transaction) args[0], FMFirestore.getDocumentReference(path), map("gold", 0));
			// A body that throws makes the transaction fail with code 1 and the exception text,
			// and the document keeps gold 7.
			throw new IllegalStateException("engine refused");
		};
		FMFirestore.runTransaction(40, path, 41, 42);
		idle();
		assertCall("origin_firestore_onTransactionError", 0, 41, 1, "java.lang.IllegalStateException: engine refused", 42);
		assertEquals(map("gold", 7L, "name", "ann"), read(path));
	}

	private static void idle()
	{
		// Runs the queued main-looper tasks, which is where results are delivered.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Map<String, Object> map(Object... keysAndValues)
	{
		Map<String, Object> map = new HashMap<>();
		// Keys and values alternate, so the argument count must be even.
		for (int i = 0; i < keysAndValues.length; i += 2)
		{
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	// The data the store hands back for a path, read as the engine reads it.
	@SuppressWarnings("unchecked")
	private static Map<String, Object> read(String path)
	{
		FMFirestore.get(path, 99, true);
		idle();
		// The result is null when the document does not exist.
		return (Map<String, Object>) last("origin_firestore_onSuccessWithDocument").args[3];
	}

	@SuppressWarnings("unchecked")
	private static List<String> ids(Engine.Call call)
	{
		List<String> ids = new ArrayList<>();
		// args[3] of a collection result is the list of snapshots in result order.
		for (DocumentSnapshot doc : (List<DocumentSnapshot>) call.args[3])
		{
			ids.add(doc.getId());
		}
		return ids;
	}

	private static Engine.Call last(String name)
	{
		List<Engine.Call> calls = Engine.named(name);
		// The failure message lists every recorded call, which shows what arrived instead.
		assertTrue("no " + name + " in " + Engine.calls(), !calls.isEmpty());
		return calls.get(calls.size() - 1);
	}

	private static void assertCall(String name, Object... args)
	{
		// Every argument of the latest call with that name is compared, not only the first few.
		assertEquals(Arrays.asList(args), Arrays.asList(last(name).args));
	}

	private static void assertArgs(Engine.Call call, Object id, Object documentId, Object path, Object data)
	{
		assertEquals(Arrays.asList(id, documentId, path, data), Arrays.asList(call.args));
	}
}
