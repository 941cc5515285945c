// Stand-in for Google Play Games services' invitation (not served here): another player's
// invitation to a room, as the server delivers it.
package com.google.android.gms.games.multiplayer;

public class Invitation
{
	private final String invitationId;

	public Invitation(String invitationId)
	{
		this.invitationId = invitationId;
	}

	public String getInvitationId()
	{
		return invitationId;
	}
}
