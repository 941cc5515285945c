// Stand-in for Google Play Games services' real-time message (not served here): sender, recipient,
// data and whether it was sent reliably.
package com.google.android.gms.games.multiplayer.realtime;

public class RealTimeMessage
{
	private final String senderParticipantId;
	private final String recipientParticipantId;
	private final byte[] messageData;
	private final boolean reliable;

	public RealTimeMessage(String senderParticipantId, String recipientParticipantId, byte[] messageData, boolean reliable)
	{
		this.senderParticipantId = senderParticipantId;
		this.recipientParticipantId = recipientParticipantId;
		this.messageData = messageData;
		this.reliable = reliable;
	}

	public String getSenderParticipantId()
	{
		return senderParticipantId;
	}

	public String getRecipientParticipantId()
	{
		return recipientParticipantId;
	}

	public byte[] getMessageData()
	{
		return messageData;
	}

	public boolean isReliable()
	{
		return reliable;
	}
}
