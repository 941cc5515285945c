package com.obritra;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Drives Google sign-in in two stages: first an account, then the Games player for it. "connected"
 * becomes true only once the player has been fetched, so it can lag behind isApiSignedIn().
 */
public class FMGoogleApiAuth
{
    public static final String      TAG = "googleapiauth";

    private PlayersClient           playersClient = null;
    private Player                  currentPlayer = null;
    private String                  currentPlayerId = null;
    /**
     * Set by logIn() and cleared by logOut(), whatever the outcome of the attempt.
     */
    public boolean                  shouldBeLoggedIn = false;    // true whenever we want to be logged in.
    public boolean                  connected = false;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    FMGoogleApiAuth()
    {
    }

    /**
     * Returns "" rather than null while no player has been fetched, so callers never need a null
     * check.
     */
    public String getCurrentPlayerName()
    {
        if (currentPlayer == null)
            return "";

        return currentPlayer.getDisplayName();
    }

    public String getCurrentPlayerId()
    {
        if (currentPlayerId == null)
            return "";

        return currentPlayerId;
    }

    public GoogleSignInAccount getLastSignedInAccount()
    {
        return GoogleSignIn.getLastSignedInAccount(OriginNativeActivity.nativeActivity);
    }

    /**
     * Reports only whether a cached account exists. The player may not have been fetched yet, so
     * this can be true while "connected" is false.
     */
    public boolean isApiSignedIn()
    {
        return (getLastSignedInAccount() != null);
    }

    /**
     * If a cached account exists, this skips the UI and goes straight to fetching the player.
     * Otherwise the result arrives in the activity under REQUEST_SIGN_IN and must be passed to
     * handleSignInResult().
     */
    public void logIn()
    {
        // commence logging in.
        Log.d(FMGoogleApiAuth.TAG, "trying to log in");
        shouldBeLoggedIn = true;

        GoogleSignInAccount account = getLastSignedInAccount();

        if (account != null)
            Log.d(FMGoogleApiAuth.TAG, "already logged in to account");

        if (account != null)
        {
            Log.d(FMGoogleApiAuth.TAG, "automatically logged into last account");
            _onLogInPart1Successful(account);
        }
        else
        {
            // init and log in

            GoogleSignInOptions signInOptions =
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                            .requestScopes(Drive.SCOPE_APPFOLDER)
                            .build();

            GoogleSignInClient signInClient = GoogleSignIn.getClient(OriginNativeActivity.nativeActivity, signInOptions);
            Intent intent = signInClient.getSignInIntent();

            // The activity checks this request code in its result handler before calling
            // handleSignInResult().
            OriginNativeActivity.nativeActivity.startActivityForResult(intent, OriginNativeActivity.REQUEST_SIGN_IN);
        }
    }

    /**
     * Silent sign-in never shows UI itself. On failure it may start a resolution activity with
     * request code REQUEST_SIGN_IN_RESOLUTION, or it reports a failed login.
     */
    public void logInSilently()
    {
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                        .requestScopes(Drive.SCOPE_APPFOLDER)
                        .build();

        GoogleSignInClient signInClient = GoogleSignIn.getClient(OriginNativeActivity.nativeActivity, signInOptions);

        Task<GoogleSignInAccount> task = signInClient.silentSignIn();

        // The task may already be complete when returned. Handling that case here avoids waiting
        // for a listener callback.
        if (task.isSuccessful())
        {
            // may go ahead and contact the API.
            Log.d(FMGoogleApiAuth.TAG, "signInSilently(): success");
            // just sign into API directly
            _onLogInPart1Successful(task.getResult());
        }
        else
        {
            // need to attempt a sign in with the user.
            task.addOnCompleteListener(OriginNativeActivity.nativeActivity, new OnCompleteListener<GoogleSignInAccount>()
            {
                @Override
                public void onComplete(Task<GoogleSignInAccount> task)
                {
                    if (task.isSuccessful())
                    {
                        Log.d(FMGoogleApiAuth.TAG, "signInSilently(): success");

                        // just sign into API directly

                        _onLogInPart1Successful(task.getResult());
                    }
                    else
                    {
                        Log.d(FMGoogleApiAuth.TAG, "signInSilently(): failure");

                        // lost signed on access for api, but might be able to do a resolve
                        // intent.
                        try
                        {
                            // may throw exception if no resolve exists.
                            ResolvableApiException resolve = (ResolvableApiException)task.getException();
                            resolve.startResolutionForResult(OriginNativeActivity.nativeActivity, OriginNativeActivity.REQUEST_SIGN_IN_RESOLUTION);

                            Log.d(FMGoogleApiAuth.TAG, "signInSilently(): failure, but doing resolution intent");
                        }
                        catch(Exception e)
                        {
                            Log.d(FMGoogleApiAuth.TAG, "signInSilently(): failure, with no resolution");

                            _onLogInFailed();
                        }
                    }
                }

            });
        }
    }

