// Stand-in for Google Play Games services' real-time room (not served here): its id, automatch
// criteria and participants; addParticipant is a peer joining, as the server would deliver it.
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class Room
{
	private final String roomId;
	private final Bundle autoMatchCriteria;
	private final LinkedHashMap<String, Participant> participants = new LinkedHashMap<>();

	public Room(String roomId, Bundle autoMatchCriteria)
	{
		this.roomId = roomId;
		this.autoMatchCriteria = autoMatchCriteria;
	}

	public String getRoomId()
	{
		return roomId;
	}

	public Bundle getAutoMatchCriteria()
	{
		return autoMatchCriteria;
	}

	public ArrayList<String> getParticipantIds()
	{
		return new ArrayList<>(participants.keySet());
	}

	public Participant getParticipant(String participantId)
	{
		return participants.get(participantId);
	}

	public Room addParticipant(Participant participant)
	{
		participants.put(participant.getParticipantId(), participant);
		return this;
	}
}
