// Stand-in for Google Play Games services' real-time multiplayer client (not served here): create
// and join make a room of the local player kept by GamesServer (a joined room with the invitation
// it accepts) and answer through the config's RoomUpdateCallback; leave answers onLeftRoom; messages sent are kept in GamesServer.sent.
package com.google.android.gms.games;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Create and join here make an in-memory room holding only the local player, and every callback
 * reports status code 0, unlike Play Games services, where auto-matching or an invitation brings
 * other players into the room.
 */
public class RealTimeMultiplayerClient
{
	public static final int STATUS_ROOM_NOT_JOINED = 7004;

	public interface ReliableMessageSentCallback
	{
		void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId);
	}

	private static int nextToken = 1;
	private final Player player;

	RealTimeMultiplayerClient(Player player)
	{
		this.player = player;
	}

	public Task<Void> create(final RoomConfig config)
	{
		final Room room = newRoom(config);
		GamesServer.post(() -> config.getRoomUpdateCallback().onRoomCreated(0, room));
		return Tasks.forResult(null);
	}

	/**
	 * Join makes a fresh room, whereas Play Games services enters the inviter's room; the
	 * invitation id is only recorded beside the room.
	 */
	public Task<Void> join(final RoomConfig config)
	{
		final Room room = newRoom(config);
		GamesServer.roomInvitations.put(room.getRoomId(), config.getInvitationId());
		GamesServer.post(() -> config.getRoomUpdateCallback().onJoinedRoom(0, room));
		return Tasks.forResult(null);
	}

	public Task<Void> leave(final RoomConfig config, final String roomId)
	{
		GamesServer.rooms.remove(roomId);
		GamesServer.post(() -> config.getRoomUpdateCallback().onLeftRoom(0, roomId));
		return Tasks.forResult(null);
	}

	public Task<Integer> sendReliableMessage(byte[] data, String roomId, final String recipientId, final ReliableMessageSentCallback callback)
	{
		if (!send(data, roomId, recipientId, true))
			return Tasks.forException(new ApiException(new Status(STATUS_ROOM_NOT_JOINED)));
		final int token = nextToken++;
		if (callback != null)
			GamesServer.post(() -> callback.onRealTimeMessageSent(0, token, recipientId));
		return Tasks.forResult(token);
	}

	public Task<Void> sendUnreliableMessage(byte[] data, String roomId, String recipientId)
	{
		if (!send(data, roomId, recipientId, false))
			return Tasks.forException(new ApiException(new Status(STATUS_ROOM_NOT_JOINED)));
		return Tasks.forResult(null);
	}

	public Task<Void> sendUnreliableMessageToOthers(byte[] data, String roomId)
	{
		Room room = GamesServer.rooms.get(roomId);
		if (room == null)
			return Tasks.forException(new ApiException(new Status(STATUS_ROOM_NOT_JOINED)));
		String me = localParticipantId(room);
		for (String id : room.getParticipantIds())
			if (!id.equals(me))
				send(data, roomId, id, false);
		return Tasks.forResult(null);
	}

	private Room newRoom(RoomConfig config)
	{
		Room room = new Room(GamesServer.newId("room"), config.getAutoMatchCriteria());
		room.addParticipant(new Participant(GamesServer.newId("p"), player.getDisplayName(), player));
		GamesServer.rooms.put(room.getRoomId(), room);
		return room;
	}

	private String localParticipantId(Room room)
	{
		for (String id : room.getParticipantIds())
		{
			Player p = room.getParticipant(id).getPlayer();
			if (p != null && p.getPlayerId().equals(player.getPlayerId()))
				return id;
		}
		return null;
	}

	private boolean send(byte[] data, String roomId, String recipientId, boolean reliable)
	{
		Room room = GamesServer.rooms.get(roomId);
		if (room == null || room.getParticipant(recipientId) == null)
			return false;
		GamesServer.sent.add(new RealTimeMessage(localParticipantId(room), recipientId, data.clone(), reliable));
		return true;
	}
}
