package com.obritra;

import android.content.Intent;

/**
 * Firebase features chosen by AppVars: the real bridge when Firebase is enabled, else a stub.
 */
public interface FMFirebaseInterface
{
	/**
	 * Looks for a dynamic link in the launch intent; the engine gets the answer later through
	 * origin_firestore_onDynamicLink.
	 */
	void doDynamicLinks(Intent aIntent);
}
