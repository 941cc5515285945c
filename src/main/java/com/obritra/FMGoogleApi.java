/*
 * Connects a native game to Google Play Games services: achievements, leaderboards, invitations,
 * real-time multiplayer rooms and snapshot cloud saves. Results go back to native code through
 * OriginJNIFunctions calls. Each service client is built lazily from the last signed-in account
 * and dropped on disconnect. Multiplayer runs as a state machine over currentRoomId,
 * pendingRoomCreation, leavingRoom and currentRoomConnected. automatch or joinInvitationMatch
 * starts a room, the room callbacks fill it in, endMatch leaves it, and _onLeftRoom clears the
 * state and replays any request that arrived while a room was being left. Cloud saves refuse a
 * second upload or download while one is in flight, using uploadResultsPending and downloadBusy.
 */
package com.obritra;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.InvitationsClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.RealTimeMultiplayerClient;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.OnRealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateCallback;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateCallback;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the room status callback and as the message and invitation listener, so room events,
 * peer events, incoming data and invitations all land on this one object.
 */
public class FMGoogleApi extends RoomStatusUpdateCallback implements OnRealTimeMessageReceivedListener, OnInvitationReceivedListener {
	/**
	 * Set by the constructor and read by mRoomUpdateCallback, so room create, join, leave and
	 * connect results go to the most recently constructed FMGoogleApi.
	 */
	private static FMGoogleApi instance = null;
	
	public final static String TAG = "googleapi";
	
	// forwards room callbacks to the current instance
	private RoomUpdateCallback mRoomUpdateCallback = new RoomUpdateCallback() {
		@Override
		public void onRoomCreated(int statusCode, Room room) {
			// Dispatches through the static instance, not the enclosing object; the two are the
			// same unless a second FMGoogleApi has been constructed since this one.
			FMGoogleApi.instance._onRoomCreated(statusCode, room);
		}

		@Override
		public void onJoinedRoom(int statusCode, Room room) {
			FMGoogleApi.instance._onJoinedRoom(statusCode, room);
		}

		@Override
		public void onLeftRoom(int statusCode, String roomId) {
			FMGoogleApi.instance._onLeftRoom(statusCode, roomId);
		}

		@Override
		public void onRoomConnected(int statusCode, Room room) {
			FMGoogleApi.instance._onRoomConnected(statusCode, room);
		}
	};
	
	public int MAX_KEYS = 4;
	
	// Stuff that has to do with uploads:
	public int uploadResultsPending = 0;
	/**
	 * -1 means no error has been recorded; saveToCloud resets it to -1 at the start of each
	 * upload.
	 */
	public int uploadErrorType = -1;
	
	// byte counters for the current upload
	public int numBytesUploaded = 0;
	/**
	 * Set to the payload length by saveToCloud.
	 */
	public int numBytesToUpload = 0;
	
	/**
	 * Non-null from a successful create or join callback until the room is left; automatch and
	 * joinInvitationMatch refuse to start a new room while it is set.
	 */
	private String currentRoomId = null;
	private RoomConfig currentRoomConfig = null;
	/**
	 * Total players including you; defaults to 2 and is replaced by updateCurrentRoom when the
	 * room has automatch criteria.
	 */
	private int currentRoomMinPlayers = 2;
	private ArrayList<String> currentParticipantIds = null;
	private HashMap<String, Player> currentPlayers = null;
	/**
	 * Set by endMatch before the leave completes and cleared by _onLeftRoom, which uses it to tell
	 * a requested leave from a disconnect.
	 */
	private boolean leavingRoom = false;
	/**
	 * Timestamp of the last endMatch, used for the 5000 ms window in which repeat endMatch and
	 * automatch calls are deferred or ignored.
	 */
	private long leavingRoomTime = 0;
	private boolean currentRoomConnected = false;
	/**
	 * True between a create or join request and its first room callback, so endMatch can ask for a
	 * cancel before a room id exists.
	 */
	private boolean pendingRoomCreation = false;
	
	// for automatching
	private boolean tryToCreateRoomOnLeave = false;
	/**
	 * Holds the caller's unadjusted arguments, so the replay in _onLeftRoom goes through the same
	 * clamping as the first call.
	 */
	private String[] recreatePlayersToInvite = null;
	private int recreateMinPlayers = 0;
	private int recreateMaxPlayers = 0;
	private int recreateGroupId = 0;

	// for invitations
    private boolean tryToCreateInvitationRoomOnLeave = false;
    /**
     * Invitation to join once the current room has been left; read only when
     * tryToCreateInvitationRoomOnLeave is set.
     */
    private String recreateInvitationId = "";
	
	/**
	 * True from the start of loadFromCloud until its completion listener runs; a second load in
	 * that time is rejected.
	 */
	public boolean downloadBusy = false;
	
	public FMGoogleApiAuth googleAuth = null;
	