    /**
     * The disconnect and the sign-out are checked separately, since either state can exist without
     * the other.
     */
    public void logOut()
    {
        Log.d(FMGoogleApiAuth.TAG, "trying to log out");
        shouldBeLoggedIn = false;

        if (!connected && !isApiSignedIn())
        {
            Log.w(FMGoogleApiAuth.TAG, "trying to log out, but not logged in");
            return;
        }

        // endMatch() runs before _onDisconnected(), so the match is ended while the player state
        // is still set.
        if (connected)
        {
            // disconnect from google api
            OriginNativeActivity.nativeActivity.googleApi.endMatch();
            _onDisconnected();
        }

        if (isApiSignedIn())
        {
            // sign out from the google API.
            GoogleSignInOptions signInOptions =
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).
                            requestScopes(Drive.SCOPE_APPFOLDER).
                            build();

            GoogleSignInClient signInClient = GoogleSignIn.getClient(OriginNativeActivity.nativeActivity, signInOptions);
            Task<Void> signOutTask = signInClient.signOut();

            signOutTask.addOnCompleteListener(OriginNativeActivity.nativeActivity, new OnCompleteListener<Void>()
            {
                @Override
                public void onComplete(Task<Void> task)
                {
                    Log.d(FMGoogleApiAuth.TAG, "logged out: " + (task.isSuccessful() ? "success":"failed"));
                    // Native code is told about the logout only after the sign-out task finishes,
                    // whether it succeeded or failed.
                    OriginJNIFunctions.originLogOutPlayer();
                }
            });
        }
    }

    /**
     * Takes the result Intent from REQUEST_SIGN_IN (or REQUEST_SIGN_IN_RESOLUTION). Any
     * ApiException, such as the user cancelling, ends in _onLogInFailed().
     */
    public void handleSignInResult(Intent data)
    {
        // finish the log in process.

        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

        try
        {
            GoogleSignInAccount account = task.getResult(ApiException.class);
            Log.d(FMGoogleApiAuth.TAG, "signed in from intent, proceed with successful sign on");
            _onLogInPart1Successful(account);
        }
        catch (ApiException e)
        {
            Log.w(FMGoogleApiAuth.TAG, "sign in from intent failed. code = " + e.getStatusCode() + ", '" + e.getMessage() + "'");

            _onLogInFailed();
        }
    }


    // 1st stage of log in. Player may not be ready yet though.
    private void _onLogInPart1Successful(GoogleSignInAccount account)
    {
        Log.d(FMGoogleApiAuth.TAG, "logged in part1, now get the player data");

        // get the API local user
        playersClient = Games.getPlayersClient(OriginNativeActivity.nativeActivity, account);

        Task<Player> getTask = playersClient.getCurrentPlayer();

        if (getTask.isComplete())
        {
            _onLogInPart2Result(getTask);
        }
        else
        {
            // No activity is passed here, so this callback still runs after the activity has gone
            // away.
            getTask.addOnCompleteListener(new OnCompleteListener<Player>()
            {
                @Override
                public void onComplete(Task<Player> task)
                {
                    _onLogInPart2Result(task);
                }
            });
        }
    }

    /**
     * A null player or a failed task is treated as unusable credentials. State is cleared first,
     * then logOut() signs out of the cached account so the next logIn() prompts again.
     */
    private void _onLogInPart2Result(Task<Player> task)
    {
        if (task.isSuccessful())
        {
            Player player = task.getResult();

            if (player != null)
            {
                Log.d(FMGoogleApiAuth.TAG, "successfully got player");
                _onLogInSuccessful(task.getResult());
            }
            else
            {
                // there are no API credentials, or the client could not
                // be verified. silently abort and log out.
                _onLogInFailed();
                // logOut() also clears shouldBeLoggedIn, so a failed player fetch cancels the
                // request to stay logged in.
                logOut();
            }
        }
        else
        {
            Log.d(FMGoogleApiAuth.TAG, task.getException().toString());
            // there are no API credentials, or the client could not
            // be verified. silently abort and log out
            _onLogInFailed();
            logOut();
        }
    }

    private void _onLogInSuccessful(Player player)
    {
        // confirms that the player has been fetched and the local user is authenticated.

        if (player == null)
            return;

        Log.d(FMGoogleApiAuth.TAG, "successfully logged in, connected to google api");

        // "connected" is set before the native callback, so native code that queries this object
        // during the callback already sees the logged-in state.
        connected = true;

        currentPlayer = player;
        currentPlayerId = currentPlayer.getPlayerId();
        Games.getInvitationsClient(OriginNativeActivity.nativeActivity, getLastSignedInAccount()).registerInvitationCallback(OriginNativeActivity.nativeActivity.googleApi);

        OriginJNIFunctions.originOnPlayerAuthenticated();

        Log.d(FMGoogleApiAuth.TAG, "local player: " + currentPlayerId + ", " + currentPlayer.getDisplayName());
    }

    private void _onLogInFailed()
    {
        Log.d(FMGoogleApiAuth.TAG, "log in failed");
        _onDisconnected();
    }

    /**
     * Resets every piece of player state, so the getters return "" afterwards.
     */
    private void _onDisconnected()
    {
        connected = false;
        currentPlayer = null;
        currentPlayerId = null;
        playersClient = null;

        // make sure api timers and things get cancelled.
        OriginNativeActivity.nativeActivity.googleApi.onDisconnected();
    }
}
