// Stand-in for Google sign-in (a sign-in service; the real client needs Google Play services and
// waits behind its error dialog here): keeps the app's signed-in account. The sign-in screen's
// result carries the chosen account in the extra EXTRA_ACCOUNT; a result without one is a cancel.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn
{
	public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
	public static final String EXTRA_ACCOUNT = "com.google.android.gms.auth.signin.account";
	public static final int SIGN_IN_CANCELLED = 12501;

	/**
	 * This is held in memory only, so each new process starts signed out, unlike real sign-in.
	 */
	static GoogleSignInAccount account = null;

	private GoogleSignIn()
	{
	}

	public static GoogleSignInAccount getLastSignedInAccount(Context context)
	{
		return account;
	}

	public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options)
	{
		return new GoogleSignInClient(options);
	}

	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data)
	{
		GoogleSignInAccount chosen = data == null ? null : (GoogleSignInAccount)data.getParcelableExtra(EXTRA_ACCOUNT);
		if (chosen == null)
			return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED, "sign-in cancelled")));
		account = chosen;
		return Tasks.forResult(chosen);
	}
}
