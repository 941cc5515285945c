/*
 * Drives the handheld activity's start with no expansion files and expects it to end in the
 * try-again dialog. After setup, the test checks that the downloader service was started with a
 * pending intent. It then pumps the main looper until the dialog shows, compares the dialog's
 * message, and confirms the engine was never started.
 */
package com.obritra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.obritra.engine.Engine;
import com.obritra.game.AppVars;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start with no expansion files: the downloader service's licence check refuses. */
@RunWith(RobolectricTestRunner.class)
public class OriginNativeActivityTest
{
	@Test
	public void withoutExpansionFilesTheRefusedLicenceEndsInTheTryAgainDialog() throws Exception
	{
		// Cleared first so that the closing check on originStartEngine cannot count a call left by
		// an earlier test.
		Engine.clear();
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(OriginNativeActivityHandheld.class).setup();

		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(FMDownloaderService.class.getName(), started.getComponent().getClassName());
		assertNotNull(started.getParcelableExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT));

		// The dialog may need later looper work, so each round drains the main looper and sleeps
		// 20 ms. After 100 rounds, about two seconds, the loop stops and the assertion below
		// reports the failure instead of hanging.
		for (int i = 0; i < 100 && !OriginNativeActivity.obbTryAgainDialog.isShowing(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(OriginNativeActivity.obbTryAgainDialog.isShowing());
		// The expected message is the generic error text, one space, then the numeric unlicensed
		// state.
		assertEquals(AppVars.getString(app, AppVars.TextIds.ERROR_GENERIC) + " " + IDownloaderClient.STATE_FAILED_UNLICENSED,
				shadowOf(OriginNativeActivity.obbTryAgainDialog).getMessage().toString());
		assertTrue(Engine.named("originStartEngine").isEmpty());
	}
}