	private AchievementsClient achievementsClient = null;
	private LeaderboardsClient leaderboardsClient = null;
	private InvitationsClient invitationsClient = null;
	private RealTimeMultiplayerClient realtimeMultiplayer = null;
	private SnapshotsClient snapshotsClient = null;
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	FMGoogleApi() {
		instance = this;
		googleAuth = new FMGoogleApiAuth();
	}
	
	/**
	 * Built on first use from the native activity and the last signed-in account, then cached
	 * until onDisconnected clears it; the four getters below follow the same pattern.
	 */
	private SnapshotsClient getSnapshotsClient() {
		if (snapshotsClient == null) {
			snapshotsClient = Games.getSnapshotsClient(OriginNativeActivity.nativeActivity, googleAuth.getLastSignedInAccount());					
		}
		return snapshotsClient;
	}
	
	private AchievementsClient getAchievementsClient() {
		if (achievementsClient == null) {
			achievementsClient = Games.getAchievementsClient(OriginNativeActivity.nativeActivity, googleAuth.getLastSignedInAccount());					
		}
		return achievementsClient;
	}

	private LeaderboardsClient getLeaderboardsClient() {
		if (leaderboardsClient == null) {
			leaderboardsClient = Games.getLeaderboardsClient(OriginNativeActivity.nativeActivity, googleAuth.getLastSignedInAccount());					
		}
		return leaderboardsClient;
	}

	private InvitationsClient getInvitationsClient() {
		if (invitationsClient == null) {
			invitationsClient = Games.getInvitationsClient(OriginNativeActivity.nativeActivity, googleAuth.getLastSignedInAccount());					
		}
		return invitationsClient;
	}
	
	private RealTimeMultiplayerClient getMpClient() {
		if (realtimeMultiplayer == null) {
			realtimeMultiplayer = Games.getRealTimeMultiplayerClient(OriginNativeActivity.nativeActivity, googleAuth.getLastSignedInAccount());
		}
		return realtimeMultiplayer;
	}
	
	/**
	 * Dropping every cached client makes the next call build fresh ones bound to whichever account
	 * is signed in then, instead of reusing clients tied to the old account.
	 */
	public void onDisconnected() {
		achievementsClient = null;
		leaderboardsClient = null;
		invitationsClient = null;
		realtimeMultiplayer = null;
		snapshotsClient = null;
		
		OriginJNIFunctions.originLogOutPlayer();
	}
	
	public void showAchievements() {
		// Both the connected flag and the API sign-in check must pass; otherwise the player gets a
		// toast and no intent is requested.
		if (googleAuth.connected == false || googleAuth.isApiSignedIn() == false) {
			Log.e(TAG, "trying to showAchievements, but not connected to google play services");
			OriginNativeActivity.showToast("You must be connected to Google Play Services to see achievements!", true);
			return;
		}
		
		Log.d(TAG, "showing achievements");
		// The achievements screen opens only if the intent task succeeds; a failed task shows and
		// logs nothing, and the result comes back to the activity under request code 1003.
		getAchievementsClient().getAchievementsIntent()
			.addOnSuccessListener(new OnSuccessListener<Intent>() {
		        @Override
		        public void onSuccess(Intent intent) {
		        	OriginNativeActivity.nativeActivity.startActivityForResult(intent, 1003);
		        }
		    });
	}
	
	/**
	 * Sends percentComplete as the step count and also unlocks at 100 or more. For example, 100
	 * calls setSteps(id, 100) and then unlock(id), while 40 only sets 40 steps. An empty or null
	 * id is ignored without logging.
	 */
	public void reportAchievement(String achievementId, int percentComplete) {
		if (achievementId == null || achievementId.length() == 0)
			return;

		if (googleAuth.connected == false || googleAuth.isApiSignedIn() == false) {
			Log.e(TAG, "trying to reportAchievement, but not connected to google play services");
			return;
		}
		
		Log.d(TAG, "reporting achievement: " + achievementId + " : " + percentComplete + "%");
		getAchievementsClient().setSteps(achievementId, percentComplete);
		if (percentComplete >= 100) {
			getAchievementsClient().unlock(achievementId);
		}
	}

	public void showLeaderboard(String leaderboardId) {
		// Null is ignored silently, but an empty string is valid and means "show all leaderboards"
		// below.
		if (leaderboardId == null)
			return;
		
		if (googleAuth.connected == false || googleAuth.isApiSignedIn() == false) {
			Log.e(TAG, "trying to showLeaderboard, but not connected to Google Play Services");
			OriginNativeActivity.showToast("You must be connected to Google Play Services to view leaderboards!", true);
			return;
		}
		
		if (leaderboardId.equals("")) {
			Log.d(TAG, "showing all leaderboards");
			getLeaderboardsClient().getAllLeaderboardsIntent()
				.addOnSuccessListener(new OnSuccessListener<Intent>() {
			        @Override
			        public void onSuccess(Intent intent) {
			        	// Both branches launch the intent with the same request code, 1004, so the
			        	// activity cannot tell which leaderboard screen returned.
			        	OriginNativeActivity.nativeActivity.startActivityForResult(intent, 1004);
			        }
			    });
		} else {
			Log.d(TAG, "showing leaderboard: " + leaderboardId);
			getLeaderboardsClient().getLeaderboardIntent(leaderboardId)
				.addOnSuccessListener(new OnSuccessListener<Intent>() {
			        @Override
			        public void onSuccess(Intent intent) {
			        	OriginNativeActivity.nativeActivity.startActivityForResult(intent, 1004);
			        }
			    });
		}
	}
	
