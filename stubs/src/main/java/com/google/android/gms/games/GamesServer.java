// Stand-in for the Google Play Games services server (a game's server, not served here): what it
// keeps for each player (achievements, scores, snapshots), the rooms it made (with the invitation
// each joined room accepted) and the messages sent in them, and the invitations it delivers to registered listeners. Keys are "playerId/id".
package com.google.android.gms.games;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.Room;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class GamesServer
{
	public static final Map<String, Integer> steps = new HashMap<>();
	public static final Set<String> unlocked = new HashSet<>();
	public static final Map<String, Long> scores = new HashMap<>();
	public static final Map<String, byte[]> snapshots = new HashMap<>();
	public static final Map<String, Room> rooms = new LinkedHashMap<>();
	public static final Map<String, String> roomInvitations = new HashMap<>();
	public static final List<RealTimeMessage> sent = new ArrayList<>();
	public static final Set<OnInvitationReceivedListener> invitationListeners = new LinkedHashSet<>();
	private static int nextId = 1;

	private GamesServer()
	{
	}

	public static void reset()
	{
		steps.clear();
		unlocked.clear();
		scores.clear();
		snapshots.clear();
		rooms.clear();
		roomInvitations.clear();
		sent.clear();
		invitationListeners.clear();
	}

	// an invitation from another player reaches every registered listener
	public static void deliverInvitation(Invitation invitation)
	{
		for (OnInvitationReceivedListener l : new ArrayList<>(invitationListeners))
			l.onInvitationReceived(invitation);
	}

	public static Player playerOf(GoogleSignInAccount account)
	{
		if (account == null)
			return null;
		String id = account.getId() != null ? account.getId() : account.getEmail() != null ? account.getEmail() : "default";
		String name = account.getDisplayName() != null ? account.getDisplayName() : id;
		return new Player(id, name);
	}

	static synchronized String newId(String prefix)
	{
		return prefix + nextId++;
	}

	// the server's answers arrive on the main thread, after the call returns
	static void post(Runnable r)
	{
		new Handler(Looper.getMainLooper()).post(r);
	}
}
