package com.obritra;

import android.content.Intent;

/**
 * Used when Firebase is disabled: no dynamic links are looked up.
 */
public class FMFirebaseStub implements FMFirebaseInterface
{
	/**
	 * Never calls origin_firestore_onDynamicLink, so the engine gets no link result.
	 */
	@Override
	public void doDynamicLinks(Intent aIntent)
	{
	}
}