	public void reportScore(String leaderboardId, int score) {
		// Unlike reportAchievement, the connection check runs before the id check, so a bad id is
		// only logged when signed in.
		if (googleAuth.connected == false || googleAuth.isApiSignedIn() == false) {
			Log.e(TAG, "trying to reportScore, but not connected to google play services");
			return;
		}
		
		if (leaderboardId == null || leaderboardId.length() == 0) {
			Log.e(TAG, "trying to reportScore, but leaderboard id is null: " + leaderboardId);
			return;
		}
		
		Log.d(TAG, "reporting score: " + leaderboardId + " : " + score);
		getLeaderboardsClient().submitScore(leaderboardId, score);
	}

	@Override
	public void onInvitationReceived(Invitation invitation) {
		Log.d(TAG, "got invitation: " + invitation.getInvitationId());
		// Each received invitation opens the full invitation inbox right away, instead of handling
		// that single invitation.
		showInvitations();
	}
	
	@Override
	public void onInvitationRemoved(String invitationId) {
	}
	
	public void showInvitations() {
		if (googleAuth.connected == false || googleAuth.isApiSignedIn() == false) {
			Log.e(TAG, "trying to showInvites, but not connected to google play services");
			OriginNativeActivity.showToast("You must be connected to Google Play Services to see invitations!", true);
			return;
		}
		
		getInvitationsClient()
			.getInvitationInboxIntent()
			.addOnSuccessListener(new OnSuccessListener<Intent>() {
		        @Override
		        public void onSuccess(Intent intent) {
		            // show UI
		        	OriginNativeActivity.nativeActivity.startActivityForResult(intent, OriginNativeActivity.REQUEST_INVITATION_INBOX);
		        }
		    });
	}
	
	/* MATCHMAKING RELATED FUNCTIONS */

	public boolean hasMatch() {
		// The room id alone is not enough: currentRoomConnected becomes true only in
		// _onRoomConnected, after every participant has connected.
		return currentRoomId != null && currentRoomConnected;
	}
	
	/**
	 * Requires currentParticipantIds to have been filled by updateMatchPlayers; the count includes
	 * you and is compared with currentRoomMinPlayers, which also includes you.
	 */
	public boolean waitingForMorePlayers() {
		Log.e(TAG, "CHECK: " + currentParticipantIds.size() + " < " + recreateMinPlayers);
		return currentParticipantIds.size() < currentRoomMinPlayers;
	}
	
	public void automatch(String[] playersToInvite, int minPlayers, int maxPlayers, int groupId) {
    	if (googleAuth.connected == false || googleAuth.isApiSignedIn() == false) {
			// Starts a silent sign-in but still returns without matching, so the caller has to
			// call automatch again once signed in.
			googleAuth.logInSilently();	// will try to log in again if we are not logged in right now
    		Log.e(TAG, "trying to automatch, but not connected to google play services");
			OriginNativeActivity.showToast("Error: You must be logged in.", true);
    		return;
    	}

		// Within 5 seconds of endMatch the request is queued for _onLeftRoom to replay. After that
		// window it falls through to the currentRoomId check, which refuses while the old room is
		// still recorded.
		if (leavingRoom && System.currentTimeMillis() - leavingRoomTime < 5000) {
			Log.d(TAG, "trying to create a match, but currently leaving a room. will try to create once old room is done");
			tryToCreateRoomOnLeave = true;
			
			// store these values so we can call the function again on leave
			recreatePlayersToInvite = playersToInvite;
			recreateMinPlayers = minPlayers;
			recreateMaxPlayers = maxPlayers;
			recreateGroupId = groupId;
			return;
		}
    	
    	// A second automatch while a room exists does nothing; the caller must endMatch first.
    	if (currentRoomId != null) {
    		Log.d(TAG, "trying to create a match, but already have room");
    		return;
    	}
    	
    	// min and max players include you, so subtract one to get the number of opponents
    	minPlayers -= 1;	// -1 for you
    	maxPlayers -= 1;
    	
    	// keep the number of opponents between 1 and 3
    	if (minPlayers < 1)
    		minPlayers = 1;
    	else if (minPlayers > 3)
    		minPlayers = 3;
    	if (maxPlayers < 1)
    		maxPlayers = 1;
    	else if (maxPlayers > 3)
    		maxPlayers = 3;

    	// Invited players use up automatch slots. With one invitee, 1..3 becomes 1..2. With three
    	// invitees and max 4, max becomes 0, min follows it to 0, and automatching is turned off
    	// below.
    	maxPlayers -= playersToInvite.length;
    	if (maxPlayers < minPlayers) {
    		// can't have max be less than min
    		minPlayers = maxPlayers;
    	}
    	
    	Log.e(TAG, "matching:");
    	Log.e(TAG, "   group id: " + groupId);
    	for (int i = 0; i < playersToInvite.length; i++) {
        	Log.e(TAG, "   inviting: " + playersToInvite[i]);
    	}
    	Log.e(TAG, "   automatching: num opponents: " + minPlayers + " - " + maxPlayers);
    	
    	// The room update callback is the static forwarder, while status updates and messages come
    	// straight to this object. setVariant keeps automatching to players who asked for the same
    	// groupId.
    	RoomConfig.Builder builder = RoomConfig.builder(mRoomUpdateCallback)
                .setOnMessageReceivedListener(this)
                .setRoomStatusUpdateCallback(this)
                .setVariant(groupId);
        
        if (playersToInvite.length > 0) {
        	builder.addPlayersToInvite(playersToInvite);
        }
        
        
        // Zero opponents to find means the room is made of invitees only, so no automatch criteria
        // are set.
        if (minPlayers > 0) {
        	builder.setAutoMatchCriteria(RoomConfig.createAutoMatchCriteria(minPlayers, maxPlayers, 0));
        }
        
        // Kept because leave() needs the config the room was created with.
        currentRoomConfig = builder.build();
        
        currentRoomConnected = false;
        // Marks creation as in flight so that an endMatch before the create callback is remembered
        // and acted on in _onRoomCreated.
        pendingRoomCreation = true;
    	getMpClient().create(currentRoomConfig);
	}
	
