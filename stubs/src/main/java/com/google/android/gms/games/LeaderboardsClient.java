// Stand-in for Google Play Games services' leaderboards client (not served here): each player's
// best score kept by GamesServer, and the leaderboard screens' intents.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class LeaderboardsClient
{
	public static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";
	public static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";

	private final Player player;

	LeaderboardsClient(Player player)
	{
		this.player = player;
	}

	public Task<Intent> getAllLeaderboardsIntent()
	{
		return Tasks.forResult(new Intent(ACTION_SHOW_LEADERBOARDS));
	}

	public Task<Intent> getLeaderboardIntent(String leaderboardId)
	{
		return Tasks.forResult(new Intent(ACTION_SHOW_LEADERBOARDS).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId));
	}

	public void submitScore(String leaderboardId, long score)
	{
		String key = player.getPlayerId() + "/" + leaderboardId;
		Long best = GamesServer.scores.get(key);
		// The higher score always wins here, but real leaderboards may rank lower scores first.
		if (best == null || score > best)
			GamesServer.scores.put(key, score);
	}
}
