// Stand-in for Google Play Games services' room participant (not served here): its id in the room,
// display name and player (null for an anonymous automatched player).
package com.google.android.gms.games.multiplayer;

import com.google.android.gms.games.Player;

public class Participant
{
	private final String participantId;
	private final String displayName;
	private final Player player;

	public Participant(String participantId, String displayName, Player player)
	{
		this.participantId = participantId;
		this.displayName = displayName;
		this.player = player;
	}

	public String getParticipantId()
	{
		return participantId;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public Player getPlayer()
	{
		return player;
	}
}