	public void joinInvitationMatch(String id) {
		Log.d(TAG, "joining invitation match: " + id);

		// Unlike automatch there is no 5 second window here: any leave in progress defers the join
		// until _onLeftRoom.
		if (leavingRoom) {
			Log.d(TAG, "trying to join an invitation match, but currently leaving a room. will try to create once old room is done");
			tryToCreateInvitationRoomOnLeave = true;
			recreateInvitationId = id;
			return;
    	}
    	
    	// An existing room is left first; _onLeftRoom then sees the queued invitation id and calls
    	// this method again with the room cleared.
    	if (currentRoomId != null) {
    		Log.d(TAG, "trying to join an invitation match, but already have room. leave room, then join");
			tryToCreateInvitationRoomOnLeave = true;
			recreateInvitationId = id;
			endMatch();
    		return;
    	}

		currentRoomConfig = RoomConfig.builder(mRoomUpdateCallback)
			.setOnMessageReceivedListener(this)
			.setRoomStatusUpdateCallback(this)
			.setInvitationIdToAccept(id)
			.build();

        currentRoomConnected = false;
        pendingRoomCreation = true;
		// Same handling as automatch, but join() accepts the invitation instead of creating a
		// room; the result arrives through _onJoinedRoom.
		getMpClient().join(currentRoomConfig);
	}
	
	public void endMatch() {
		// ignore repeated calls while already leaving, based on a timestamp
		Log.d(TAG, "ending global match...");
		// Calls within 5 seconds of the previous one are ignored. A call after that repeats the
		// leave even if the earlier one has not finished.
		if (leavingRoom && System.currentTimeMillis() - leavingRoomTime < 5000) {	// 5 seconds between end match calls
			Log.d(TAG, "api end match, but already leaving room.");
			return;
		}
		if (currentRoomId == null) {
			// There is no room id to leave yet, so only the leaving flag and time are set;
			// _onRoomCreated sees the flag and leaves once the id is known.
			if (pendingRoomCreation) {
				Log.d(TAG, "api end match, but room has not been created yet. Will cancel once room is created.");
				
				leavingRoomTime = System.currentTimeMillis();
				leavingRoom = true;
			} else {
				Log.d(TAG, "api end match, but matching has not been started");
			}
			
			return;
		}
		
		leavingRoomTime = System.currentTimeMillis();
		// Set before calling leave, so that _onLeftRoom reports a requested leave and does not
		// report a disconnect to native code.
		leavingRoom = true;	// set to true now, even though we aren't done leaving yet
		currentRoomConnected = false;
		
		if (currentRoomConfig != null)
			getMpClient().leave(currentRoomConfig, currentRoomId);
		// Cleared so that a later _onRoomCreated for this attempt does not call leave a second
		// time.
		currentRoomConfig = null;
	}
	
