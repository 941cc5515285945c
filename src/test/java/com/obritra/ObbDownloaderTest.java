/*
 * Builds real zip archives, gives each the exact expected size, and places them in the app's
 * expansion-file folder. It then runs the activity's setup, which checks them, unpacks them into
 * the resource folder and either starts the engine or shows the try-again dialog. That work
 * finishes outside the test's own calls, so waitFor polls the main looper until a visible result
 * appears. Static activity state (nativeActivity and the read-permission flag) is set or reset in
 * each test. The last test drives the alarm receiver and FMDownloaderService through the
 * downloader's client and service marshallers.
 */
package com.obritra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IStub;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.obritra.engine.Engine;
import com.obritra.game.AppVars;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Expansion files through the app's own start: exact-size archives in the OBB folder are verified,
 * unpacked into the resource folder, cleaned against filelist.txt, and the engine starts; a bad CRC
 * or an entry leaving the folder ends in the try-again dialog. Also the alarm receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class ObbDownloaderTest
{
	/**
	 * The exact lengths the two archive files must have; obb pads each archive to its size.
	 */
	private static final long MAIN_SIZE = 766683163L, PATCH_SIZE = 20693759L;
	private Application app;
	private ActivityController<OriginNativeActivityHandheld> controller;
	private File resDir;

	@Before
	public void prepare()
	{
		Engine.clear();
		// A static flag an earlier test may have left set; the permission test waits for it to
		// turn true.
		OriginNativeActivity.requestedObbReadPermissions = false;
		app = RuntimeEnvironment.getApplication();
		controller = Robolectric.buildActivity(OriginNativeActivityHandheld.class);
		// The activity is built but not set up, and is published as nativeActivity so
		// getResourceDir works before setup runs.
		OriginNativeActivity.nativeActivity = controller.get();
		resDir = new File(OriginNativeActivity.getResourceDir());
	}

	/** A zip of exactly size bytes on little disk: entries, a hole, then directory and end record. */
	private File obb(String name, long size, boolean damageFirstCrc, String... entries) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes))
		{
			// Entries are given as alternating name and content strings, so the index steps by
			// two.
			for (int i = 0; i < entries.length; i += 2)
			{
				zip.putNextEntry(new ZipEntry(entries[i]));
				zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
		byte[] z = bytes.toByteArray();
		ByteBuffer b = ByteBuffer.wrap(z).order(ByteOrder.LITTLE_ENDIAN);
		// Without an archive comment the end record is the last 22 bytes, and its offset 16 holds
		// where the central directory starts. newCd moves the directory so that the directory and
		// end record finish exactly at byte size. For example, a 300-byte zip with its directory
		// at 200 and size 5000 gives newCd = 5000 - 100 = 4900.
		int end = z.length - 22, cd = b.getInt(end + 16);
		long newCd = size - (z.length - cd);
		b.putInt(end + 16, (int) newCd);
		if (damageFirstCrc)
			b.putInt(cd + 16, b.getInt(cd + 16) ^ 1);
		File dir = new File(Helpers.getSaveFilePath(app));
		dir.mkdirs();
		File f = new File(dir, name);
		try (RandomAccessFile raf = new RandomAccessFile(f, "rw"))
		{
			// The entries are written first, then a seek past the end leaves a gap of zero bytes,
			// and the directory and end record land at newCd.
			raf.write(z, 0, cd);
			raf.seek(newCd);
			raf.write(z, cd, z.length - cd);
		}
		assertEquals(size, f.length());
		return f;
	}

	private void obbs(boolean damage, String... mainEntries) throws Exception
	{
		// The version numbers in these names are the ones passed to getAPKExpansionFiles in the
		// first test.
		obb("main.100225.com.obritra.apocalypse.obb", MAIN_SIZE, damage, mainEntries);
		obb("patch.200015.com.obritra.apocalypse.obb", PATCH_SIZE, false, "b", "bee");
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		// Waits up to 500 × 20 ms = 10 s, idling the main looper each round so results posted
		// there are handled.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	private static String tryAgainText()
	{
		return shadowOf(OriginNativeActivity.obbTryAgainDialog).getMessage().toString();
	}

	private void write(String name, String text) throws Exception
	{
		try (FileOutputStream out = new FileOutputStream(new File(resDir, name)))
		{
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	private String read(String name) throws Exception
	{
		return new String(Files.readAllBytes(new File(resDir, name).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void wholeFilesAreVerifiedUnpackedCleanedAndTheEngineStarts() throws Exception
	{
		// The file list names a, b and t.pvr. The unlisted c is deleted, while t.pvr2 and old.log
		// stay.
		obbs(false, "a", "ay", "filelist.txt", "a\nb\nt.pvr\n");
		write("c", "stale");
		write("t.pvr2", "tagged texture");
		write("old.log", "kept");
		assertArrayEquals(new String[] {Helpers.getSaveFilePath(app) + "/main.100225.com.obritra.apocalypse.obb",
				Helpers.getSaveFilePath(app) + "/patch.200015.com.obritra.apocalypse.obb"},
				FMHelpers.getAPKExpansionFiles(app, 100225, 200015));

		controller.setup();
		waitFor(() -> !Engine.named("originStartEngine").isEmpty());

		assertEquals("ay", read("a"));
		assertEquals("bee", read("b"));
		assertFalse(new File(resDir, "c").exists());
		assertTrue(new File(resDir, "t.pvr2").exists());
		assertTrue(new File(resDir, "old.log").exists());
		ObbDownloader downloader = new ObbDownloader();
		// After a complete unpack, a new downloader reports that no unpack is needed.
		assertFalse(downloader.checkIfUnpackNeeded());
		assertFalse(OriginNativeActivity.obbTryAgainDialog.isShowing());
		assertEquals(1, Engine.named("originStartEngine").size());
	}

	@Test
	public void anEntryInAFolderOfItsOwnUnpacksAndWithoutAListNothingIsDeleted() throws Exception
	{
		// Without filelist.txt nothing in the resource folder is deleted, and a nested entry gets
		// its folder created.
		obbs(false, "a", "ay", "maps/m1", "hills");
		write("c", "kept");
		controller.setup();
		waitFor(() -> !Engine.named("originStartEngine").isEmpty());

		assertEquals("hills", read("maps/m1"));
		assertEquals("ay", read("a"));
		assertEquals("bee", read("b"));
		assertEquals("kept", read("c"));
	}

	@Test
	public void aDamagedEntryEndsInTheVerificationError() throws Exception
	{
		obbs(true, "a", "ay", "filelist.txt", "a\nb\n");
		controller.setup();
		waitFor(() -> OriginNativeActivity.obbTryAgainDialog.isShowing());

		// The damaged CRC stops the unpack before anything is written, and the message ends with
		// ": 0".
		assertEquals("The game files could not be verified: crc mismatch: 0", tryAgainText());
		assertFalse(new File(resDir, "a").exists());
		assertTrue(Engine.named("originStartEngine").isEmpty());
	}

	@Test
	public void anEntryLeavingTheFolderEndsInTheUnpackError() throws Exception
	{
		// The "../escaped" entry must not be written beside the resource folder. The failure also
		// leaves the unpack marked as still needed.
		obbs(false, "a", "ay", "../escaped", "out", "filelist.txt", "a\n");
		controller.setup();
		waitFor(() -> OriginNativeActivity.obbTryAgainDialog.isShowing());

		assertEquals(AppVars.getString(app, AppVars.TextIds.ERROR_UNPACKING_FILES), tryAgainText());
		assertFalse(new File(resDir.getParentFile(), "escaped").exists());
		assertTrue(new ObbDownloader().checkIfUnpackNeeded());
		assertTrue(Engine.named("originStartEngine").isEmpty());
	}

	@Test
	public void anUnreadableArchiveAsksForTheReadPermissionThenShowsTheError() throws Exception
	{
		obbs(false, "a", "ay");
		// Truncating to zero and then extending gives a file of the right size that is all zero
		// bytes and no longer a zip.
		try (RandomAccessFile zeros = new RandomAccessFile(Helpers.generateSaveFileName(app, "main.100225.com.obritra.apocalypse.obb"), "rw"))
		{
			zeros.setLength(0);
			zeros.setLength(MAIN_SIZE);
		}
		controller.setup();
		waitFor(() -> OriginNativeActivity.requestedObbReadPermissions);
		ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
		assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, asked.requestedPermissions);

		// Granting the permission makes the check run again. It still fails, now with the
		// verification text followed by the zip exception.
		controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		waitFor(() -> OriginNativeActivity.obbTryAgainDialog.isShowing());
		assertTrue(tryAgainText(), tryAgainText().startsWith(
				AppVars.getString(app, AppVars.TextIds.ERROR_OBB_VERIFICATION) + "zip file exception first: "));
		// Resets the static flag, which this test left true.
		OriginNativeActivity.requestedObbReadPermissions = false;
	}

	@Test
	public void theAlarmStartsTheDownloaderServiceWhoseLicenceCheckRefuses() throws Exception
	{
		// The alarm receiver's only visible effect is to start FMDownloaderService.
		new FMAlarmReceiver().onReceive(app, new Intent(app, FMAlarmReceiver.class));
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(FMDownloaderService.class.getName(), started.getComponent().getClassName());

		final List<Integer> states = new ArrayList<Integer>();
		// The stub records every download state the service reports to this client.
		IStub stub = DownloaderClientMarshaller.CreateStub(new IDownloaderClient()
		{
			public void onServiceConnected(Messenger m) {}
			public void onDownloadStateChanged(int newState) { states.add(newState); }
			public void onDownloadProgress(DownloadProgressInfo progress) {}
		}, FMDownloaderService.class);
		FMDownloaderService service = Robolectric.buildService(FMDownloaderService.class, started).create().get();
		// Binds to the service and registers the client's messenger, so that state changes are
		// sent to the stub.
		DownloaderServiceMarshaller.CreateProxy(new Messenger(service.onBind(started))).onClientUpdated(stub.getMessenger());
		service.onStartCommand(started, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// The licence check refuses, so exactly one state, STATE_FAILED_UNLICENSED, arrives.
		assertEquals(List.of(IDownloaderClient.STATE_FAILED_UNLICENSED), states);

		// files on record as delivered and present at their sizes: no start
		File main = obb("main.9.com.obritra.apocalypse.obb", 5000, false, "a", "ay");
		// The delivered-files record holds 5000 for this name, matching the file's length, so no
		// download is needed and no service starts.
		app.getSharedPreferences(DownloaderService.DELIVERED_FILES, 0).edit().putLong(main.getName(), 5000L).commit();
		assertEquals(DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED, DownloaderClientMarshaller.startDownloadServiceIfRequired(
				app, new Intent(), FMDownloaderService.class));
		assertEquals(null, shadowOf(app).getNextStartedService());
	}
}
