package com.obritra;

import static android.net.wifi.p2p.WifiP2pDevice.AVAILABLE;
import static android.net.wifi.p2p.WifiP2pDevice.CONNECTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.os.Looper;

import com.obritra.engine.Engine;
import com.obritra.radio.ShadowWifiP2pManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiGroupManagerTest {

    /**
     * This device's address, delivered in setUp by the this-device-changed broadcast; every
     * handshake this device sends carries it as the peer id.
     */
    private static final String ME = "02:00:00:00:00:01";
    /**
     * Creator of the group that findGroup finds; a connect config is expected to target this
     * address.
     */
    private static final String HOST = "02:00:00:00:00:0a";
    /**
     * A second group creator in the search test, and a second connected client in the
     * reliable-data test.
     */
    private static final String OTHER = "02:00:00:00:00:0b";
    /**
     * The peer that joins when this device owns the group; hostAndExpectClient lists it first
     * among the connected peers.
     */
    private static final String CLIENT = "02:00:00:00:00:0c";
    /**
     * First int of every handshake packet built here; readDataPacket uses it to tell handshakes
     * from game data.
     */
    private static final int MARKER = 1157563407;

    /**
     * Used only to send broadcasts to the manager's receivers.
     */
    private Activity activity;
    /**
     * The instance the activity's setup leaves in WifiGroupManager.instance.
     */
    private WifiGroupManager manager;

    @Before
    public void setUp() {
        // Static state is reset before the activity is built, so the device id and name come only
        // from this test's broadcasts.
        ShadowWifiP2pManager.reset();
        WifiGroupManager.thisDeviceId = null;
        WifiGroupManager.thisDeviceName = null;
        activity = Robolectric.buildActivity(OriginNativeActivityHandheld.class).setup().get();
        manager = WifiGroupManager.instance;
        setWifiState(WifiP2pManager.WIFI_P2P_STATE_ENABLED);
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, device(ME, AVAILABLE)));
        // Cleared last, so calls made while the activity starts and handles the Wi-Fi broadcasts
        // are not counted by checks such as the single originOnMatchEnd.
        Engine.clear();
    }

    /**
     * Runs even after a failed test; without it, a listening socket left open would keep GAME_PORT
     * taken for the next test.
     */
    @After
    public void tearDown() {
        // closes the group's sockets and ends its threads
        manager.removeAllGroups();
    }

    /* hosting */

    @Test
    public void hostingAdvertisesTheGroupsTypeNameAndId() {
        // Hosting returns this device's id when it can start; with Wi-Fi Direct off it returns an
        // empty string instead.
        assertEquals(ME, manager.startNewGroup("coop", "Ann"));
        idle();
        String groupId = manager.getCurrentGroup().groupId;
        // The advertised service is expected to be a DNS-SD record: game type as instance name,
        // "_presence._tcp" as service type, and a TXT record of type, host name and the generated
        // group id.
        assertEquals(Arrays.asList(WifiP2pDnsSdServiceInfo.newInstance("coop", "_presence._tcp", record("coop", "Ann", groupId))),
                ShadowWifiP2pManager.localServices());

        // Finishing matchmaking is expected to withdraw the local service.
        manager.finishMatchmaking();
        idle();
        assertTrue(ShadowWifiP2pManager.localServices().isEmpty());
    }

    @Test
    public void hostingWithWifiDirectOffReturnsNothingAndReportsTheError() {
        setWifiState(WifiP2pManager.WIFI_P2P_STATE_DISABLED);
        assertEquals("", manager.startNewGroup("coop", "Ann"));
        idle();
        // Only the start of the message is checked; the error also ends the match once.
        assertTrue(errors().get(0).startsWith("Error 1: Wifip2p is not enabled."));
        assertEquals(1, Engine.named("originOnMatchEnd").size());
    }

    @Test
    public void hostingRetriesAddLocalServiceThenEndsTheMatch() {
        // With six failures queued, exactly six attempts are expected, all failing, before Error 5
        // and a match end whose first argument is 1.
        ShadowWifiP2pManager.failNext("addLocalService", 6);
        manager.startNewGroup("coop", "Ann");
        idle();
        assertEquals(6, count("addLocalService"));
        assertEquals(Arrays.asList("Error 5: addLocalService failed. Please try again."), errors());
        assertEquals(1, Engine.named("originOnMatchEnd").get(0).args[0]);
    }

    /* searching and joining */

    @Test
    public void searchReportsEachGroupOfItsTypeOnceWhicheverRecordComesFirst() {
        assertEquals(ME, manager.startSearchingForGroups("coop", "Bob", 3));
        idle();
        assertTrue(ShadowWifiP2pManager.isDiscovering());
        assertEquals(1, ShadowWifiP2pManager.serviceRequests().size());

        // The records come in every order: service before TXT for one host, TXT before service for
        // the other, a repeat of both for the first, and a group of another type.
        WifiP2pDevice ann = device(HOST, AVAILABLE), cid = device(OTHER, AVAILABLE), dan = device(CLIENT, AVAILABLE);
        serviceFound("coop", ann);
        txtFound(record("coop", "Ann", "1"), ann);
        txtFound(record("coop", "Cid", "2"), cid);
        serviceFound("coop", cid);
        serviceFound("coop", ann);
        txtFound(record("coop", "Ann", "1"), ann);
        serviceFound("race", dan);
        txtFound(record("race", "Dan", "3"), dan);

        // Each group is reported once, when its second record completes the pair. The other type
        // is ignored. The third field is the reported state, 1, not the record's group id ("2" for
        // the second group).
        assertEquals(Arrays.asList(HOST + ",Ann,1", OTHER + ",Cid,1"), states());

        manager.finishMatchmaking();
        idle();
        // Finishing is expected to stop discovery and drop the service request.
        assertFalse(ShadowWifiP2pManager.isDiscovering());
        assertTrue(ShadowWifiP2pManager.serviceRequests().isEmpty());
    }

    @Test
    public void searchRetriesDiscoverServicesThenReportsTheError() {
        // With the last argument 1 and two queued failures, exactly two attempts are expected,
        // then Error 7 with discovery left off.
        ShadowWifiP2pManager.failNext("discoverServices", 2);
        manager.startSearchingForGroups("coop", "Bob", 1);
        idle();
        assertEquals(2, count("discoverServices"));
        assertFalse(ShadowWifiP2pManager.isDiscovering());
        assertEquals(Arrays.asList("Error 7: discoverServices failed. Please try again."), errors());
    }

    @Test
    public void connectingUsesTheCreatorsAddressAndRetriesAFailure() {
        WifiGroup group = findGroup();
        // One queued failure with last argument 2 is expected to give two connect configs, the
        // second aimed at the creator's address, with the group kept current and no error.
        ShadowWifiP2pManager.failNext("connect", 1);
        manager.connectToGroup(group, 2);
        idle();
        List<WifiP2pConfig> configs = ShadowWifiP2pManager.connectConfigs();
        assertEquals(2, configs.size());
        assertEquals(HOST, configs.get(1).deviceAddress);
        assertSame(group, manager.getCurrentGroup());
        assertTrue(errors().isEmpty());
    }

    @Test
    public void connectingEndsTheMatchWhenItsRetriesRunOut() {
        // Two failures with last argument 1 exhaust the attempts: Error 10, a match end, and the
        // current group cleared.
        ShadowWifiP2pManager.failNext("connect", 2);
        manager.connectToGroup(findGroup(), 1);
        idle();
        assertEquals(Arrays.asList("Error 10: Connect to group failed. Please try again."), errors());
        assertEquals(1, Engine.named("originOnMatchEnd").size());
        assertNull(manager.getCurrentGroup());
    }

    /* the group's channels, on 127.0.0.1 */

    @Test
    public void asOwnerAClientIsReportedExchangesDataAndIsDroppedWhenItLeaves() throws Exception {
        hostAndExpectClient();
        try (Socket client = connectToOwner()) {
            DataOutputStream out = new DataOutputStream(client.getOutputStream());
            // The client's handshake, claiming one channel; once it is handled, the owner is
            // expected to report this peer in state 3.
            writePacket(out, handshake(WifiGroup.PACKET_CLIENT_TO_OWNER_HANDSHAKE, CLIENT, "Bob", 1));
            waitFor(() -> states().contains(CLIENT + ",Bob,3"));

            // A packet that is not a handshake is game data, delivered with the sender's id as
            // first argument and the bytes as second.
            writePacket(out, new byte[] {1, 2, 3, 4, 5});
            waitFor(() -> !Engine.named("originOnMatchDataReceived").isEmpty());
            Engine.Call call = Engine.named("originOnMatchDataReceived").get(0);
            assertEquals(CLIENT, call.args[0]);
            assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, (byte[]) call.args[1]);

            manager.getCurrentGroup().sendData(new byte[] {9, 8, 7, 6}, true, null);
            // readDataPacket skips the handshakes the owner may still be repeating before the data
            // arrives.
            assertArrayEquals(new byte[] {9, 8, 7, 6}, readDataPacket(new DataInputStream(client.getInputStream())));

            // An empty peer list, broadcast and idled, drops the client at once: state 4, checked
            // without waiting.
            ShadowWifiP2pManager.setPeers();
            broadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
            assertTrue(states().contains(CLIENT + ",Bob,4"));
            assertFalse(manager.getCurrentGroup().hasPeer(CLIENT));
        }
    }

    @Test
    public void asOwnerAClientWhoseConnectionBreaksIsDroppedAndReported() throws Exception {
        hostAndExpectClient();
        try (Socket client = connectToOwner()) {
            // with no channels to the others yet, the owner keeps sending it its handshake
            writePacket(new DataOutputStream(client.getOutputStream()), handshake(WifiGroup.PACKET_CLIENT_TO_OWNER_HANDSHAKE, CLIENT, "Bob", 0));
            waitFor(() -> manager.getCurrentGroup().hasPeer(CLIENT));
            // A zero linger makes close reset the connection, so the owner's read fails instead of
            // seeing a clean end of stream.
            client.setSoLinger(true, 0);
            client.close();
            waitFor(() -> states().contains(CLIENT + ",Bob,4"));
            assertFalse(manager.getCurrentGroup().hasPeer(CLIENT));
            // A lost client is expected to be dropped and reported in state 4 without ending the
            // match.
            assertTrue(Engine.named("originOnMatchEnd").isEmpty());
        }
    }

    @Test
    public void asOwnerReliableDataStillReachesTheOthersWhenOneClientIsGone() throws Exception {
        // The second device is listed as connected so that two clients can join.
        hostAndExpectClient(device(OTHER, CONNECTED));
        try (Socket gone = connectToOwner(); Socket client = connectToOwner()) {
            // The socket about to break handshakes as CLIENT; the one that stays handshakes as
            // OTHER.
            writePacket(new DataOutputStream(gone.getOutputStream()), handshake(WifiGroup.PACKET_CLIENT_TO_OWNER_HANDSHAKE, CLIENT, "Bob", 2));
            waitFor(() -> manager.getCurrentGroup().hasPeer(CLIENT));
            writePacket(new DataOutputStream(client.getOutputStream()), handshake(WifiGroup.PACKET_CLIENT_TO_OWNER_HANDSHAKE, OTHER, "Cid", 2));
            waitFor(() -> manager.getCurrentGroup().hasPeer(OTHER));
            gone.setSoLinger(true, 0);
            gone.close();
            // Gives the owner time to see the reset before the send below.
            Thread.sleep(200);

            // The reliable send is still expected to reach the remaining client, with the broken
            // one dropped.
            manager.getCurrentGroup().sendData(new byte[] {5, 5}, true, null);
            assertArrayEquals(new byte[] {5, 5}, readDataPacket(new DataInputStream(client.getInputStream())));
            assertFalse(manager.getCurrentGroup().hasPeer(CLIENT));
        }
    }

    @Test
    public void asOwnerAHandshakeWithACorruptLengthEndsTheMatch() throws Exception {
        hostAndExpectClient();
        try (Socket client = connectToOwner()) {
            DataOutputStream out = new DataOutputStream(client.getOutputStream());
            // the peer id's length is past the 1024 the owner accepts
            writePacket(out, ByteBuffer.allocate(12).putInt(MARKER).putInt(WifiGroup.PACKET_CLIENT_TO_OWNER_HANDSHAKE).putInt(5000).array());
            waitFor(() -> errors().contains("Error: packet corrupted"));
            assertEquals(1, Engine.named("originOnMatchEnd").get(0).args[0]);
            assertFalse(states().contains(CLIENT + ",Bob,3"));
        }
    }

    @Test
    public void asOwnerTheHandshakeCountsTheBytesOfANonAsciiName() throws Exception {
        hostAndExpectClient();
        // Set after hosting but before connecting; the owner's handshake is expected to carry it.
        // In UTF-8 the accented letter takes two bytes, so the name length is 5 rather than 4. The
        // packet is 20 + 17 + 5 = 42 bytes.
        WifiGroupManager.thisDeviceName = "José";
        try (Socket client = connectToOwner()) {
            // the packet and name lengths match the bytes that follow, so the name reads back whole
            assertArrayEquals(handshake(WifiGroup.PACKET_OWNER_TO_CLIENT_HANDSHAKE, ME, "José", 0),
                    readPacket(new DataInputStream(client.getInputStream())));
        }
    }

    @Test
    public void asClientTheGroupConnectsToTheOwnerAndHandshakes() throws Exception {
        WifiGroup group = findGroup();
        // Joining the found group with last argument 0, before any owner socket exists.
        manager.connectToGroup(group, 0);
        idle();
        // Bound before the connection broadcast, so the port is already listening when the group
        // connects; accept gives up after five seconds.
        try (ServerSocket owner = new ServerSocket(WifiGroup.GAME_PORT, 1, InetAddress.getByName("127.0.0.1"))) {
            owner.setSoTimeout(5000);
            connectionChanged(false);
            try (Socket socket = owner.accept()) {
                socket.setSoTimeout(5000);
                // The client's handshake carries this device's id, the name given to the search
                // and one channel.
                assertArrayEquals(handshake(WifiGroup.PACKET_CLIENT_TO_OWNER_HANDSHAKE, ME, "Bob", 1),
                        readPacket(new DataInputStream(socket.getInputStream())));
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                writePacket(out, handshake(WifiGroup.PACKET_OWNER_TO_CLIENT_HANDSHAKE, HOST, "Ann", 0));
                // After the owner's handshake, the owner is reported in state 3, and the data that
                // follows is credited to its id.
                waitFor(() -> states().contains(HOST + ",Ann,3"));
                writePacket(out, new byte[] {7, 7});
                waitFor(() -> !Engine.named("originOnMatchDataReceived").isEmpty());
                assertEquals(HOST, Engine.named("originOnMatchDataReceived").get(0).args[0]);
            }
        }
    }

    /* helpers */

    private void idle() {
        // Runs every task queued on the main looper, where the manager's listener results and
        // broadcast handling run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles after sending, so the receivers have handled the intent by the time this returns.
     */
    private void broadcast(Intent intent) {
        activity.sendBroadcast(intent);
        idle();
    }

    private void setWifiState(int state) {
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_STATE, state));
    }

    private void connectionChanged(boolean isOwner) throws IOException {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = isOwner;
        info.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED);
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, network).putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info));
    }

    private static WifiP2pDevice device(String address, int status) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceAddress = address;
        device.status = status;
        return device;
    }

    /**
     * Keys are the manager's own field constants, so the TXT record matches what the manager reads
     * and writes.
     */
    private static Map<String, String> record(String type, String name, String id) {
        Map<String, String> record = new HashMap<String, String>();
        record.put(WifiGroupManager.FIELD_GROUP_TYPE, type);
        record.put(WifiGroupManager.FIELD_GROUP_NAME, name);
        record.put(WifiGroupManager.FIELD_GROUP_ID, id);
        return record;
    }

    private void serviceFound(String instanceName, WifiP2pDevice device) {
        ShadowWifiP2pManager.serviceResponseListener().onDnsSdServiceAvailable(instanceName, "_presence._tcp.local.", device);
    }

    private void txtFound(Map<String, String> record, WifiP2pDevice device) {
        // The full domain name starts with whatever the record holds under key "t".
        ShadowWifiP2pManager.txtRecordListener().onDnsSdTxtRecordAvailable(record.get("t") + "._presence._tcp.local.", record, device);
    }

    /**
     * Searches, then delivers the TXT record before the service record, so the group is complete
     * after the second call and can be looked up by its creator.
     */
    private WifiGroup findGroup() {
        manager.startSearchingForGroups("coop", "Bob", 0);
        idle();
        WifiP2pDevice ann = device(HOST, AVAILABLE);
        txtFound(record("coop", "Ann", "1"), ann);
        serviceFound("coop", ann);
        return manager.getGroupCreatedBy(HOST);
    }

    /**
     * This device hosts and is told it is owner. CLIENT is then put first among the connected
     * peers, followed by any extra devices, and the peer-change broadcast is sent.
     */
    private void hostAndExpectClient(WifiP2pDevice... others) throws IOException {
        manager.startNewGroup("coop", "Ann");
        idle();
        connectionChanged(true);
        List<WifiP2pDevice> peers = new ArrayList<WifiP2pDevice>(Arrays.asList(others));
        peers.add(0, device(CLIENT, CONNECTED));
        ShadowWifiP2pManager.setPeers(peers.toArray(new WifiP2pDevice[0]));
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
    }

    /**
     * Retries up to 100 times, 50 ms apart, about five seconds, because the owner's listening
     * socket opens after the broadcast. The five-second read timeout turns a stalled read into an
     * exception.
     */
    private static Socket connectToOwner() throws Exception {
        for (int i = 0; i < 100; i++) {
            try {
                Socket socket = new Socket("127.0.0.1", WifiGroup.GAME_PORT);
                socket.setSoTimeout(5000);
                return socket;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        throw new AssertionError("the owner never listened");
    }

    /**
     * Layout: marker, type, id length, id bytes, name length, name bytes, channel count. The fixed
     * 20 bytes are those five ints. For example, ME with "Bob" gives 20 + 17 + 3 = 40 bytes.
     */
    private static byte[] handshake(int type, String id, String name, int channels) {
        byte[] idBytes = id.getBytes(StandardCharsets.UTF_8);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(20 + idBytes.length + nameBytes.length).putInt(MARKER).putInt(type).putInt(idBytes.length)
                .put(idBytes).putInt(nameBytes.length).put(nameBytes).putInt(channels).array();
    }

    private static void writePacket(DataOutputStream out, byte[] data) throws IOException {
        // The length prefix and the ByteBuffer ints are both big-endian, matching readPacket's
        // readInt.
        out.writeInt(data.length);
        out.write(data);
        out.flush();
    }

    private static byte[] readPacket(DataInputStream in) throws IOException {
        byte[] packet = new byte[in.readInt()];
        in.readFully(packet);
        return packet;
    }

    /** The next packet that is not an api packet (the owner repeats its handshake for a while). */
    private static byte[] readDataPacket(DataInputStream in) throws IOException {
        byte[] packet = readPacket(in);
        // A packet shorter than four bytes cannot hold the marker and is returned as data, as with
        // {5, 5}.
        while (packet.length >= 4 && ByteBuffer.wrap(packet).getInt() == MARKER) {
            packet = readPacket(in);
        }
        return packet;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks up to 200 times, 50 ms apart, about ten seconds, then checks once more. A failure
        // message lists every engine call to help trace what did happen.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        if (!condition.getAsBoolean()) {
            fail("timed out; engine calls: " + Engine.calls());
        }
    }

    private static int count(String call) {
        return Collections.frequency(ShadowWifiP2pManager.calls(), call);
    }

    private static List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Engine.Call call : Engine.named("originLocalPlayerChangedState")) {
            // Each entry reads "peer id,name,state", as compared in the tests above.
            states.add(call.args[0] + "," + call.args[1] + "," + call.args[2]);
        }
        return states;
    }

    private static List<String> errors() {
        List<String> errors = new ArrayList<String>();
        for (Engine.Call call : Engine.named("originOnMatchMakingError")) {
            // The first argument of each matchmaking-error call is its message text.
            errors.add((String) call.args[0]);
        }
        return errors;
    }
}
