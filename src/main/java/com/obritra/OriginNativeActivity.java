/*
 * Hosts the native engine and the Java services it calls. onCreate sets the static nativeActivity
 * first, because getAppName (used for the dialog title) and most static helpers read it. It then
 * builds crash reporting, Firebase, notifications, billing, the Google API, the Wi-Fi Direct
 * receiver and ads, and last the two expansion-file dialogs and the ObbDownloader. The downloader
 * reports through showObbMessage and showObbTryAgainMessage and can ask for storage access through
 * the requestReadFiles helpers. That answer returns in onRequestPermissionsResult, which retries
 * the matching step, and startOrigin ends the flow by starting the engine.
 */
package com.obritra;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.firebase.FirebaseApp;
import com.obritra.game.AppVars;

import java.io.File;

/**
 * The game's activity. It creates and joins the Java services the native engine calls, makes sure
 * the expansion files are present, verified and unpacked, and then hands over to the engine.
 */
public class OriginNativeActivity extends NativeActivity
{
	public static final String TAG = "origin";

	/**
	 * These storage-permission request codes tell onRequestPermissionsResult whether to retry the
	 * download step or the verify step.
	 */
	private static final int REQUEST_READ_FILES_FOR_OBB = 1001;
	private static final int REQUEST_READ_FILES_FOR_VERIFY = 1002;
	/**
	 * These codes are package-visible; onActivityResult routes the results that carry them.
	 */
	static final int REQUEST_INVITATION_INBOX = 1005;
	static final int REQUEST_SIGN_IN = 1006;
	static final int REQUEST_SIGN_IN_RESOLUTION = 1007;

	/**
	 * This static state is set during onCreate, and the static helpers that read it fail if called
	 * before an activity has been created.
	 */
	public static OriginNativeActivity nativeActivity = null;
	public static FMBilling billing = null;
	public static boolean requestedObbReadPermissions = false;
	public static AlertDialog obbTryAgainDialog = null;
	private static AlertDialog obbDialog = null;
	private static FMCrashlyticsInterface crashlytics = null;

	public FMGoogleApi googleApi = null;
	private FMIronsourceInterface ironsource = null;
	private WifiGroupManager wifiGroupManager = null;
	private ObbDownloader obbDownloader = null;

	/**
	 * Native method implemented in the engine: hands it the progress and result of a Networking
	 * request.
	 */
	public static native void requestEvent(int requestId, int type, byte[] data, int sendProgress, int sendTotal, int receiveProgress, int receiveTotal);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		nativeActivity = this;

		crashlytics = AppVars.getCrashlyticsInterface();
		crashlytics.initialize(this);

		// The dynamic link lookup on the launch intent is made only after Firebase has had its
		// chance to be initialised.
		if (AppVars.isFirebaseEnabled())
			FirebaseApp.initializeApp(this);
		AppVars.getFirebaseInterface().doDynamicLinks(getIntent());

		FMNotifications.init();
		billing = new FMBilling(this);
		googleApi = new FMGoogleApi();

		// For Wi-Fi Direct, the channel delivers its callbacks on the main looper. The receiver
		// hears the four P2P broadcasts until onDestroy unregisters it.
		WifiP2pManager wifiManager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
		wifiGroupManager = new WifiGroupManager(wifiManager, wifiManager.initialize(this, getMainLooper(), null));
		IntentFilter wifiFilter = new IntentFilter();
		wifiFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		wifiFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		wifiFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		wifiFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
		registerReceiver(wifiGroupManager, wifiFilter);

		ironsource = AppVars.getIronsourceInterface();
		ironsource.init();

