// Stand-in for Google Play Games services' achievements client (not served here): steps and unlocks
// kept by GamesServer for the player, and the achievements screen's intent.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AchievementsClient
{
	public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

	private final Player player;

	AchievementsClient(Player player)
	{
		this.player = player;
	}

	public Task<Intent> getAchievementsIntent()
	{
		return Tasks.forResult(new Intent(ACTION_SHOW_ACHIEVEMENTS));
	}

	public void setSteps(String achievementId, int numSteps)
	{
		// This lowers steps too, which the real setSteps never does.
		GamesServer.steps.put(player.getPlayerId() + "/" + achievementId, numSteps);
	}

	public void unlock(String achievementId)
	{
		GamesServer.unlocked.add(player.getPlayerId() + "/" + achievementId);
	}
}