	/**
	 * Does nothing unless hasMatch is true. A null participant list means every current
	 * participant. Either way your own participant id is skipped by comparing each participant's
	 * Player id with the signed-in player id.
	 */
	public void sendMatchData(byte[] data, boolean reliable, String[] participantIdsToSendTo) {
		if (hasMatch() == false) {
			Log.e(TAG, "error, trying to send data but current room is null");
			return;
		}
		
		if (reliable) {
			// send a reliable message to each participant except you
			int numParticipants = currentParticipantIds.size();
			if (participantIdsToSendTo != null)
				numParticipants = participantIdsToSendTo.length;
			for (int i = 0; i < numParticipants; i++) {
				String id = null;
				if (participantIdsToSendTo == null)
					id = currentParticipantIds.get(i);
				else
					id = participantIdsToSendTo[i];
				Player currentPlayer = currentPlayers.get(id);
				// A participant whose Player is null cannot be matched to you, so it is counted as
				// another player and is sent the message.
				boolean isYou = currentPlayer != null && currentPlayer.getPlayerId().equals(googleAuth.getCurrentPlayerId());
				
				if (isYou == false) {
					// Each recipient gets its own reliable send; the delivery callback is empty,
					// so delivery failures are not reported.
					getMpClient().sendReliableMessage(data, currentRoomId, id,
					                                          new RealTimeMultiplayerClient.ReliableMessageSentCallback() {
						        @Override
						        public void onRealTimeMessageSent(int statusCode, int tokenId,
						                                          String recipientId) {
						        }
						    });
				}
			}
		} else {
			if (participantIdsToSendTo == null) {
				// send unreliable message to everyone but you
				getMpClient().sendUnreliableMessageToOthers(data, currentRoomId);
			} else {
				// send unreliable message to specified participants
				int numParticipants = currentParticipantIds.size();
				if (participantIdsToSendTo != null)
					numParticipants = participantIdsToSendTo.length;
				for (int i = 0; i < numParticipants; i++) {
					String id = null;
					if (participantIdsToSendTo == null)
						id = currentParticipantIds.get(i);
					else
						id = participantIdsToSendTo[i];
					Player currentPlayer = currentPlayers.get(id);
					boolean isYou = currentPlayer != null && currentPlayer.getPlayerId().equals(googleAuth.getCurrentPlayerId());
					
					if (isYou == false) {
						getMpClient().sendUnreliableMessage(data, currentRoomId, id);
					}
				}
			}
		}
	}
	
