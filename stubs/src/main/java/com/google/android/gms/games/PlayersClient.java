// Stand-in for Google Play Games services' players client (not served here): the current player.
package com.google.android.gms.games;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient
{
	private final Player player;

	PlayersClient(Player player)
	{
		this.player = player;
	}

	public Task<Player> getCurrentPlayer()
	{
		if (player == null)
			return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
		return Tasks.forResult(player);
	}
}
