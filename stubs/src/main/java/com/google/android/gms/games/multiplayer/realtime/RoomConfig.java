// Stand-in for Google Play Games services' room configuration (not served here): what a room is
// created or joined with, read back by the RealTimeMultiplayerClient stand-in.
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RoomConfig
{
	private final Builder b;

	private RoomConfig(Builder b)
	{
		this.b = b;
	}

	public static Builder builder(RoomUpdateCallback callback)
	{
		return new Builder(callback);
	}

	public static Bundle createAutoMatchCriteria(int minAutoMatchPlayers, int maxAutoMatchPlayers, long exclusiveBitMask)
	{
		Bundle criteria = new Bundle();
		criteria.putInt("min_automatch_players", minAutoMatchPlayers);
		criteria.putInt("max_automatch_players", maxAutoMatchPlayers);
		criteria.putLong("exclusive_bit_mask", exclusiveBitMask);
		return criteria;
	}

	public RoomUpdateCallback getRoomUpdateCallback()
	{
		return b.roomUpdateCallback;
	}

	public Bundle getAutoMatchCriteria()
	{
		return b.autoMatchCriteria;
	}

	public String getInvitationId()
	{
		return b.invitationId;
	}

	/**
	 * The builder keeps the message listener, status callback, variant and invited players. This
	 * stub's RoomConfig reads back only the update callback, automatch criteria and invitation id,
	 * while the Play Games class exposes all of them.
	 */
	public static class Builder
	{
		private final RoomUpdateCallback roomUpdateCallback;
		private OnRealTimeMessageReceivedListener messageListener;
		private RoomStatusUpdateCallback statusCallback;
		private int variant = -1;
		private final List<String> invitedPlayerIds = new ArrayList<>();
		private Bundle autoMatchCriteria;
		private String invitationId;

		private Builder(RoomUpdateCallback callback)
		{
			roomUpdateCallback = callback;
		}

		public Builder setOnMessageReceivedListener(OnRealTimeMessageReceivedListener listener)
		{
			messageListener = listener;
			return this;
		}

		public Builder setRoomStatusUpdateCallback(RoomStatusUpdateCallback callback)
		{
			statusCallback = callback;
			return this;
		}

		public Builder setVariant(int variant)
		{
			this.variant = variant;
			return this;
		}

		public Builder addPlayersToInvite(String... playerIds)
		{
			invitedPlayerIds.addAll(Arrays.asList(playerIds));
			return this;
		}

		public Builder setAutoMatchCriteria(Bundle criteria)
		{
			autoMatchCriteria = criteria;
			return this;
		}

		public Builder setInvitationIdToAccept(String invitationId)
		{
			this.invitationId = invitationId;
			return this;
		}

		public RoomConfig build()
		{
			return new RoomConfig(this);
		}
	}
}
