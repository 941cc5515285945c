// Stand-in for Google sign-in's client (a sign-in service): the sign-in screen's intent, silent
// sign-in with the kept account, and sign-out. See GoogleSignIn.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient
{
	private final GoogleSignInOptions options;

	GoogleSignInClient(GoogleSignInOptions options)
	{
		this.options = options;
	}

	public Intent getSignInIntent()
	{
		return new Intent(GoogleSignIn.ACTION_SIGN_IN).putExtra("options", options);
	}

	public Task<GoogleSignInAccount> silentSignIn()
	{
		if (GoogleSignIn.account == null)
			return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "sign-in required")));
		return Tasks.forResult(GoogleSignIn.account);
	}

	public Task<Void> signOut()
	{
		GoogleSignIn.account = null;
		return Tasks.forResult(null);
	}
}
