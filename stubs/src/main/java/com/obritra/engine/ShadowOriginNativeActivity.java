// Stand-in for the game's native engine (not in this repository), run under Robolectric.
package com.obritra.engine;

import com.obritra.OriginNativeActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Engine stand-in: receives OriginNativeActivity's native requestEvent (Networking's answers).
 */
@Implements(OriginNativeActivity.class)
public class ShadowOriginNativeActivity extends ShadowNativeActivity
{
	@Implementation
	protected static void requestEvent(int requestId, int type, byte[] data, int sendProgress, int sendTotal, int receiveProgress, int receiveTotal)
	{
		Engine.record("requestEvent", requestId, type, data, sendProgress, sendTotal, receiveProgress, receiveTotal);
	}
}
