// Stand-in for Google Play Games services (a game's server, not served here): the clients, each
// bound to the signed-in account's player. See GamesServer.
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * Each client here reads and writes GamesServer's in-memory state, not the Play Games services
 * servers.
 */
public final class Games
{
	private Games()
	{
	}

	public static PlayersClient getPlayersClient(Context context, GoogleSignInAccount account)
	{
		return new PlayersClient(GamesServer.playerOf(account));
	}

	public static AchievementsClient getAchievementsClient(Context context, GoogleSignInAccount account)
	{
		return new AchievementsClient(GamesServer.playerOf(account));
	}

	public static LeaderboardsClient getLeaderboardsClient(Context context, GoogleSignInAccount account)
	{
		return new LeaderboardsClient(GamesServer.playerOf(account));
	}

	public static InvitationsClient getInvitationsClient(Context context, GoogleSignInAccount account)
	{
		return new InvitationsClient();
	}

	public static RealTimeMultiplayerClient getRealTimeMultiplayerClient(Context context, GoogleSignInAccount account)
	{
		return new RealTimeMultiplayerClient(GamesServer.playerOf(account));
	}

	public static SnapshotsClient getSnapshotsClient(Context context, GoogleSignInAccount account)
	{
		return new SnapshotsClient(GamesServer.playerOf(account));
	}
}
