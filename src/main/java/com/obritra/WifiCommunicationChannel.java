package com.obritra;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * One TCP connection to another device of a Wi-Fi group. Every packet is a big endian int32
 * length followed by that many bytes; api packets start with the android header.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class WifiCommunicationChannel {

    public static final String TAG = "wifi_channel";

    // marker at the start of an api packet, as WifiGroup tests for it
    public static final int ANDROID_HEADER = 1157563407;
    // a longer packet means the stream is corrupted
    public static final int MAX_PACKET_LENGTH = 1024 * 1024;

    // the other end of the connection
    public String address;
    public InetAddress inetAddress;
    // null once the channel is disconnected
    public DataOutputStream output;
    // true when the group owner accepted this connection, false when it was made to the owner
    public boolean accepted;

    private Socket socket;
    private DataInputStream input;
    private WifiPeer peer;
    // length of the packet being read, or -1 while its length has not arrived
    private int pendingLength;

    /* construction */

    public WifiCommunicationChannel(Socket socket, boolean accepted) {
        this.socket = socket;
        this.accepted = accepted;
        inetAddress = socket.getInetAddress();
        // getInetAddress is null for a socket that is not connected, and address is then null too.
        address = (inetAddress != null) ? inetAddress.getHostAddress() : null;
        peer = null;
        // -1 means the next read starts with a length.
        pendingLength = -1;

        try {
            // Nagle's algorithm is off, so small packets go out at once instead of waiting to be
            // merged.
            socket.setTcpNoDelay(true);
            input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            // output is buffered: written bytes leave only when it is flushed, so every write must
            // end with a flush.
            output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        } catch (IOException e) {
            Log.e(TAG, "error opening streams to: " + address);
            // A channel that fails here starts disconnected: readPacket returns null and output is
            // null.
            disconnect();
        }
    }

    /* open interface */

    /**
     * Ties this channel and the peer to each other.
     */
    public void identify(WifiPeer peer) {
        this.peer = peer;
        // Sets both directions, so getPeer and the peer's channel agree.
        peer.setChannel(this);
    }

    public boolean identified() {
        return peer != null;
    }

    public WifiPeer getPeer() {
        return peer;
    }

    /**
     * Returns one whole packet without its length, or null when none has fully arrived yet.
     * Never blocks: it reads only what the socket already holds.
     */
    public synchronized byte[] readPacket() {
        // disconnect clears input; both methods lock this channel, so a read never sees the stream
        // vanish midway. Null here means disconnected.
        if (input == null) {
            return null;
        }

        try {
            // The length is kept in pendingLength, so a packet whose body arrives in pieces is
            // completed on a later call without rereading the length.
            if (pendingLength < 0) {
                // Fewer than 4 bytes means the length is incomplete, and readInt would block.
                if (input.available() < 4) {
                    return null;
                }

                pendingLength = input.readInt();
                // Zero is allowed and yields an empty array; a negative length or one above
                // 1048576 bytes closes the channel.
                if (pendingLength < 0 || pendingLength > MAX_PACKET_LENGTH) {
                    Log.e(TAG, "corrupted packet length from " + address + ": " + pendingLength);
                    disconnect();
                    return null;
                }
            }

            // available counts the buffered bytes plus those the socket holds, so nothing blocks:
            // a 10-byte packet with 6 bytes in waits for a later call.
            if (input.available() < pendingLength) {
                return null;
            }

            byte[] packet = new byte[pendingLength];
            // Cannot block, since available already covered all pendingLength bytes.
            input.readFully(packet);
            // Reset only once the whole body has been read.
            pendingLength = -1;
            return packet;
        } catch (IOException e) {
            Log.e(TAG, "error reading from: " + address);
            // Any read error ends the channel.
            disconnect();
            return null;
        }
    }

    public void writeAndroidHeader() throws IOException {
        // Must not be called after disconnect, when output is null; the 4 bytes leave only when
        // output is flushed.
        output.writeInt(ANDROID_HEADER);
    }

    public synchronized void disconnect() {
        // The streams are dropped, not closed: closing the socket closes both. pendingLength
        // stays, but readPacket returns before using it.
        input = null;
        output = null;

        try {
            // Repeated calls are allowed; closing a closed socket does nothing.
            socket.close();
        } catch (IOException e) {
            Log.e(TAG, "error closing socket to: " + address);
        }
    }
}
