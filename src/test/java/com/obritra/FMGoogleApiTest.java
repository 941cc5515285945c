/*
 * Exercises googleApi's sign-in, achievements, leaderboards, invitations, cloud saves and
 * real-time rooms. GamesServer records what reaches the server under keys such as "1001/ach_win",
 * built from the player id. The signed-in account and the server state outlive a test, so setup
 * signs out and resets both before the activity is built. It then clears started screens and
 * recorded engine calls, so each test sees only its own. Screens open for a result: tests feed the
 * result back through the shadow activity and idle the main looper so the callbacks reach the
 * engine.
 */
package com.obritra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.GamesServer;
import com.google.android.gms.games.InvitationsClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.obritra.engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Google Play Games through googleApi, on the stand-ins of the sign-in service and the games server. */
@RunWith(RobolectricTestRunner.class)
public class FMGoogleApiTest
{
	private OriginNativeActivity activity;
	private FMGoogleApi api;

	@Before
	public void setUp()
	{
		// Drops any account kept from an earlier test; otherwise silent sign-in would succeed
		// where a test expects it to fail.
		GoogleSignIn.getClient(null, null).signOut();
		GamesServer.reset();
		activity = Robolectric.buildActivity(OriginNativeActivityHandheld.class).setup().get();
		api = OriginNativeActivity.nativeActivity.googleApi;
		idle();
		// Clears screens started during the activity's startup, so getNextStartedActivityForResult
		// returns only screens a test opens itself.
		shadowOf(activity).clearNextStartedActivities();
		Engine.clear();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<Engine.Call> engine(String name)
	{
		return Engine.named(name);
	}

	/** The player's own account, through play-services-base's JSON factory. */
	private static GoogleSignInAccount ann() throws Exception
	{
		// The JSON's id becomes the player id "1001" and its displayName the player name that the
		// assertions compare.
		return GoogleSignInAccount.zaa("{\"id\":\"1001\",\"email\":\"ann@example.com\",\"displayName\":\"Ann\","
				+ "\"grantedScopes\":[],\"obfuscatedIdentifier\":\"a\",\"expirationTime\":0}");
	}

	/** logIn opens the sign-in screen; its result, carrying the chosen account, comes back as 1006. */
	private void signIn() throws Exception
	{
		// The sign-in screen must come back with request code 1006 carrying the account.
		// Afterwards the engine is cleared, so counts in the calling test exclude the sign-in's
		// own calls.
		api.googleAuth.logIn();
		IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1006, screen.requestCode);
		shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, ann()));
		idle();
		Engine.clear();
	}

	private IntentForResult nextScreen()
	{
		// Screens may be started from tasks posted to the main looper, so the looper is drained
		// before asking for the next one.
		idle();
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	// sign-in

	@Test
	public void signInThroughTheScreensResultAuthenticatesThePlayer() throws Exception
	{
		api.googleAuth.logIn();
		IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(GoogleSignIn.ACTION_SIGN_IN, screen.intent.getAction());
		shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, ann()));
		idle();

		assertTrue(api.googleAuth.connected);
		assertEquals("1001", api.googleAuth.getCurrentPlayerId());
		assertEquals("Ann", api.googleAuth.getCurrentPlayerName());
		assertEquals(1, engine("originOnPlayerAuthenticated").size());
	}

	@Test
	public void cancelledSignInLeavesItDisconnected()
	{
		api.googleAuth.logIn();
		IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		// A cancelled result logs the player out once and sends no authentication to the engine.
		shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
		idle();

		assertFalse(api.googleAuth.connected);
		assertFalse(api.googleAuth.isApiSignedIn());
		assertTrue(engine("originOnPlayerAuthenticated").isEmpty());
		assertEquals(1, engine("originLogOutPlayer").size());
	}

	@Test
	public void silentSignInUsesTheKeptAccountAndFailsQuietlyWithout() throws Exception
	{
		// With no kept account, silent sign-in fails without opening any screen.
		api.googleAuth.logInSilently();
		idle();
		assertFalse(api.googleAuth.connected);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		signIn();
		// signIn cleared the engine, so the single authentication counted here comes from the
		// silent sign-in using the kept account.
		api.googleAuth.logInSilently();
		idle();
		assertTrue(api.googleAuth.connected);
		assertEquals(1, engine("originOnPlayerAuthenticated").size());
	}

	@Test
	public void logOutDisconnectsAndForgetsTheAccount() throws Exception
	{
		signIn();
		api.googleAuth.logOut();
		idle();

		assertFalse(api.googleAuth.connected);
		assertFalse(api.googleAuth.isApiSignedIn());
		assertEquals("", api.googleAuth.getCurrentPlayerId());
		assertEquals(2, engine("originLogOutPlayer").size());	// the disconnect, then the finished sign-out
	}

	// achievements, leaderboards, screens

	@Test
	public void reportAchievementAt100Unlocks() throws Exception
	{
		signIn();
		// Reporting 40 only records the steps; 100 both records and unlocks.
		api.reportAchievement("ach_first", 40);
		api.reportAchievement("ach_win", 100);

		assertEquals(Integer.valueOf(40), GamesServer.steps.get("1001/ach_first"));
		assertFalse(GamesServer.unlocked.contains("1001/ach_first"));
		assertEquals(Integer.valueOf(100), GamesServer.steps.get("1001/ach_win"));
		assertTrue(GamesServer.unlocked.contains("1001/ach_win"));
	}

	@Test
	public void reportScoreKeepsTheScore() throws Exception
	{
		signIn();
		api.reportScore("lb_kills", 1234);
		assertEquals(Long.valueOf(1234), GamesServer.scores.get("1001/lb_kills"));
	}

	@Test
	public void showCallsOpenTheirScreensWithTheirRequestCodes() throws Exception
	{
		signIn();
		api.showAchievements();
		IntentForResult s = nextScreen();
		assertEquals(1003, s.requestCode);
		assertEquals(AchievementsClient.ACTION_SHOW_ACHIEVEMENTS, s.intent.getAction());

		// An empty id opens the leaderboard screen without the id extra; a given id is passed
		// through as that extra.
		api.showLeaderboard("");
		s = nextScreen();
		assertEquals(1004, s.requestCode);
		assertNull(s.intent.getStringExtra(LeaderboardsClient.EXTRA_LEADERBOARD_ID));
		api.showLeaderboard("lb_kills");
		assertEquals("lb_kills", nextScreen().intent.getStringExtra(LeaderboardsClient.EXTRA_LEADERBOARD_ID));

		api.showInvitations();
		s = nextScreen();
		assertEquals(1005, s.requestCode);
		assertEquals(InvitationsClient.ACTION_SHOW_INVITATIONS, s.intent.getAction());
	}

	@Test
	public void anInvitationAcceptedInTheInboxJoinsItsRoom() throws Exception
	{
		signIn();
		// An incoming invitation opens the invitation screen with request code 1005; cancelling it
		// joins no room.
		GamesServer.deliverInvitation(new Invitation("inv1"));
		IntentForResult inbox = nextScreen();
		assertEquals(1005, inbox.requestCode);
		shadowOf(activity).receiveResult(inbox.intent, Activity.RESULT_CANCELED, null);
		idle();
		assertTrue(GamesServer.rooms.isEmpty());

		GamesServer.deliverInvitation(new Invitation("inv2"));
		inbox = nextScreen();
		shadowOf(activity).receiveResult(inbox.intent, Activity.RESULT_OK, new Intent().putExtra(Multiplayer.EXTRA_INVITATION, new Invitation("inv2")));
		idle();
		Room room = GamesServer.rooms.values().iterator().next();
		assertEquals("inv2", GamesServer.roomInvitations.get(room.getRoomId()));
		room.addParticipant(new Participant("p_bob", "Bob", new Player("2002", "Bob")));
		// The room-connected callback is called directly with status 0. The engine gets three
		// parallel lists of participant ids, names and player ids, and the player's own
		// participant is left out.
		api._onRoomConnected(0, room);
		assertEquals("[originOnRoomConnected[[p_bob], [Bob], [2002]]]", engine("originOnRoomConnected").toString());
	}

	@Test
	public void withoutSignInTheShowCallsToastAndOpenNothing()
	{
		api.showAchievements();
		api.showLeaderboard("");
		api.showInvitations();
		api.reportAchievement("ach_win", 100);
		api.reportScore("lb_kills", 5);

		// Of the five calls only three show a toast, and nothing reaches the server.
		assertNull(nextScreen());
		assertEquals(3, ShadowToast.shownToastCount());
		assertTrue(GamesServer.unlocked.isEmpty());
		assertTrue(GamesServer.scores.isEmpty());
	}

	// cloud save

	@Test
	public void saveToCloudThenLoadFromCloudHandsBackTheSameBytes() throws Exception
	{
		signIn();
		api.saveToCloud(new byte[] {1, 2, 3}, true);
		idle();
		// A finished save is reported to the engine as event 1 with second value 0.
		assertArrayEquals(new Object[] {1, 0}, engine("originOnCloudEvent").get(0).args);

		api.loadFromCloud();
		idle();
		assertArrayEquals(new byte[] {1, 2, 3}, (byte[])engine("originOnCloudData").get(0).args[0]);
	}

	@Test
	public void cloudErrorsGiveTheirOwnEvents() throws Exception
	{
		// These calls come before sign-in, and the engine records that signIn then clears, so only
		// the later events are checked.
		api.saveToCloud(new byte[3], true);
		api.loadFromCloud();
		signIn();
		api.loadFromCloud();	// nothing saved yet: no data, and no error
		idle();
		// Loading when nothing has been saved hands the engine an empty array rather than an error
		// event.
		assertArrayEquals(new byte[0], (byte[])engine("originOnCloudData").get(0).args[0]);
		// 1048577 is one byte over 1048576, and this save is answered with [7, 2]. The next save
		// gives [6, 3] and the third [1, 0], in the order the assertion lists.
		api.saveToCloud(new byte[1048577], true);
		api.saveToCloud(new byte[3], true);
		api.saveToCloud(new byte[3], true);
		idle();

		assertEquals("[originOnCloudEvent[7, 2], originOnCloudEvent[6, 3], originOnCloudEvent[1, 0]]",
				engine("originOnCloudEvent").toString());
		Engine.clear();
		api.googleAuth.logOut();
		api.saveToCloud(new byte[3], true);
		api.loadFromCloud();
		// After logOut, save and load answer at once without idling: [2, 1] for the save and [5,
		// 6] for the load.
		assertEquals("[originOnCloudEvent[2, 1], originOnCloudEvent[5, 6]]", engine("originOnCloudEvent").toString());
	}

	// real-time rooms

	private Room automatchedRoomOfTwo() throws Exception
	{
		signIn();
		// Automatches a room for exactly two players and adds a second participant, whose player
		// id is 2002.
		api.automatch(new String[0], 2, 2, 0);
		idle();
		Room room = GamesServer.rooms.values().iterator().next();
		room.addParticipant(new Participant("p_bob", "Bob", new Player("2002", "Bob")));
		return room;
	}

	@Test
	public void automatchCreatesARoomOfThePlayer() throws Exception
	{
		signIn();
		api.automatch(new String[0], 2, 4, 0);
		idle();

		assertEquals(1, GamesServer.rooms.size());
		Room room = GamesServer.rooms.values().iterator().next();
		assertEquals("1001", room.getParticipant(room.getParticipantIds().get(0)).getPlayer().getPlayerId());
		assertEquals(1, room.getAutoMatchCriteria().getInt("min_automatch_players"));
		// The criteria count opponents rather than players: 2 and 4 players give min 1 and max 3.
		assertEquals(3, room.getAutoMatchCriteria().getInt("max_automatch_players"));
		assertFalse(api.hasMatch());
	}

	@Test
	public void automatchWhileACancelledRoomIsStillBeingCreatedWaitsForItToBeLeft() throws Exception
	{
		signIn();
		api.automatch(new String[0], 2, 2, 0);
		api.endMatch();
		// The first room is still being created when it is cancelled, so the second automatch
		// creates nothing yet; only one room exists until the looper runs.
		api.automatch(new String[0], 2, 2, 0);
		assertEquals(1, GamesServer.rooms.size());
		String cancelled = GamesServer.rooms.keySet().iterator().next();

		// Once idled, the cancelled room is gone and a new one has replaced it, with no match-end
		// report to the engine.
		idle();
		assertEquals(1, GamesServer.rooms.size());
		assertFalse(GamesServer.rooms.containsKey(cancelled));
		assertTrue(engine("originOnMatchEnd").isEmpty());
	}

	@Test
	public void endMatchLeavesTheRoomWithoutAMatchEndReport() throws Exception
	{
		Room room = automatchedRoomOfTwo();
		api.endMatch();
		idle();

		assertTrue(GamesServer.rooms.isEmpty());
		assertTrue(engine("originOnMatchEnd").isEmpty());
		api._onLeftRoom(0, room.getRoomId());	// a later drop of the room is a disconnect
		assertEquals(1, engine("originOnMatchEnd").size());
	}

	@Test
	public void aRoomThatConnectsReportsTheOpponents() throws Exception
	{
		Room room = automatchedRoomOfTwo();
		// A connected peer is reported as a state change with value 2 for that participant.
		api.onPeersConnected(room, Arrays.asList("p_bob"));
		api._onRoomConnected(0, room);

		assertArrayEquals(new Object[] {"p_bob", 2}, engine("originPlayerChangedState").get(0).args);
		assertEquals("[originOnRoomConnected[[p_bob], [Bob], [2002]]]", engine("originOnRoomConnected").toString());
		assertTrue(api.hasMatch());
	}

	@Test
	public void messagesGoToEveryParticipantButThePlayerAndArriveFromThem() throws Exception
	{
		Room room = automatchedRoomOfTwo();
		// A third participant with no player shows that participants without a player are still
		// messaged.
		room.addParticipant(new Participant("p_cat", "Cat", null));
		api._onRoomConnected(0, room);

		api.sendMatchData(new byte[] {7}, true, null);
		api.sendMatchData(new byte[] {8}, false, null);
		// Two sends to two opponents give four messages, none addressed to the player's own
		// participant (index 0). Each send goes out to the second participant first and then the
		// third.
		assertEquals(4, GamesServer.sent.size());
		for (RealTimeMessage m : GamesServer.sent)
			assertFalse(m.getRecipientParticipantId().equals(room.getParticipantIds().get(0)));
		assertTrue(GamesServer.sent.get(0).isReliable());
		assertEquals("p_cat", GamesServer.sent.get(1).getRecipientParticipantId());
		assertArrayEquals(new byte[] {8}, GamesServer.sent.get(3).getMessageData());

		// An incoming message reaches the engine as the sender's id and the bytes unchanged.
		api.onRealTimeMessageReceived(new RealTimeMessage("p_bob", room.getParticipantIds().get(0), new byte[] {9}, true));
		assertArrayEquals(new Object[] {"p_bob", new byte[] {9}}, engine("originOnMatchDataReceived").get(0).args);
	}

	@Test
	public void joinInvitationMatchJoinsARoomThatEndMatchLeaves() throws Exception
	{
		signIn();
		// Joining by invitation id creates a room; ending the match leaves it without a match-end
		// report.
		api.joinInvitationMatch("inv1");
		idle();
		assertEquals(1, GamesServer.rooms.size());

		api.endMatch();
		idle();
		assertTrue(GamesServer.rooms.isEmpty());
		assertTrue(engine("originOnMatchEnd").isEmpty());
	}

	@Test
	public void withoutSignInOrMatchNothingIsCreatedOrSent()
	{
		// Without sign-in, automatch creates no room and shows the login toast, and sending with
		// no match sends nothing.
		api.automatch(new String[0], 2, 2, 0);
		api.sendMatchData(new byte[] {1}, true, null);
		idle();

		assertTrue(GamesServer.rooms.isEmpty());
		assertTrue(GamesServer.sent.isEmpty());
		assertEquals("Error: You must be logged in.", ShadowToast.getTextOfLatestToast());
	}
}
