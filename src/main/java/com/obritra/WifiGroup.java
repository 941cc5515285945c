package com.obritra;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs matchmaking for one group. The owner accepts TCP connections on GAME_PORT and clients
 * connect to it. Reliable data is sent length-prefixed over those channels, and unreliable data
 * goes as datagrams on GAME_PORT_UDP. One thread connects and reads, and another receives
 * datagrams.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class WifiGroup implements Runnable {
    // communication socket port
    public static final int GAME_PORT = 9622;
    // port for UDP traffic
    public static final int GAME_PORT_UDP = 9623;

    // api packet types
    public static final int PACKET_OWNER_TO_CLIENT_HANDSHAKE = 22000;
    public static final int PACKET_SERVER_CONNECT_WITH_PEER = 22001;
    public static final int PACKET_CLIENT_CONNECT_WITH_PEER = 22002;
    public static final int PACKET_CLIENT_TO_CLIENT_HANDSHAKE = 22003;
    public static final int PACKET_CLIENT_TO_OWNER_HANDSHAKE = 22004;

    public static final String TAG = "wifi_group";

    public String groupId;
    public String groupType;
    public String groupName;

    // we should not try to connect to anybody else until the group owner is decided
    public String ownerAddress;
    // whether this device is the owner of this group or not
    public boolean thisDeviceIsOwner;

    // the peers we expect to be present in this group
    public LinkedList<String> expectedPeers = new LinkedList<String>();

    // maps peer ids to information about peers; read by the udp thread while the others change it
    private ConcurrentHashMap<String, WifiPeer> peers = new ConcurrentHashMap<String, WifiPeer>();
    private String groupCreatorId = null;
    private String groupCreatorName = null;

    private WifiGroupListener listener;

    /**
     * Volatile because disconnectAll clears it from another thread while the network loop polls
     * it.
     */
    private volatile boolean connecting;

    private boolean matchmaking;

    public boolean isMatchmaking()
    {
        return this.matchmaking;
    }

    public void finishMatchmaking()
    {
        matchmaking = false;
    }

    private ServerSocket serverSocket;
    private HashSet<String> pendingConnectionsWithServerSockets;

    public int getNumExpectedPeers()
    {
        return this.expectedPeers.size();
    }

    // this should be the number of clients that we should connect to soon.
    // only the group owner should have a valid, positive value for this variable
    private int numPendingConnectionsWithClients;

    // this should contain the channels that we already have opened
    // (in the group owner: incoming connections from clients)
    // (in all other devices: a connection to the group owner)
    // the network thread adds to it while sendData goes through it and may remove a channel, so
    // each pass goes through a snapshot
    private CopyOnWriteArrayList<WifiCommunicationChannel> openChannels;

    // this should only be used if we are not the group owner. it should represent the channel
    // we have opened to the group owner
    private WifiCommunicationChannel ownerChannel;

    private Thread networkThread;
    private boolean networkThreadRunning;

    /**
     * These two lists run in parallel, one sender per packet at the same index, and are guarded by
     * the lock on pendingUnreliablePackets.
     */
    private ArrayList<byte[]> pendingUnreliablePackets;
    private ArrayList<String> pendingUnreliablePacketSenders;

    private Thread udpThread;
    private DatagramSocket udpSocket;
    private boolean udpThreadRunning;
    private boolean udpThreadDone;

    WifiGroup(WifiGroupListener listener)
    {

        // The id is the creation time in milliseconds, so two groups created in the same
        // millisecond share an id.
        groupId = "" + System.currentTimeMillis();
        groupType = "";
        groupName = "";

        ownerAddress = null;
        thisDeviceIsOwner = false;

        this.listener = listener;

        matchmaking = false;
        connecting = false;

        serverSocket = null;

        pendingConnectionsWithServerSockets = new HashSet<String>();
        numPendingConnectionsWithClients = 0;
        openChannels = new CopyOnWriteArrayList<WifiCommunicationChannel>();
        ownerChannel = null;

        networkThread = new Thread(this);
        networkThreadRunning = false;

        // this contains recently received packets that have not been forwarded to the listener
        pendingUnreliablePackets = new ArrayList<byte[]>();
        pendingUnreliablePacketSenders = new ArrayList<String>();
        // this contains the thread that looks for unreliable packet traffic
        udpThreadDone = false;
        udpThreadRunning = false;
        udpThread = new Thread(new Runnable() {
            @Override
            public void run() {
                udpThreadRunning = true;

                // create the datagram that will be received
                byte[] buf = new byte[1024*128];

                // receive data until this Runnable is told to stop running
                while(!udpThreadDone && udpSocket!=null) {
                    // A new packet is built on each pass because receive() shrinks the packet's
                    // length to the size of the last datagram. Reusing it would cut later
                    // datagrams short.
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    try {
                        udpSocket.receive(p);

                        String address = p.getAddress().getHostAddress();
                        // Datagrams are matched to peers only by source IP, so a datagram from an
                        // address no known peer has is dropped.
                        String senderId = getPeerIdFromAddress(address);
                        if(senderId==null) {
                            Log.e(TAG, "got unreliable packet from unknown source");
                        } else {
                            // copy the packet, as the receive buffer is reused
                            byte[] pendingPacket = Arrays.copyOf(p.getData(), p.getLength());
                            // Both lists are changed under the same lock so that index i in each
                            // describes the same datagram.
                            synchronized (pendingUnreliablePackets) {
                                pendingUnreliablePackets.add(pendingPacket);
                                pendingUnreliablePacketSenders.add(senderId);
                            }
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "error receiving udp packet; may be ok - possibly closed the connection");
                    }
                }

                udpThreadRunning = false;
            }
        });

        try {
            // If the fixed port cannot be bound, udpSocket stays null. The udp thread then exits
            // at once, and sendData sends everything reliably.
            udpSocket = new DatagramSocket(GAME_PORT_UDP);
        } catch (SocketException e) {
            Log.e(TAG, "error creating udp socket; disabling unreliable transmission");
            udpSocket = null;
        }
    }

    public boolean hasPeer(String peerId)
    {
        return peers.containsKey(peerId);
    }

    public WifiPeer getPeer(String peerId) {
        return peers.get(peerId);
    }

    /**
     * Linear scan that returns the first peer with this address, or null. Peers without an address
     * are skipped.
     */
    public String getPeerIdFromAddress(String address) {
        for(Map.Entry<String, WifiPeer> entry : peers.entrySet()) {
            WifiPeer peer = entry.getValue();
            String peerAddress = peer.getAddress();
            if(peerAddress!=null && address.equals(peerAddress)) {
                return peer.id;
            }
        }

        return null;
    }

    public String getCreatorId() {
        return groupCreatorId;
    }

    public String getCreatorName() {
        return groupCreatorName;
    }

    /**
     * Order matters. Clearing connecting first lets the network loop end, and joining it means it
     * no longer reads or writes the channels closed below. The join can block for up to one accept
     * timeout (5 s) or connect timeout (2 s), because the flag is only checked between steps.
     * Closing the udp socket makes the blocked receive throw, so the udp thread can see
     * udpThreadDone and exit before it is joined.
     */
    public void disconnectAll()
    {
        connecting = false;
        // wait for the network thread to exit, as this method will disconnect
        // all channels this group has opened

        try {
            Log.d(TAG, "waiting for bgthread join...");
            if (networkThreadRunning)
                networkThread.join();

            Log.d(TAG, "done!");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        udpThreadDone = true;
        if(udpSocket!=null) {
            udpSocket.close();
            udpSocket = null;
        }

        try {
            Log.d(TAG, "waiting for udpthread join...");
            if(udpThreadRunning)
                udpThread.join();
            Log.d(TAG, "done!");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        for(WifiCommunicationChannel channel : openChannels)
            channel.disconnect();
        openChannels.clear();

        // erase all peers in this group
        peers.clear();

        try {
            if(serverSocket!=null)
                serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null peer is ignored. The channel is taken out of openChannels before the peer is
     * disconnected and removed from the map.
     */
    public void disconnectPeer(WifiPeer peer)
    {
        if(peer==null) {
            return;
        }

        if(peer.getChannel() != null) {
            openChannels.remove(peer.getChannel());
        }

        peer.disconnect();
        peers.remove(peer.id);
    }

    public void setGroupCreator(String peerId, String peerName)
    {
        // The new creator replaces the old one even after this error is logged.
        if(groupCreatorId!=null)
            Log.e(TAG, "error, trying to set the group creator but there is already one");

        groupCreatorId = peerId;
        groupCreatorName = peerName;
    }

    /**
     * Returns null if the id is already present, so callers must not assume a new peer. New peers
     * start with an empty address.
     */
    public WifiPeer addPeer(String peerId, String peerName)
    {
        if(hasPeer(peerId)) {
            return null;
        }

        WifiPeer peer = new WifiPeer(peerId, peerName, "");
        peers.put(peerId, peer);
        return peer;
    }

    public boolean wasCreatedBy(String peerId)
    {
        if(groupCreatorId==null)
            return false;

        return groupCreatorId.equals(peerId);
    }

    /**
     * Zero-length data is dropped. A null destinationMacs sends to every identified channel,
     * otherwise only to channels whose peer id is in the array. Unidentified channels are always
     * skipped.
     */
    public void sendData(byte[] data, boolean reliable, String[] destinationMacs)
    {
        // cannot send zero-sized data with the current implementation
        if(data.length<=0)
            return;

        // without a udp socket, everything goes over the reliable channels
        if(udpSocket==null) {
            // Without a udp socket, the reliable flag is forced on.
            reliable = true;
        }

        if(reliable) {
            for (WifiCommunicationChannel channel : openChannels) {
                if(!channel.identified()) {
                    Log.e(TAG, "trying to send data to all, but there are unidentified channels");
                    continue;
                }

                if(destinationMacs!=null) {
                    boolean foundPeer = false;
                    for(int i=0;  i<destinationMacs.length; ++i) {
                        if(channel.getPeer().id.equals(destinationMacs[i])) {
                            foundPeer = true;
                            break;
                        }
                    }

                    if(foundPeer==false) {
                        // ignore this channel if the destinations were specified and its peer is not one of them
                        continue;
                    }
                }

                try {
                    // length-prefixed packet
                    synchronized (channel) {
                        if (channel.output != null) {
                            channel.output.writeInt(data.length);
                            channel.output.write(data);
                            channel.output.flush();
                        }
                    }
                } catch (IOException e) {
                    Log.e(TAG, "error sending data to channel");

                    // The list is a copy-on-write list, so removing this channel does not disturb
                    // the current loop, which works on a snapshot.
                    disconnectPeer(channel.getPeer());
                }
            }
        } else {
            // unreliable transmission
            for (WifiCommunicationChannel channel : openChannels) {
                if(!channel.identified()) {
                    Log.e(TAG, "trying to send unreliable data to all, but there are unidentified channels");
                    continue;
                }

                if(destinationMacs!=null) {
                    boolean foundPeer = false;
                    for(int i=0;  i<destinationMacs.length; ++i) {
                        if(channel.getPeer().id.equals(destinationMacs[i])) {
                            foundPeer = true;
                            break;
                        }
                    }

                    if(foundPeer==false) {
                        // ignore this channel if the destinations were specified and its peer is not one of them
                        continue;
                    }
                }

                // The whole payload goes out as one datagram. The receiving thread keeps at most
                // 128 KiB of each datagram.
                DatagramPacket p = new DatagramPacket(data, data.length, channel.inetAddress, GAME_PORT_UDP);

                try {
                    udpSocket.send(p);
                } catch (IOException e) {
                    Log.e(TAG, "error sending unreliable packet; socket may have been closed");
                }
            }
        }
    }

    public void markAllPeersForDisconnect()
    {
        for(Map.Entry<String, WifiPeer> entry : peers.entrySet()) {
            WifiPeer peer = entry.getValue();
            peer.markForDisconnect();
        }
    }

    /**
     * Peers are marked first and then swept. Any peer not unmarked in between is removed and
     * reported to the game as having quit.
     */
    public void disconnectMarkedPeers()
    {
        // iterate over a copy, as disconnecting a peer removes it from the map
        for(WifiPeer peer : new ArrayList<WifiPeer>(peers.values())) {
            if(peer.isMarkedForDisconnect()) {
                Log.d(TAG, "removing stale peer");
                disconnectPeer(peer);

                // notify rest of game that this peer has quit
                OriginJNIFunctions.originLocalPlayerChangedState(peer.id, peer.name, 4 /* 4 means matchmaker playerQuit */);
            }
        }
    }

    public void setOwnerInfo(String ownerAddress, boolean thisDeviceIsOwner)
    {
        this.ownerAddress = ownerAddress;
        this.thisDeviceIsOwner = thisDeviceIsOwner;

        // The threads are started only on the first call made while nothing is running. Later
        // calls only update the owner fields.
        if(connecting || networkThreadRunning)
            return;

        // start connecting as soon as we know whether or not we are the owner

        Log.d(TAG, "connected to group. owner: " + this.ownerAddress + ", isOwner: " + this.thisDeviceIsOwner);
        connecting = true;
        matchmaking = true;
        networkThread.start();
        udpThread.start();
    }

    @Override
    public void run() {
        networkThreadRunning = true;

        // keep retrying to connect until we are told to stop connecting
        int numClientConnectionTries = 0;
        int numServerConnectionTries = 0;
        int numGroupOwnerConnectionTries = 0;

        while(connecting) {
            if(matchmaking) {
                // first get the initial channel open
                if (openChannels.size() == 0) {
                    if (thisDeviceIsOwner) {
                        // the group owner waits for the first client to connect
                        if (expectedPeers.size() > 0) {
                            WifiCommunicationChannel channel = getChannelConnectionWithClient();
                            if (channel != null) {
                                openChannels.add(channel);
                                numClientConnectionTries = 0;
                                continue;
                            }
                            Log.e(TAG, "error getting client communication channel");
                        }
                        // An owner with no expected peers keeps looping here without accepting.
                        continue;
                    }

                    // clients connect to the group owner
                    if (ownerAddress != null) {
                        ownerChannel = getChannelConnectionWithServerSocket(ownerAddress);

                        if (ownerChannel != null) {
                            openChannels.add(ownerChannel);
                            numGroupOwnerConnectionTries = 0;
                        } else {
                            Log.e(TAG, "error trying to connect group owner");
                            ++numGroupOwnerConnectionTries;

                            // Gives up after 31 consecutive failures. Each try can take up to the
                            // 2 s connect timeout plus the 100 ms sleep. The counter is reset on
                            // success.
                            if(numGroupOwnerConnectionTries>30) {
                                // give up and let the game know
                                Log.e(TAG, "failed connecting to client " + numGroupOwnerConnectionTries+" times; ending match");
                                OriginJNIFunctions.originOnMatchEnd(1);
                                break;
                            }
                        }
                    }

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }

                // the group owner still waits for every expected peer that has no channel yet
                if (thisDeviceIsOwner) {
                    // Owner only: pending = expected minus open. With 3 expected peers and 1 open
                    // channel, 2 more accepts are still waited for. This overwrites any increment
                    // made by PACKET_SERVER_CONNECT_WITH_PEER on the owner, so that increment only
                    // lasts on clients.
                    numPendingConnectionsWithClients = expectedPeers.size();
                    numPendingConnectionsWithClients -= openChannels.size();
                }

                // accept connections from the clients we are waiting for
                if (numPendingConnectionsWithClients > 0) {
                    WifiCommunicationChannel channel = getChannelConnectionWithClient();
                    if (channel != null) {
                        openChannels.add(channel);
                        --numPendingConnectionsWithClients;
                        numClientConnectionTries = 0;
                    } else {
                        Log.e(TAG, "error getting client communication channel");
                        ++numClientConnectionTries;

                        // Same limit as the owner connection: 31 consecutive failed accepts end
                        // the match. A success resets the count.
                        if (numClientConnectionTries > 30) {
                            Log.e(TAG, "failed connecting to client " + numClientConnectionTries+" times; ending match");
                            OriginJNIFunctions.originOnMatchEnd(1);
                            break;
                        }
                    }
                }

                // connect to every server socket we were told about
                if (pendingConnectionsWithServerSockets.size() > 0) {
                    // Targets that connect are removed. Targets that fail stay in the set and are
                    // tried again on the next tick.
                    Iterator<String> itr = pendingConnectionsWithServerSockets.iterator();
                    while (itr.hasNext()) {
                        String targetIP = itr.next();
                        Log.d(TAG, "pending connection, connect to: " + targetIP);
                        WifiCommunicationChannel channel = getChannelConnectionWithServerSocket(targetIP);
                        if (channel != null) {
                            openChannels.add(channel);
                            itr.remove();
                        } else {
                            Log.e(TAG, "error getting communication channel with server socket: " + targetIP);
                            ++numServerConnectionTries;

                            if(numServerConnectionTries>30) {
                                Log.e(TAG, "failed connecting to server socket " + numServerConnectionTries+" times; ending match");
                                OriginJNIFunctions.originOnMatchEnd(1);
                            }
                        }
                    }
                }

                // hand shake every tick; clients only send to the group owner
                if (thisDeviceIsOwner) {
                    sendHandShakeToClients();
                } else {
                    sendHandShakeToGroupOwner();
                }
            }


            // if we have open channels, read from them in exclusive mode
            if (openChannels.size() > 0) {
                for (WifiCommunicationChannel channel : openChannels) {
                    byte[] buf = null;
                    synchronized (channel) {
                        // readPacket runs under the channel lock so it never overlaps a write from
                        // sendData or a handshake. A null result means no packet was read.
                        buf = channel.readPacket();
                    }

                    if( buf != null ) {
                        // we got a packet, let the listener know
                        try {
                            ByteArrayInputStream byteInput = new ByteArrayInputStream(buf);
                            DataInputStream dataInput = new DataInputStream(byteInput);

                            // api packets start with a fixed marker
                            boolean isApiPacket = false;

                            // Only packets of at least 4 bytes whose first int equals the marker
                            // are handled as api packets. Any other packet goes to the listener
                            // whole, including its first 4 bytes.
                            if (buf.length >= 4) {
                                int marker = dataInput.readInt();
                                if (marker == WifiCommunicationChannel.ANDROID_HEADER) {
                                    isApiPacket = true;
                                }
                            }

                            if (isApiPacket) {
                                // api-specific packet
                                handleApiPacket(channel, dataInput);
                            } else {
                                WifiPeer peer = channel.getPeer();
                                if (peer == null) {
                                    Log.e(TAG, "got packet, but channel is not associated with a peer yet");
                                } else {
                                    listener.onDataReceivedFromPeer(peer, buf);
                                }
                            }

                            byteInput.close();
                            dataInput.close();
                        } catch (IOException e) {
                            Log.e(TAG, "error parsing packet");
                        }
                    }
                }
            }

            // Unreliable packets are handed to the listener on this thread, so listener callbacks
            // do not come from the udp thread. getPeer can return null here if the peer was
            // removed after its datagram arrived.
            synchronized (pendingUnreliablePackets) {
                if(pendingUnreliablePackets.size()>0) {
                    for(int i=0; i<pendingUnreliablePackets.size(); ++i) {
                        WifiPeer peer = getPeer(pendingUnreliablePacketSenders.get(i));
                        listener.onDataReceivedFromPeer(peer, pendingUnreliablePackets.get(i));
                    }

                    pendingUnreliablePackets.clear();
                    pendingUnreliablePacketSenders.clear();
                }
            }


            try {
                // The loop runs one pass about every 25 ms plus the time spent connecting and
                // reading.
                Thread.sleep(25);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        networkThreadRunning = false;
    }

    private WifiCommunicationChannel getChannelConnectionWithClient()
    {
        Log.d(TAG, "getting a connection with client...");
        // creates a server socket on first use and accepts a connection
        Socket socket;

        // The server socket is created on first use and then reused, so later calls only accept.
        // Any failure returns null and the caller retries.
        if (serverSocket == null) {
            try {
                serverSocket = new ServerSocket(GAME_PORT);
            } catch (IOException e1) {
                Log.e(TAG, "error creating server socket");
                return null;
            }
            try {
                // This bounds every accept() below, which keeps the network loop from blocking
                // forever waiting for a client.
                serverSocket.setSoTimeout(5000);
                // five seconds to accept connections
            } catch (SocketException e) {
                Log.e(TAG, "error setting server socket timeout");
                return null;
            }
        }

        try {
            Log.d(TAG, "getting socket to client");
            socket = serverSocket.accept();

            Log.d(TAG, "got socket to client");
        } catch (IOException e) {
            Log.e(TAG, "server socket timed out waiting for a connection");
            return null;
        }

        return new WifiCommunicationChannel(socket, true);
    }

    private WifiCommunicationChannel getChannelConnectionWithServerSocket(String targetIP)
    {
        Socket socket = null;

        try {
            Log.d(TAG, "getting socket to: " + targetIP + ", tries left: 0");
            socket = new Socket();
            // Binding to null picks any free local port.
            socket.bind(null);
            // The connect waits at most 2 s. On failure, the half-open socket is closed and null
            // is returned.
            socket.connect((new InetSocketAddress(targetIP, GAME_PORT)), 2000);
            Log.d(TAG, "got connection to: " + targetIP);
        } catch (IOException e) {
            Log.e(TAG, "error getting socket to: " + targetIP);

            // close socket if it's open
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e2) {
                    Log.e(TAG, "error closing socket after failing to connect to: " + targetIP);
                    return null;
                }
            }

            return null;
        }

        return new WifiCommunicationChannel(socket, false);
    }

    private void handleApiPacket(WifiCommunicationChannel channel, DataInputStream dataInput)
    {
        // If the type cannot be read it stays 0, which matches no known type and falls through to
        // the unknown branch.
        int packetType = 0;

        try {
            packetType = dataInput.readInt();
        } catch (IOException e) {
            Log.e(TAG, "error reading api packet: packet type");
        }

        if(packetType==PACKET_OWNER_TO_CLIENT_HANDSHAKE) {
            try {
                // strings are sent as a big endian int32 length followed by the bytes
                byte[] peerIdBuf = readLengthPrefixedBytes(dataInput);
                String peerId = new String(peerIdBuf);

                byte[] peerNameBuf = readLengthPrefixedBytes(dataInput);
                String peerName = new String(peerNameBuf);

                WifiPeer peer = getPeer(peerId);
                // A new peer is added and tied to this channel only the first time its id is seen.
                // Later handshakes reuse the stored peer and leave the channel as it is.
                if (peer == null) {
                    peer = addPeer(peerId, peerName);
                    channel.identify(peer);
                }

                int clientNumOpenChannels = dataInput.readInt();

                // The owner always reports 0 open channels in its handshake, so on a client this
                // fires when it holds exactly one channel, the one to the owner (1 == 0 + 1). A
                // client that has already opened channels to other peers does not report the join
                // from this packet.
                if(openChannels.size() == clientNumOpenChannels + 1 /* add 1 for ourself ie the group owner */)
                {
                    OriginJNIFunctions.originLocalPlayerChangedState(
                            peer.id, peer.name, 3 /* 3 means matchmaker playerJoin */);
                }
            } catch (IOException e2) {
                Log.e(TAG, "error reading api packet: PACKET_HANDSHAKE");
            }
        } else if(packetType==PACKET_CLIENT_TO_OWNER_HANDSHAKE) {
            try {
                int numEntriesPeerIdBuf = dataInput.readInt();
                // Lengths are limited to 0..1024. An out-of-range value ends the match and reports
                // a matchmaking error instead of allocating the buffer.
                if(numEntriesPeerIdBuf<0 || numEntriesPeerIdBuf>1024) {
                    Log.e(TAG, "error peerId buf size too big: " + numEntriesPeerIdBuf);
                    OriginJNIFunctions.originOnMatchEnd(1);
                    OriginJNIFunctions.originOnMatchMakingError("Error: packet corrupted");
                    return;
                }

                // strings are sent as a big endian int32 length followed by the bytes
                byte[] peerIdBuf = new byte[numEntriesPeerIdBuf];
                dataInput.read(peerIdBuf, 0, peerIdBuf.length);
                String peerId = new String(peerIdBuf);

                int numEntriesPeerNameBuf = dataInput.readInt();
                if(numEntriesPeerNameBuf<0 || numEntriesPeerNameBuf>1024) {
                    Log.e(TAG, "error peerNameBuf buf size too big: " + numEntriesPeerNameBuf);
                    OriginJNIFunctions.originOnMatchEnd(1);
                    OriginJNIFunctions.originOnMatchMakingError("Error: packet corrupted");
                    return;
                }

                byte[] peerNameBuf = new byte[numEntriesPeerNameBuf];
                dataInput.read(peerNameBuf, 0, peerNameBuf.length);
                String peerName = new String(peerNameBuf);

                WifiPeer peer = getPeer(peerId);
                if (peer == null) {
                    peer = addPeer(peerId, peerName);
                    channel.identify(peer);
                }

                // determine if we already told matchmaking about this client
                boolean peerSentInfoAlready = (peer.getNumConnectedPeers() == expectedPeers.size());

                int clientNumOpenChannels = dataInput.readInt();
                // store how many connections the client has open
                peer.setNumConnectedPeers(clientNumOpenChannels);

                // notify the game once the client has communication channels with every other peer
                if(clientNumOpenChannels == expectedPeers.size()
                        && peerSentInfoAlready == false)
                {
                    OriginJNIFunctions.originLocalPlayerChangedState(
                            peer.id, peer.name, 3 /* 3 means matchmaker playerJoin */);
                }
            } catch (IOException e2) {
                Log.e(TAG, "error reading api packet: PACKET_HANDSHAKE");
            }
        } else if(packetType==PACKET_SERVER_CONNECT_WITH_PEER) {
            // another client will connect to us
            ++numPendingConnectionsWithClients;
        } else if(packetType==PACKET_CLIENT_CONNECT_WITH_PEER) {
            // add a pending server socket to connect to
            try {
                byte[] ownerAddressBuf = readLengthPrefixedBytes(dataInput);
                String ownerMacAddress = new String(ownerAddressBuf);
                // A HashSet, so the same address announced twice is connected to only once.
                pendingConnectionsWithServerSockets.add(ownerMacAddress);
            } catch (IOException e2) {
                Log.e(TAG, "error reading api packet: PACKET_CLIENT_CONNECT_WITH_PEER");
            }
        } else if(packetType==PACKET_CLIENT_TO_CLIENT_HANDSHAKE) {
            // nothing to do for this packet type
        } else {
            // this packettype is not managed
            Log.e(TAG, "unknown api packet type: " + packetType);
        }
    }

    /**
     * Reads a big endian int32 length followed by exactly that many bytes. It throws IOException
     * on a bad length or a short stream.
     */
    private static byte[] readLengthPrefixedBytes(DataInputStream dataInput) throws IOException
    {
        int length = dataInput.readInt();
        // On a ByteArrayInputStream, available() is the exact number of bytes left. A negative
        // length or one longer than the rest of the packet is rejected before anything is
        // allocated.
        if (length < 0 || length > dataInput.available()) {
            throw new IOException("invalid length in api packet: " + length);
        }
        byte[] buf = new byte[length];
        dataInput.readFully(buf);
        return buf;
    }

    private void sendHandShakeToGroupOwner()
    {
        if(ownerChannel==null) {
            Log.e(TAG, "error, trying to send packet to group owner, but ownerChannel is null");
            return;
        }

        // packet info:
        // {int32 numberofbytes@peerid}{peerid}{int32 numberofbytes@peername}{peername}{int32 numofopenchannels}

        String deviceId = WifiGroupManager.thisDeviceId;
        String deviceName = WifiGroupManager.thisDeviceName;

        synchronized (ownerChannel) {
            if (ownerChannel.output==null) {
                return;
            }

            try {
                // header and packet type
                int packetLength = 8;
                // write peerId as byte buffer
                packetLength += 4 + deviceId.getBytes().length;
                // write peerName as byte buffer
                packetLength += 4 + deviceName.getBytes().length;
                // write number of other channels as int32
                packetLength += 4;

                ownerChannel.output.writeInt(packetLength);
                ownerChannel.writeAndroidHeader();
                ownerChannel.output.writeInt(PACKET_CLIENT_TO_OWNER_HANDSHAKE);

                // write peer ID as byte buffer, preceded by its length as a big endian int32
                ownerChannel.output.writeInt(deviceId.getBytes().length);
                ownerChannel.output.write(deviceId.getBytes());

                // write peer name as byte buffer
                ownerChannel.output.writeInt(deviceName.getBytes().length);
                ownerChannel.output.write(deviceName.getBytes());

                // write number of communication channels as int32
                int numConnectedClients = openChannels.size();
                ownerChannel.output.writeInt(numConnectedClients);

                ownerChannel.output.flush();
            } catch (IOException e2) {
                Log.e(TAG, "error sending hand shake packet");
            }
        }
    }

    private void sendHandShakeToClients()
    {
        int numDevices = this.expectedPeers.size();
        // send our id and name to every client that is not fully connected yet
        for (WifiCommunicationChannel channel : openChannels) {
            synchronized (channel) {
                // Handshakes keep going to a channel until it is identified and its peer reports
                // channels to every expected peer.
                if (!channel.identified() || channel.getPeer().getNumConnectedPeers() < numDevices) {
                    String peerId = WifiGroupManager.thisDeviceId;
                    String peerName = WifiGroupManager.thisDeviceName;

                    try {
                        // header and packet type
                        int packetLength = 8;
                        // write peerId as byte buffer
                        packetLength += 4 + peerId.getBytes().length;
                        // write peerName as byte buffer
                        packetLength += 4 + peerName.getBytes().length;
                        // write number of other channels as int32
                        packetLength += 4;

                        channel.output.writeInt(packetLength);
                        channel.writeAndroidHeader();

                        channel.output.writeInt(PACKET_OWNER_TO_CLIENT_HANDSHAKE);

                        // write peerId as byte buffer
                        channel.output.writeInt(peerId.getBytes().length);
                        channel.output.write(peerId.getBytes());

                        // write peerName as byte buffer
                        channel.output.writeInt(peerName.getBytes().length);
                        channel.output.write(peerName.getBytes());

                        // the group owner always reports 0 open channels
                        channel.output.writeInt(0);

                        channel.output.flush();
                    } catch (IOException e2) {
                        Log.e(TAG, "error sending hand shake packet");

                        // disconnect and report the error to the game
                        WifiPeer peer = channel.getPeer();
                        if (peer != null) {
                            disconnectPeer(peer);
                            OriginJNIFunctions.originLocalPlayerChangedState(
                                    peer.id, peer.name, 4 /* 4 means matchmaker playerQuit */);
                        } else {
                            channel.disconnect();
                            openChannels.remove(channel);
                        }

                        // the match ends only when the lost channel led to the group owner
                        if (ownerChannel == channel) {
                            OriginJNIFunctions.originOnMatchEnd(1);
                            OriginJNIFunctions.originOnMatchMakingError("Error: Failed to connect to host.");
                        }

                    }
                }
            }
        }
    }

    /**
     * Two uppercase hex digits per byte, high nibble first. For {0x0A, 0xFF} this gives "0AFF",
     * and an empty array gives "".
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
