// Stand-in for Google Play Games services' real-time message listener (not served here).
package com.google.android.gms.games.multiplayer.realtime;

public interface OnRealTimeMessageReceivedListener
{
	void onRealTimeMessageReceived(RealTimeMessage message);
}
