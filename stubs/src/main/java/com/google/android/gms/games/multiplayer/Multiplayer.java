// Stand-in for Google Play Games services' multiplayer constants (not served here): the extra under
// which the invitation inbox answers with the invitation the player accepted.
package com.google.android.gms.games.multiplayer;

public interface Multiplayer
{
	String EXTRA_INVITATION = "invitation";
}
