/*
 * Runs the handheld activity under Robolectric and checks what reaches the engine's dynamic link
 * callback and the Crashlytics log. A launch intent carrying serialized DynamicLinkData must yield
 * exactly one origin_firestore_onDynamicLink call with status 0 and the deep link. A plain launch
 * yields status 1 and an empty string. Engine keeps the engine calls by name, and start clears it
 * so results of an earlier launch are not counted.
 */
package com.alletia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.firebase.FirebaseApp;
import com.google.firebase.dynamiclinks.internal.DynamicLinkData;
import com.obritra.OriginNativeActivity;
import com.obritra.OriginNativeActivityHandheld;
import com.obritra.engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FMFirebaseTest
{
	private static final String LINK = "https://example.com/level/3";

	@Test
	public void launchWithTheLinkDataHandsTheLinkToTheEngine() throws Exception
	{
		Intent intent = launchIntent();
		// The engine must receive the second string here, not the first.
		SafeParcelableSerializer.serializeToIntentExtra(new DynamicLinkData("https://obritra.page.link/l3", LINK, 0, 0L, null, null),
				intent, "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA");
		start(intent);
		assertEquals(Arrays.<Object>asList(0, LINK), Arrays.asList(dynamicLink().args));
	}

	@Test
	public void launchWithoutTheLinkDataReportsAFailedLookup() throws Exception
	{
		start(launchIntent());
		assertEquals(Arrays.<Object>asList(1, ""), Arrays.asList(dynamicLink().args));
	}

	@Test
	public void crashlyticsLogExceptionWritesItsReport() throws Exception
	{
		start(launchIntent());
		OriginNativeActivity.crashlyticsLogException("the engine lost a save");
		ShadowLog.LogItem report = lastReport();
		// The report must be logged at error level, with a throwable that carries the reason as
		// its message.
		assertEquals(Log.ERROR, report.type);
		assertEquals("the engine lost a save", report.throwable.getMessage());
		assertTrue(report.msg, report.msg.contains("the engine lost a save"));
	}

	@Test
	public void withoutFirebaseTheLinkIsSkippedWithACrashReport() throws Exception
	{
		start(launchIntent());
		// This waits out the lookup of the launch itself and then clears it, so only the lookup
		// below could add a call.
		dynamicLink();
		Engine.clear();
		// With the default app deleted, the lookup must report an IllegalStateException instead of
		// calling the engine.
		FirebaseApp.getInstance().delete();
		try
		{
			new FMFirebase().doDynamicLinks(launchIntent());
			assertTrue(lastReport().msg.contains("IllegalStateException"));
			// The pause and idle give a late result time to arrive before the test checks that
			// none did.
			Thread.sleep(200);
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(Engine.named("origin_firestore_onDynamicLink").isEmpty());
		}
		finally
		{
			// The default app is restored even when an assertion fails.
			FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
		}
	}

	private static Intent launchIntent()
	{
		return new Intent(RuntimeEnvironment.getApplication(), OriginNativeActivityHandheld.class);
	}

	private static void start(Intent intent)
	{
		Engine.clear();
		Robolectric.buildActivity(OriginNativeActivityHandheld.class, intent).setup();
	}

	// The lookup ends on a background thread of Play services, then on the main looper.
	private static Engine.Call dynamicLink() throws InterruptedException
	{
		// The loop gives up to 100 rounds of 50 ms, about five seconds, before failing with every
		// recorded call listed; a second result also fails.
		for (int i = 0; i < 100; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			List<Engine.Call> calls = Engine.named("origin_firestore_onDynamicLink");
			if (!calls.isEmpty())
			{
				assertEquals(1, calls.size());
				return calls.get(0);
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dynamic link result in " + Engine.calls());
	}

	private static ShadowLog.LogItem lastReport()
	{
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Crashlytics");
		assertTrue("no crash report", !logs.isEmpty());
		return logs.get(logs.size() - 1);
	}
}
