package com.obritra;

/**
 * Told by a WifiGroup about the game data that arrives from its peers, over TCP or UDP.
 */
public interface WifiGroupListener {

    void onDataReceivedFromPeer(WifiPeer fromPeer, byte[] data);
}