	/**
	 * Checks only the connected flag, not isApiSignedIn. Each rejection and each failure is
	 * reported through originOnCloudEvent instead of an exception.
	 */
	public void saveToCloud(final byte[] dataToSave, boolean overwrite) {
		if (googleAuth.connected == false) {
			Log.e(TAG, "trying to save to cloud, but not connected to google services");
			OriginJNIFunctions.originOnCloudEvent(2, 1);
			return;
		}
		
		// 1048576 bytes is 1024 × 1024, so a payload of exactly 1 MiB is still accepted.
		if (dataToSave.length > 1048576) {
			Log.e(TAG, "trying to save to cloud, but data is more than 1 MB");
			OriginJNIFunctions.originOnCloudEvent(7, 2);
			return;
		}
		
		if (uploadResultsPending > 0) {
			Log.e(TAG, "trying to save to cloud, but it is busy");
			OriginJNIFunctions.originOnCloudEvent(6, 3);
			return;
		}
		
		Log.d(TAG, "saving to cloud: " + dataToSave.length + " bytes");
		uploadErrorType = -1;
		numBytesUploaded = 0;
		numBytesToUpload = dataToSave.length;
		// Set before the asynchronous open, so a second save made before the callbacks run is
		// rejected as busy. Each failure path below and the commit listener reset it to 0.
		uploadResultsPending = 1;
		
		// createIfNotFound is true, so the first save creates a snapshot named after the app id.
		getSnapshotsClient().open(OriginNativeActivity.getAppId(), true)
			.addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
				@Override
				public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> openTask) {
					SnapshotsClient.DataOrConflict<Snapshot> result;
					try {
						// getResult throws RuntimeExecutionException when the open task failed.
						result = openTask.getResult();
					} catch (RuntimeExecutionException e) {
						OriginJNIFunctions.originLogBugReportLow("cloud: RuntimeExecutionException trying to get result from cloud upload");
						Log.e(TAG, "RuntimeExecutionException trying to get result from cloud upload");
						OriginJNIFunctions.originOnCloudEvent(0, 12);
						FMGoogleApi.this.uploadResultsPending = 0;
						return;
					}
					
					if (result == null) {
						Log.e(TAG, "null task result");
						OriginJNIFunctions.originLogBugReportLow("cloud: null task result");
						OriginJNIFunctions.originOnCloudEvent(0, 13);
						FMGoogleApi.this.uploadResultsPending = 0;
						return;
					}
					
					Snapshot snapshot;
					// On a conflict the new bytes are written into the conflict's snapshot and
					// committed like a normal one.
					if (result.isConflict())
						snapshot = result.getConflict().getSnapshot();
					else
						snapshot = result.getData();
					
					if (snapshot == null || snapshot.getSnapshotContents() == null) {
						Log.e(TAG, "snapshot is null");
						OriginJNIFunctions.originOnCloudEvent(0, 4);
						FMGoogleApi.this.uploadResultsPending = 0;
						return;
					}
					
					snapshot.getSnapshotContents().writeBytes(dataToSave);
					// Keeps the existing metadata, then sets the description to the app name and
					// the played time to 0.
					SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
						.fromMetadata(snapshot.getMetadata())
						.setDescription(OriginNativeActivity.getAppName())
						.setPlayedTimeMillis(0)
						.build();
					
					FMGoogleApi.this.getSnapshotsClient().commitAndClose(snapshot, metadataChange)
						.addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>() {
							@Override
							public void onComplete(Task<SnapshotMetadata> commitTask) {
								if (commitTask.isSuccessful() == false) {
									Log.e(TAG, "failed to commit Snapshot.");
									OriginJNIFunctions.originOnCloudEvent(0, 5);
								} else {
									OriginJNIFunctions.originOnCloudEvent(1, 0);
								}
								// Reset whether the commit succeeded or failed, so another save
								// can start afterwards.
								FMGoogleApi.this.uploadResultsPending = 0;
							}
						});
				}
			});
	}
	
	/**
	 * Reads the app's snapshot and hands its bytes to native code. The continuation turns the open
	 * result into an array: an empty array when there is no save yet, or null on failure.
	 */
	public void loadFromCloud() {
		if (googleAuth.connected == false) {
			Log.e(TAG, "trying to load from cloud, but not connected to google services");
			OriginJNIFunctions.originOnCloudEvent(5, 6);
			return;
		}
		
		if (downloadBusy) {
			Log.e(TAG, "trying to save to cloud, but it is busy");
			OriginJNIFunctions.originOnCloudEvent(6, 7);
			return;
		}
		
		Log.d(TAG, "starting cloud load");
		downloadBusy = true;
		
		// createIfNotFound is false, so a player with no save gets an open failure with
		// STATUS_SNAPSHOT_NOT_FOUND instead of a new empty snapshot.
		getSnapshotsClient().open(OriginNativeActivity.getAppId(), false, 3)
			.continueWith(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, byte[]>() {
				@Override
				public byte[] then(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) throws Exception {
					if (task.isSuccessful()) {
						Snapshot snapshot = task.getResult().getData();
						byte[] bytes = new byte[0];
						try {
							// A read error is only logged, and the load then passes on an empty
							// array, the same result as having no save.
							bytes = snapshot.getSnapshotContents().readFully();
						} catch (IOException e) {
							Log.e(TAG, "Exception reading snapshot: " + e.getMessage());
						}
						return bytes;
					}
					
					// A failed open has no result: a snapshot not saved yet gives an empty array, and
					// any other failure fails the load.
					if (task.getException() instanceof ApiException
							&& ((ApiException) task.getException()).getStatusCode() == SnapshotsClient.STATUS_SNAPSHOT_NOT_FOUND)
						return new byte[0];
					
					Snapshot snapshot = task.getResult().getData();
					if (snapshot == null)
						return new byte[0];
					
					if (task.getResult().isConflict()) {
						byte[] bytes = new byte[0];
						try {
							bytes = snapshot.getSnapshotContents().readFully();
						} catch (IOException e) {
							Log.e(TAG, "Exception reading snapshot: " + e.getMessage());
						}
						return bytes;
					}
					
					Log.e(TAG, "cloud save fail: " + task.getException().toString());
					return null;
				}
			})
			.addOnCompleteListener(new OnCompleteListener<byte[]>() {
				@Override
				public void onComplete(@NonNull Task<byte[]> task) {
					// Cleared before anything else, so each path through this listener, errors
					// included, allows the next load.
					FMGoogleApi.this.downloadBusy = false;
					
					byte[] result;
					try {
						// getResult throws RuntimeExecutionException when the continuation itself
						// threw.
						result = task.getResult();
					} catch (RuntimeExecutionException e) {
						Log.e(TAG, "cloud load fail: RuntimeExecutionException: " + task.getException().toString());
						OriginJNIFunctions.originOnCloudEvent(3, 8);
						return;
					}
					
					// Null is the continuation's own answer for a load that failed.
					if (result == null) {
						Log.e(TAG, "cloud load fail: null result: " + task.getException().toString());
						OriginJNIFunctions.originOnCloudEvent(3, 9);
					} else {
						// The array may be empty, which is how native code learns that no save
						// exists yet.
						OriginJNIFunctions.originOnCloudData(result);
					}
				}
			});
	}
	
	private String getOldCloudDataFilePath() {
		return OriginNativeActivity.getResourceDir() + "/oldCloud.dat";
	}
	
	private boolean oldCloudDataExists() {
		return new File(getOldCloudDataFilePath()).exists();
	}
	
	private void deleteLocalOldCloudData() {
		new File(getOldCloudDataFilePath()).delete();
	}
	
	private void processUploadResults() {
		if (uploadResultsPending > 0)
			return;
		
		if (numBytesUploaded == numBytesToUpload) {
			OriginJNIFunctions.originOnCloudEvent(1, 0);
		} else if (uploadErrorType != -1) {
			OriginJNIFunctions.originLogBugReportLow("cloud: upload error: " + uploadErrorType);
			OriginJNIFunctions.originOnCloudEvent(uploadErrorType, 10);
		} else {
			OriginJNIFunctions.originLogBugReportLow("cloud: num bytes uploaded != num bytes to upload, and there is no error. got an unexpected null data response");
			Log.e(TAG, "num bytes uploaded != num bytes to upload, and there is no error. got an unexpected null data response");
			OriginJNIFunctions.originOnCloudEvent(0, 11);
		}
	}
	
	@Override
	public void onRealTimeMessageReceived(RealTimeMessage message) {
	    byte[] buf = message.getMessageData();
	    // Passes the raw payload through unchanged, together with the sender's participant id.
	    OriginJNIFunctions.originOnMatchDataReceived(message.getSenderParticipantId(), buf);
	}
	
	@Override
	public void onConnectedToRoom(Room room) {
		Log.d(TAG, "onConnectedToRoom");
	}
	
	@Override
	public void onDisconnectedFromRoom(Room room) {
		Log.d(TAG, "onDisconnectedFromRoom");
	}
	
	@Override
	public void onP2PConnected(String participantId) {
		Log.d(TAG, "onP2PConnected");
	}
	
	@Override
	public void onP2PDisconnected(String participantId) {
		Log.d(TAG, "onP2PDisconnected");
	}
	
	@Override
	public void onPeerDeclined(Room room, List<String> participantIds) {
		Log.d(TAG, "onPeerDeclined");
	}
	
	@Override
	public void onPeerInvitedToRoom(Room room, List<String> participantIds) {
		Log.d(TAG, "onPeerInvitedToRoom");
	}
	
	@Override
	public void onPeerJoined(Room room, List<String> participantIds) {
		Log.d(TAG, "onPeerJoined");
		for (String s : participantIds) {
			Log.d(TAG, "peer joined: " + s);
		}
	}
	
	@Override
	public void onPeerLeft(Room room, List<String> participantIds) {
		Log.d(TAG, "onPeerLeft");
		for (String s : participantIds) {
			Log.d(TAG, "peer left: " + s);
		}
	}
	
	@Override
	public void onPeersConnected(Room room, List<String> participantIds) {
		Log.d(TAG, "onPeersConnected");
		for (String s : participantIds) {
			Log.d(TAG, "peer connected: " + s);
			// Each peer's state change is sent to native code one at a time, before the
			// participant cache is rebuilt from the room.
			OriginJNIFunctions.originPlayerChangedState(s, 2);
		}
		
		// Rebuilt here and on disconnect so sendMatchData and waitingForMorePlayers see the room's
		// current participants.
		updateMatchPlayers(room);
	}
	
	@Override
	public void onPeersDisconnected(Room room, List<String> participantIds) {
		Log.d(TAG, "onPeersDisconnected");
		for (String s : participantIds) {
			Log.d(TAG, "peer disconnected: " + s);
			OriginJNIFunctions.originPlayerChangedState(s, 1);
		}
		
		updateMatchPlayers(room);
	}
	
	@Override
	public void onRoomAutoMatching(Room room) {
		Log.d(TAG, "onRoomAutoMatching");
	}

	@Override
	public void onRoomConnecting(Room room) {
		Log.d(TAG, "onRoomConnecting");
	}
	
	/**
	 * Replaces both caches from the room instead of patching them. The map holds every
	 * participant, you included, and a participant without a visible Player is stored with a null
	 * value.
	 */
	private void updateMatchPlayers(Room room) {
		currentParticipantIds = room.getParticipantIds();
		currentPlayers = new HashMap<String, Player>();
		for (String s : currentParticipantIds) {
			currentPlayers.put(s, room.getParticipant(s).getPlayer());
		}
		
    	if (waitingForMorePlayers()) {
    		Log.e(TAG, "still waiting");
    	}
	}
	
    private void updateCurrentRoom(Room room) {
    	// The room id becomes known here, so endMatch can leave this room from now on.
    	currentRoomId = room.getRoomId();
		
    	// you may not have set an autoMatchCriteria argument
		currentRoomMinPlayers = 2;
    	// The criteria count opponents only, so you are added, and the default of 2 is replaced
    	// only when the room was automatched. For example, min_automatch_players 1 gives 2 and 3
    	// gives 4.
    	Bundle b = room.getAutoMatchCriteria();
    	// The criteria's minimum counts opponents only, so you are added; it replaces the default
    	// of 2 only when the room was automatched.
    	if (b != null)
    		currentRoomMinPlayers = b.getInt("min_automatch_players") + 1;	// +1 for you
    }
    
    /**
     * Any nonzero status is a failure and is reported to native code as a match end. On success
     * the room is recorded, but currentRoomConnected stays false until _onRoomConnected.
     */
    public void _onJoinedRoom(int stat, Room room) {
		pendingRoomCreation = false;
		if (stat != 0) {
			Log.e(TAG, "onJoinedRoom, error: " + stat);
			OriginJNIFunctions.originOnMatchEnd(1);
			return;
		}
		
		Log.d(TAG, "onJoinedRoom: " + room.getRoomId());
		updateCurrentRoom(room);
    	updateMatchPlayers(room);
    }

	// cancel out of matching
	public void appCloseManualOnLeftRoom() {
		pendingRoomCreation = false;
		currentRoomId = null;
		currentRoomConfig = null;
		currentParticipantIds = null;
		currentPlayers = null;
		currentRoomConnected = false;
		leavingRoom = false;
		tryToCreateRoomOnLeave = false;
		tryToCreateInvitationRoomOnLeave = false;
	}
	
    /**
     * State is cleared before the replays below, because automatch and joinInvitationMatch refuse
     * while currentRoomId is set.
     */
    public void _onLeftRoom(int stat, String roomId) {
		pendingRoomCreation = false;
		currentRoomId = null;
		currentRoomConfig = null;
		currentParticipantIds = null;
		currentPlayers = null;
        currentRoomConnected = false;
        
        // if endMatch wasn't called, the room was left because of a disconnect
        if (leavingRoom == false) {
        	Log.d(TAG, "onLeftRoom (disconnect event)");
        	// leavingRoom is false only when the leave was not requested through endMatch, so
        	// native code is told the match ended.
        	OriginJNIFunctions.originOnMatchEnd(1);
        } else {
        	Log.d(TAG, "onLeftRoom (endMatch was manually called)");
			
			// Cleared before any replay, so the replayed request is not deferred again as if a
			// leave were still in progress.
			leavingRoom = false;
		}
		
		// Automatch takes priority. If both flags are set, only the automatch runs and the
		// invitation flag stays set for a later leave.
		if (tryToCreateRoomOnLeave) {
			Log.d(TAG, "pending a recreate, so restart match");
			tryToCreateRoomOnLeave = false;
			
			// it was called with these parameters, so call again
			automatch(recreatePlayersToInvite, recreateMinPlayers, recreateMaxPlayers, recreateGroupId);
		} else if (tryToCreateInvitationRoomOnLeave) {
			// then we are pending a recreate
			Log.d(TAG, "pending a recreate, so restart invitation match");
			tryToCreateInvitationRoomOnLeave = false;
			
			joinInvitationMatch(recreateInvitationId);
		}
    }

    /**
     * Fills the room state, marks it connected, and sends the opponents to native code as three
     * parallel arrays. numOpponents assumes you are exactly one participant; for example, 4
     * participants give arrays of length 3.
     */
    public void _onRoomConnected(int stat, Room room) {
		pendingRoomCreation = false;
		if (stat != 0) {
			Log.e(TAG, "onRoomConnected, error: " + stat);
			OriginJNIFunctions.originOnMatchEnd(1);
			return;
		}
    	
		Log.d(TAG, "onRoomConnected: " + room.getRoomId());
		updateCurrentRoom(room);
    	updateMatchPlayers(room);
		currentRoomConnected = true;
		
        // collect every participant except you
        int numOpponents = currentParticipantIds.size() - 1;
        String[] opponentIds = new String[numOpponents];
        String[] opponentPlayerIds = new String[numOpponents];
        String[] opponentNames = new String[numOpponents];
        int index = 0;
        for (String id : room.getParticipantIds()) {
        	Player p = currentPlayers.get(id);
        	// A participant with a null Player is counted as an opponent and gets an empty player
        	// id, but its participant id and display name are still reported.
        	boolean isYou = p != null && p.getPlayerId().equals(googleAuth.getCurrentPlayerId());
        	if (isYou == false) {
        		opponentIds[index] = id;
        		opponentNames[index] = room.getParticipant(id).getDisplayName();
        		opponentPlayerIds[index] = p == null ? "" : p.getPlayerId();
        		index++;
        	}
        }
		
		OriginJNIFunctions.originOnRoomConnected(opponentIds, opponentNames, opponentPlayerIds);
    }

    /**
     * Creation only records the room id; participants are cleared and are filled later by the
     * connect and peer callbacks.
     */
    public void _onRoomCreated(int stat, Room room) {
		pendingRoomCreation = false;
		if (stat != 0) {
			Log.e(TAG, "onRoomCreated, error: " + stat);
			OriginJNIFunctions.originOnMatchEnd(1);
			return;
		}
    	
		Log.d(TAG, "onRoomCreated: " + room.getRoomId());
		updateCurrentRoom(room);
		currentParticipantIds = null;
        currentRoomConnected = false;
		
		// endMatch was called while creation was pending, so the room is left now. Because
		// leavingRoom stays true, _onLeftRoom then treats this as a requested leave and not a
		// disconnect.
		if (leavingRoom) {
			Log.d(TAG, "match was cancelled before room finished getting created, so leaving room now");
			currentRoomConnected = false;
			
			if (currentRoomConfig != null)
				getMpClient().leave(currentRoomConfig, currentRoomId);
			currentRoomConfig = null;
		}
    }
    
    public void onResume() {
	}
    
    public void onPause() {
    }
}