		// The dialog is not cancelable, so the back key cannot close it; showObbMessage fills in
		// its empty text later.
		obbDialog = new AlertDialog.Builder(this)
				.setTitle(getAppName())
				.setMessage("")
				.setCancelable(false)
				.create();
		// This is the retry dialog: the positive button runs the download again and the negative
		// one closes the activity.
		obbTryAgainDialog = new AlertDialog.Builder(this)
				.setMessage("")
				.setCancelable(false)
				.setPositiveButton(AppVars.getString(this, AppVars.TextIds.LABEL_TRY_AGAIN), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						obbDownloader.download();
					}
				})
				.setNegativeButton(AppVars.getString(this, AppVars.TextIds.LABEL_EXIT), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						finish();
					}
				})
				.create();

		// The download starts last, after both dialogs exist, because it reports through them.
		obbDownloader = new ObbDownloader();
		obbDownloader.download();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		FMNotifications.onResume();
		ironsource.onResume(this);
		googleApi.onResume();
		// Pending purchases are handled on every resume, not only at start.
		billing.handleAllPendingPurchases();
	}

	@Override
	protected void onPause()
	{
		// Services pause before super.onPause, the reverse of onResume, where super runs first.
		FMNotifications.onPause();
		ironsource.onPause(this);
		googleApi.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		billing.onDestroy();
		unregisterReceiver(wifiGroupManager);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Both sign-in codes go to the same handler, whatever resultCode says.
		if (requestCode == REQUEST_SIGN_IN || requestCode == REQUEST_SIGN_IN_RESOLUTION)
			googleApi.googleAuth.handleSignInResult(data);
		else if (requestCode == REQUEST_INVITATION_INBOX && resultCode == RESULT_OK)
		{
			// the inbox answers with the invitation the player accepted
			Invitation invitation = data.getParcelableExtra(Multiplayer.EXTRA_INVITATION);
			googleApi.joinInvitationMatch(invitation.getInvitationId());
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The step is retried whatever the player answered; grantResults is not read here.
		if (requestCode == REQUEST_READ_FILES_FOR_OBB)
			obbDownloader.download();
		else if (requestCode == REQUEST_READ_FILES_FOR_VERIFY)
			obbDownloader.verifyObb();
	}

	/**
	 * Called once the expansion files are verified, and again after each unpack: unpacks while an
	 * expansion file has no unpack marker, then starts the engine.
	 */
	public void startOrigin()
	{
		if (obbDownloader.checkIfUnpackNeeded())
		{
			obbDownloader.unpack();
			return;
		}

		// Both expansion-file dialogs close before the engine takes over.
		obbDialog.dismiss();
		obbTryAgainDialog.dismiss();
		Log.d(TAG, "starting the engine");
		OriginJNIFunctions.originStartEngine();
	}

	public static void crashlyticsLogException(String reason)
	{
		crashlytics.crash(reason);
	}

	public static void showToast(final String text, final boolean longDuration)
	{
		// A toast must be made on the UI thread, so the work is posted there; the caller may be on
		// any thread.
		nativeActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(nativeActivity, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static String getAppId()
	{
		return nativeActivity.getPackageName();
	}

	public static String getAppName()
	{
		return nativeActivity.getApplicationInfo().loadLabel(nativeActivity.getPackageManager()).toString();
	}

	/**
	 * The folder the expansion files unpack into, ending in a separator.
	 */
	public static String getResourceDir()
	{
		// mkdirs runs on every call, so the folder exists before the path is used.
		File dir = new File(nativeActivity.getFilesDir(), "res");
		dir.mkdirs();
		// The trailing separator lets callers append a file name directly.
		return dir.getAbsolutePath() + File.separator;
	}

	public static void showObbMessage(final String text)
	{
		nativeActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				obbDialog.setMessage(text);
				// The dialog is shown once; later calls only change its text.
				if (!obbDialog.isShowing())
					obbDialog.show();
			}
		});
	}

	public static void showObbTryAgainMessage(final String text)
	{
		nativeActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The progress dialog is closed so only the retry dialog is on screen.
				obbDialog.dismiss();
				obbTryAgainDialog.setMessage(text);
				if (!obbTryAgainDialog.isShowing())
					obbTryAgainDialog.show();
			}
		});
	}

	public static void requestReadFilesAndTryObbAgain()
	{
		requestReadFiles(REQUEST_READ_FILES_FOR_OBB);
	}

	public static void requestReadFilesAndTryVerifyAgain()
	{
		requestReadFiles(REQUEST_READ_FILES_FOR_VERIFY);
	}

	private static void requestReadFiles(int requestCode)
	{
		// The flag stays true after the first request.
		requestedObbReadPermissions = true;
		// From Android M the permission is asked for at run time. Before that it is granted at
		// install, so the handler is called directly with empty arrays and the same step is
		// retried.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			nativeActivity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
		else
			nativeActivity.onRequestPermissionsResult(requestCode, new String[0], new int[0]);
	}
}
