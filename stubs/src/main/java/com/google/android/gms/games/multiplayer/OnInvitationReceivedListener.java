// Stand-in for Google Play Games services' invitation listener (not served here).
package com.google.android.gms.games.multiplayer;

public interface OnInvitationReceivedListener
{
	void onInvitationReceived(Invitation invitation);

	void onInvitationRemoved(String invitationId);
}
