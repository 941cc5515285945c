// Stand-in for Google Play Games services' invitations client (not served here): the inbox
// screen's intent, and the listeners GamesServer delivers invitations to.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class InvitationsClient
{
	public static final String ACTION_SHOW_INVITATIONS = "com.google.android.gms.games.SHOW_INVITATIONS";

	InvitationsClient()
	{
	}

	public Task<Intent> getInvitationInboxIntent()
	{
		return Tasks.forResult(new Intent(ACTION_SHOW_INVITATIONS));
	}

	public Task<Void> registerInvitationCallback(OnInvitationReceivedListener listener)
	{
		GamesServer.invitationListeners.add(listener);
		return Tasks.forResult(null);
	}
}
