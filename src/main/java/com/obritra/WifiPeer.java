/*
 * Holds one peer's identity, role flags, status and optional communication channel. A non-null
 * channel is what counts as connected. The mark-for-disconnect flag supports a sweep in which a
 * caller marks every peer, unmarks those still present and disconnects the rest.
 */
package com.obritra;

import android.annotation.TargetApi;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Build;
import android.util.Log;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class WifiPeer {

    public static final String TAG = "wifi_peer";

    // properties
    public String id;
    public String name;
    public boolean isGroupCreator;
    public boolean isGroupOwner;

    /**
     * Numeric state used only to pick a log label in getStatusString.
     */
    private int status;
    /**
     * Non-null means connected; set at most once until disconnect() clears it.
     */
    private WifiCommunicationChannel channel;
    // the address given at construction, used until a channel is set
    private String address;
    /**
     * Stored and returned only; nothing here updates it on its own.
     */
    private int numConnectedPeers;
    private boolean markedForDisconnect;

    /* construction */

    public WifiPeer(String id, String name, String address) {
        this.id = id;
        this.name = name;
        status = 0;
        isGroupCreator = false;
        isGroupOwner = false;
        channel = null;
        this.address = address;
        numConnectedPeers = 0;
        markedForDisconnect = false;
    }

    /**
     * Fields not assigned here keep Java defaults: status 0, both role flags false, address null,
     * count 0, not marked. getAddress therefore returns null until a channel is set.
     */
    public WifiPeer(WifiP2pDevice device) {
        id = device.deviceAddress;
        name = device.deviceName;
        channel = null;
    }
    
    /* open interface */

    public boolean isConnected() {
        return channel != null;
    }

    public void cancelMarkedDisconnect() {
        markedForDisconnect = false;
    }

    public void markForDisconnect() {
        markedForDisconnect = true;
    }

    public boolean isMarkedForDisconnect() {
        return markedForDisconnect;
    }

    public void setStatus(int status) {
        this.status = status;
        Log.d(TAG, "set peer status: " + id + " " + getStatusString());
    }

    /**
     * Calling it again or with no channel does nothing, because the channel is nulled after the
     * first disconnect.
     */
    public void disconnect() {
        if (channel != null) {
            channel.disconnect();
            channel = null;
        }
    }

    /**
     * The first channel wins; a later call only logs, so disconnect() must run before a new
     * channel can be set.
     */
    public void setChannel(WifiCommunicationChannel channel) {
        if (this.channel != null) {
            Log.e(TAG, "error, trying to set peer channel, but already has one");
            return;
        }

        this.channel = channel;
    }

    public WifiCommunicationChannel getChannel() {
        return this.channel;
    }

    /**
     * The channel's address takes precedence over the one given at construction.
     */
    public String getAddress() {
        if (channel != null) {
            return channel.address;
        }

        return address;
    }

    public int getNumConnectedPeers() {
        return numConnectedPeers;
    }

    public void setNumConnectedPeers(int count) {
        numConnectedPeers = count;
    }

    /* private helpers */

    private String getStatusString() {
        if (status == 0) {
            return "unavailable";
        }

        if (status == 1) {
            return "available";
        }

        if (status == 2) {
            return "connecting";
        }

        if (status == 3) {
            return "connected";
        }

        if (status == 4) {
            return "disconnected";
        }

        return "unknown";
    }
}
