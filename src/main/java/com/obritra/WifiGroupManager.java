/*
 * Runs Wi-Fi P2P matchmaking: a host advertises its group as a DNS-SD service whose TXT record
 * carries the group type, name and id. A searcher registers a service request and starts
 * discovery, then pairs the TXT record and service response for each device address into a
 * WifiGroup in the groups map. Joining one group drops the others and connects to its creator's
 * address. Broadcasts from the system update the enabled flag, this device's id, the owner info
 * and the peer lists. Start calls need thisDeviceId, which is set by a device-changed broadcast,
 * and every asynchronous step retries with a countdown before ending in error().
 */
package com.obritra;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * One object serves as the broadcast receiver, the DNS-SD service and TXT listener, the peer-list
 * and connection-info listener, and the WifiGroupListener that gets data from peers.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class WifiGroupManager extends BroadcastReceiver implements WifiP2pManager.DnsSdServiceResponseListener, WifiP2pManager.DnsSdTxtRecordListener, WifiP2pManager.PeerListListener, WifiP2pManager.ConnectionInfoListener, WifiGroupListener {

    public static final String TAG = "wifi_grp_manager";

    /**
     * Codes passed to error(), which maps each one to a message and falls back to an "unknown
     * error type" text for any other value.
     */
    public static final int ERROR_WIFI_NOT_ENABLED = 1;
    public static final int ERROR_DEVICE_ID_IS_NULL = 2;
    public static final int ERROR_CURRENT_GROUP_EXISTS = 3;
    public static final int ERROR_CREATE_GROUP = 4;
    public static final int ERROR_ADD_LOCAL_SERVICE = 5;
    public static final int ERROR_CLEAR_LOCAL_SERVICE = 6;
    public static final int ERROR_DISCOVER_SERVICES = 7;
    public static final int ERROR_ADD_SERVICE_REQUEST = 8;
    public static final int ERROR_CLEAR_SERVICE_REQUESTS = 9;
    public static final int ERROR_CONNECT_TO_GROUP = 10;

    /**
     * Set only from the THIS_DEVICE_CHANGED broadcast; startNewGroup and startSearchingForGroups
     * refuse to run while it is null.
     */
    public static String thisDeviceId;
    /**
     * Taken from the device name only when still null, and overwritten by the group name or
     * display name passed to the start calls.
     */
    public static String thisDeviceName;

    /**
     * Points at the most recently constructed manager.
     */
    public static WifiGroupManager instance;

    private WifiP2pManager wifiManager;
    private WifiP2pManager.Channel wifiChannel;

    /**
     * Changed only by the P2P state broadcast; it starts false, so every start or connect call
     * fails with ERROR_WIFI_NOT_ENABLED until that broadcast reports enabled.
     */
    private boolean wifiP2pEnabled;

    /**
     * The group this device hosts or has joined; while it is non-null, startNewGroup and
     * connectToGroup stop with ERROR_CURRENT_GROUP_EXISTS.
     */
    private WifiGroup currentGroup;
    /**
     * Non-null only while a search runs; it is both the search flag read by scanningForGroups and
     * the type that incoming records must match.
     */
    private String groupTypeQuery;

    /**
     * Known groups keyed by groupId, which is the id the host puts in its TXT record.
     */
    private HashMap<String, WifiGroup> groups;
    /**
     * TXT record fields keyed by the advertiser's device address, kept until the matching service
     * response arrives.
     */
    private HashMap<String, String> foundGroupIds;
    private HashMap<String, String> foundGroupNames;
    /**
     * Addresses whose service response came before their TXT record; a later TXT record for one of
     * them completes the group.
     */
    private HashSet<String> pendingGroupCreatorIds;

    /**
     * Stops a second advertisement from starting while one is in progress.
     */
    private boolean broadcastingHostedGroup;
    
    /**
     * TXT record keys; onDnsSdTxtRecordAvailable reads back the same keys, so host and searcher
     * must use identical ones.
     */
    public static final String FIELD_GROUP_TYPE = "t";
    public static final String FIELD_GROUP_NAME = "n";
    public static final String FIELD_GROUP_ID = "i";
    
    /* construction */
    
    public WifiGroupManager(WifiP2pManager wifiManager, WifiP2pManager.Channel wifiChannel) {
        instance = this;
        this.wifiManager = wifiManager;
        this.wifiChannel = wifiChannel;
        wifiP2pEnabled = false;
        currentGroup = null;
        groupTypeQuery = null;
        groups = new HashMap<String, WifiGroup>();
        foundGroupIds = new HashMap<String, String>();
        foundGroupNames = new HashMap<String, String>();
        pendingGroupCreatorIds = new HashSet<String>();
        broadcastingHostedGroup = false;
    }

    /* public interface */
    
    public boolean isAvailable() {
        return wifiP2pEnabled;
    }

    /**
     * Returns this device's id on success and "" after any failed precondition; the advertisement
     * itself completes asynchronously after the return.
     */
    public String startNewGroup(String groupType, String groupName) {
        // test wifi state
        if (!wifiP2pEnabled) {
            error(ERROR_WIFI_NOT_ENABLED, true, true, false);
            return "";
        }

        // test device id
        if (thisDeviceId == null) {
            error(ERROR_DEVICE_ID_IS_NULL, true, true, false);
            return "";
        }

        // test group state
        if (currentGroup != null) {
            error(ERROR_CURRENT_GROUP_EXISTS, true, true, false);
            return "";
        }

        // remove old groups
        removeAllGroups();
        // The search state is cleared before the new group exists, because stopping the search
        // wipes the found maps and the query.
        stopSearchingForGroups(0);

        // make the new group
        currentGroup = addNewGroup();
        currentGroup.groupType = groupType;
        currentGroup.groupName = groupName;
        // The creator name is taken before the next line replaces thisDeviceName with the group
        // name.
        currentGroup.setGroupCreator(thisDeviceId, thisDeviceName);
        
        // the group name becomes this device's display name
        thisDeviceName = groupName;

        // broadcast the new group
        broadcastHostedGroup(5);

        return thisDeviceId;
    }

    /**
     * Clears any local services first, then registers one DNS-SD service with instance name set to
     * the group type, service type "_presence._tcp" and the TXT record. After a failure it resets
     * the flag through stopBroadcastingHostedGroup(0) so the recursive retry passes the guard. For
     * example, numRetriesLeft 5 allows five further attempts.
     */
    public void broadcastHostedGroup(final int numRetriesLeft) {
        if (broadcastingHostedGroup) {
            return;
        }

        // test game state
        if (currentGroup == null) {
            return;
        }

        Log.d(TAG, "broadcasting group: " + currentGroup.groupName);

        // Set before the asynchronous call, so a call made while the first is pending returns at
        // the guard.
        broadcastingHostedGroup = true;

        // clear old services
        wifiManager.clearLocalServices(wifiChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                // build the new service info
                
                Map<String, String> serviceRecord = new HashMap<String, String>();
                serviceRecord.put(FIELD_GROUP_TYPE, currentGroup.groupType);
                serviceRecord.put(FIELD_GROUP_NAME, currentGroup.groupName);
                serviceRecord.put(FIELD_GROUP_ID, currentGroup.groupId);
                
                // Searchers compare this instance name with their query in
                // onDnsSdServiceAvailable, so the group type must be the instance name.
                WifiP2pDnsSdServiceInfo serviceInfo = WifiP2pDnsSdServiceInfo.newInstance(
                        currentGroup.groupType, "_presence._tcp", serviceRecord);
                wifiManager.addLocalService(wifiChannel, serviceInfo, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        // no-op
                    }

                    @Override
                    public void onFailure(int reason) {
                        Log.e(TAG, "error calling addLocalService: " + reason + ", tries left: " + numRetriesLeft);
                        // Clearing the flag here lets the retry below pass the guard at the top.
                        stopBroadcastingHostedGroup(0);

                        if (numRetriesLeft > 0) {
                            broadcastHostedGroup(numRetriesLeft - 1);
                        } else {
                            error(ERROR_ADD_LOCAL_SERVICE, true, true, false);
                        }
                    }
                });
            }

            @Override
            public void onFailure(int reason) {
                Log.e(TAG, "error calling clearLocalServices: " + reason + ", tries left: " + numRetriesLeft);

                // If this fails, restart from the beginning.
                stopBroadcastingHostedGroup(0);

                if (numRetriesLeft > 0) {
                    broadcastHostedGroup(numRetriesLeft - 1);
                } else {
                    error(ERROR_CLEAR_LOCAL_SERVICE, true, true, false);
                }
            }
        });
    }

    /**
     * The flag is cleared before the asynchronous call; a retry from onFailure sets it again, so
     * that it passes the guard.
     */
    public void stopBroadcastingHostedGroup(final int numRetriesLeft) {
        if (!broadcastingHostedGroup) {
            return;
        }

        Log.d(TAG, "stop broadcasting wifi group (tries left: " + numRetriesLeft + ")");

        broadcastingHostedGroup = false;

        // Remove all group broadcasts
        wifiManager.clearLocalServices(wifiChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                // no-op
            }

            @Override
            public void onFailure(int errorCode) {
                Log.d(TAG, "endMatch: clearLocalServices failure: " + errorCode + ", tries left: " + numRetriesLeft);

                if (numRetriesLeft > 0) {
                    broadcastingHostedGroup = true;
                    stopBroadcastingHostedGroup(numRetriesLeft - 1);
                }
            }
        });
    }

    /**
     * Runs the chain clearServiceRequests, then addServiceRequest, then discoverServices, with
     * each step started from the previous one's success. A failure at any step stops the search
     * and restarts the whole chain with one retry fewer. It returns the device id right away,
     * before discovery succeeds, and results arrive later through the two DNS-SD listeners. Its
     * errors use endMatch false.
     */
    public String startSearchingForGroups(String groupType, String displayName, final int numRetriesLeft) {
        // test wifi state
        if (!wifiP2pEnabled) {
            error(ERROR_WIFI_NOT_ENABLED, false, true, false);
            return "";
        }

        // test device id
        if (thisDeviceId == null) {
            error(ERROR_DEVICE_ID_IS_NULL, false, true, false);
            return "";
        }

        // remove old groups and stop old group search
        removeAllGroups();
        stopSearchingForGroups(0);

        // start new group search
        groupTypeQuery = groupType;
        thisDeviceName = displayName;

        Log.d(TAG, "searching for nearby wifi groups: " + groupType);

        // Registers this object for both service responses and TXT records, which arrive
        // separately for each device.
        wifiManager.setDnsSdResponseListeners(wifiChannel, this, this);
        // clear previous service requests
        wifiManager.clearServiceRequests(wifiChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                // add new service request
                WifiP2pDnsSdServiceRequest serviceRequest = WifiP2pDnsSdServiceRequest.newInstance();
                wifiManager.addServiceRequest(wifiChannel, serviceRequest, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        wifiManager.discoverServices(wifiChannel, new WifiP2pManager.ActionListener() {
                            @Override
                            public void onSuccess() {
                                // no-op
                            }

                            @Override
                            public void onFailure(int errorCode) {
                                Log.e(TAG, "checkForGroups: discoverServices failure: " + groupTypeQuery + ", " + errorCode);
                                // Stopping nulls groupTypeQuery; the retry sets it again from the
                                // captured groupType.
                                stopSearchingForGroups(0);

                                if (numRetriesLeft > 0) {
                                    startSearchingForGroups(groupType, displayName, numRetriesLeft - 1);
                                } else {
                                    error(ERROR_DISCOVER_SERVICES, false, true, false);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        Log.e(TAG, "checkForGroups: addServiceRequest failure: " + groupTypeQuery + ", " + errorCode);
                        stopSearchingForGroups(0);

                        if (numRetriesLeft > 0) {
                            startSearchingForGroups(groupType, displayName, numRetriesLeft - 1);
                        } else {
                            error(ERROR_ADD_SERVICE_REQUEST, false, true, false);
                        }
                    }
                });
            }

            @Override
            public void onFailure(int errorCode) {
                Log.e(TAG, "checkForGroups: clearServiceRequests failure: " + groupTypeQuery + ", " + errorCode);
                stopSearchingForGroups(0);

                if (numRetriesLeft > 0) {
                    startSearchingForGroups(groupType, displayName, numRetriesLeft - 1);
                } else {
                    error(ERROR_CLEAR_SERVICE_REQUESTS, false, true, false);
                }
            }
        });

        return thisDeviceId;
    }

    /**
     * Returns at once when no search is active. Otherwise it clears the found maps, the pending
     * set and the query synchronously, then issues stopPeerDiscovery and clearServiceRequests in
     * parallel.
     */
    public void stopSearchingForGroups(final int numRetries) {
        if (groupTypeQuery == null) {
            return;
        }

        Log.d(TAG, "stop searching for nearby wifi groups");

        // clear search state
        foundGroupIds.clear();
        foundGroupNames.clear();
        pendingGroupCreatorIds.clear();
        // With the query null, scanningForGroups is false, so DNS-SD callbacks that arrive late
        // are ignored.
        groupTypeQuery = null;

        // stop peer discovery
        wifiManager.stopPeerDiscovery(wifiChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                // no-op
            }

            @Override
            public void onFailure(int errorCode) {
                Log.d(TAG, "endMatch: stopPeerDiscovery failure: " + errorCode + ", tries left: " + numRetries);

                if (numRetries > 0) {
                    stopSearchingForGroups(numRetries - 1);
                }
            }
        });

        // kill service requests
        wifiManager.clearServiceRequests(wifiChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                // no-op
            }

            @Override
            public void onFailure(int errorCode) {
                Log.d(TAG, "endMatch: clearServiceRequests failure: " + errorCode + ", tries left: " + numRetries);

                if (numRetries > 0) {
                    stopSearchingForGroups(numRetries - 1);
                }
            }
        });
    }

    /**
     * Makes the group current, prunes every other group and asks the framework to connect to the
     * creator's address. Success shows up only as a CONNECTION_CHANGED broadcast, which onReceive
     * turns into owner info on the current group.
     */
    public void connectToGroup(WifiGroup group, final int retriesLeft) {
        Log.d(TAG, "trying to connect to group: " + group.groupName);

        // test wifi state
        if (!wifiP2pEnabled) {
            error(ERROR_WIFI_NOT_ENABLED, true, true, false);
            return;
        }

        // test current group state
        if (currentGroup != null) {
            error(ERROR_CURRENT_GROUP_EXISTS, true, true, false);
            return;
        }

        // keep the found group
        currentGroup = group;

        // remove all other groups
        for (Iterator<Map.Entry<String, WifiGroup>> it = groups.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, WifiGroup> entry = it.next();
            if (entry.getValue() != currentGroup) {
                it.remove();
            }
        }

        // build the connection config
        WifiP2pConfig config = new WifiP2pConfig();
        // The creator id is the advertiser's device address, as checkGroup sets it from
        // device.deviceAddress.
        config.deviceAddress = currentGroup.getCreatorId();
        wifiManager.connect(wifiChannel, config, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                // no-op
            }

            @Override
            public void onFailure(int errorCode) {
                Log.e(TAG, "connectToGroup: connect failure: " + errorCode + ", tries left: " + retriesLeft);
                // the group stays in the map, so a retry can make it current again
                currentGroup = null;

                if (retriesLeft > 0) {
                    connectToGroup(group, retriesLeft - 1);
                } else {
                    error(ERROR_CONNECT_TO_GROUP, true, true, false);
                }
            }
        });
    }

    /**
     * Looks the peer up by id in the current group and hands it to the group to disconnect; it
     * only logs when there is no group.
     */
    public void disconnectPlayerFromOthers(String playerId) {
        if (currentGroup == null) {
            Log.e(TAG, "trying to disconnect a local player, but current room is null");
            return;
        }

        WifiPeer peer = currentGroup.getPeer(playerId);
        currentGroup.disconnectPeer(peer);
    }

    /**
     * Lets the current group finish first, then stops search and advertisement with 5 retries
     * each.
     */
    public void finishMatchmaking() {
        Log.d(TAG, "finishing matchmaking");

        if (currentGroup != null) {
            currentGroup.finishMatchmaking();
        }

        stopSearchingForGroups(5);
        stopBroadcastingHostedGroup(5);
    }

    public WifiGroup getCurrentGroup() {
        return currentGroup;
    }

    /**
     * Disconnects each group and reports its creator to the native side with state 0, which
     * mirrors the 1 sent by checkGroup when the group was found.
     */
    public void removeAllGroups() {
        Log.d(TAG, "removing all groups");
        for (Map.Entry<String, WifiGroup> groupPair : groups.entrySet()) {
            WifiGroup group = groupPair.getValue();
            group.disconnectAll();
            OriginJNIFunctions.originLocalPlayerChangedState(group.getCreatorId(), group.getCreatorName(), 0);
        }

        groups.clear();
        currentGroup = null;
    }

    /**
     * Scans the map and returns the first group whose creator matches, or null when none does.
     */
    public WifiGroup getGroupCreatedBy(String creatorId) {
        for (Map.Entry<String, WifiGroup> groupPair : groups.entrySet()) {
            WifiGroup group = groupPair.getValue();
            if (group.wasCreatedBy(creatorId)) {
                return group;
            }
        }

        return null;
    }
    
    /* listeners */

    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo info) {
        // no-op
    }

    /**
     * Ignored unless a search is active. A record counts only when its type field equals the
     * query; a missing type field gives null, so it never matches. The id and name are stored by
     * device address, and the group is created here only if the service response was already
     * parked in pendingGroupCreatorIds. The two callbacks can arrive in either order.
     */
    @Override
    public void onDnsSdTxtRecordAvailable(String fullDomain, Map<String, String> txtRecord, WifiP2pDevice device) {
        if (!scanningForGroups()) return;

        // grab the group type
        String groupType = txtRecord.get(FIELD_GROUP_TYPE);

        // test group type
        if (groupTypeQuery.equals(groupType)) {
            // grab other fields
            String creatorId = device.deviceAddress;
            // This is the host's group name, which becomes the creator name shown for the group.
            String creatorName = txtRecord.get(FIELD_GROUP_NAME);
            String groupId = txtRecord.get(FIELD_GROUP_ID);

            Log.d(TAG, "found group record: " + groupType + ", " + creatorName + ", " + groupId + ", " + device.deviceName);

            // keep track of the group
            foundGroupIds.put(device.deviceAddress, groupId);
            foundGroupNames.put(device.deviceAddress, creatorName);

            // was there a pending service record?
            if (pendingGroupCreatorIds.contains(creatorId)) {
                checkGroup(groupId, creatorId, creatorName);
            }
        }
    }

    /**
     * The instance name is the host's group type. If no TXT name is stored for the address yet,
     * the address is parked as pending. For example, a service from address A arrives first and A
     * goes into pending; A's TXT record arrives later and creates the group.
     */
    @Override
    public void onDnsSdServiceAvailable(String instanceName, String serviceName, WifiP2pDevice device) {
        if (!scanningForGroups()) return;

        // test group type
        if (!instanceName.equals(groupTypeQuery)) {
            return;
        }

        String creatorId = device.deviceAddress;
        String creatorName = foundGroupNames.get(device.deviceAddress);
        String groupId = foundGroupIds.get(device.deviceAddress);

        // see if a group record is available yet
        if (creatorName == null) {
            pendingGroupCreatorIds.add(creatorId);
        } else {
            checkGroup(groupId, creatorId, creatorName);
        }
    }

    /**
     * Routes the four P2P broadcasts: the state change sets the enabled flag, a peer change
     * requests the peer list, a connection change stores owner info and a device change sets this
     * device's id.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            // Any state other than ENABLED counts as disabled, including the -1 default when the
            // extra is missing.
            wifiP2pEnabled = (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED);
            if (wifiP2pEnabled) {
                Log.d(TAG, "wifi action: p2p enabled");
            } else {
                Log.d(TAG, "wifi action: p2p disabled");
            }
        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            Log.d(TAG, "wifi action: peers changed state");
            // The result comes back asynchronously in onPeersAvailable.
            wifiManager.requestPeers(wifiChannel, this);
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            if (networkInfo.isConnected()) {
                Log.d(TAG, "wifi action: connection changed");

                // A connection event with no current group is logged and dropped.
                if (currentGroup == null) {
                    Log.e(TAG, "current group is null, but just received new connection info");
                    return;
                }

                WifiP2pInfo wifiInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
                // Stores the owner's IP address and whether this device is the group owner.
                currentGroup.setOwnerInfo(wifiInfo.groupOwnerAddress.getHostAddress(), wifiInfo.isGroupOwner);
            }
        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            Log.d(TAG, "wifi action: set this device");
            WifiP2pDevice thisDevice = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
            thisDeviceId = thisDevice.deviceAddress;
            // Only fills the name when none is set, so names chosen by the start calls survive
            // later device broadcasts.
            if (thisDeviceName == null) {
                thisDeviceName = thisDevice.deviceName;
            }
        }
    }

    /**
     * The owner rebuilds expectedPeers from every device reported CONNECTED. Then it marks every
     * group peer for disconnect, unmarks known peers still CONNECTED and disconnects the rest. For
     * example, with peers A and B where the list shows A CONNECTED and B AVAILABLE, B is
     * disconnected; a peer missing from the list also stays marked.
     */
    @Override
    public void onPeersAvailable(WifiP2pDeviceList peers) {
        Log.e(TAG, "on peers available: " + currentGroup);
        
        for (WifiP2pDevice p : peers.getDeviceList()) {
            Log.e(TAG, "PEER: " + p.deviceAddress + " : " + p.status);
        }

        if (currentGroup == null) return;

        // Update the expected peer list, if this is the group owner.
        if (currentGroup.thisDeviceIsOwner) {
            currentGroup.expectedPeers.clear();

            Log.d(TAG, "clearing expected peers");

            for (WifiP2pDevice p : peers.getDeviceList()) {
                String deviceAddress = p.deviceAddress;
                int status = p.status;
                if (status == WifiP2pDevice.CONNECTED) {
                    currentGroup.expectedPeers.add(deviceAddress);
                    Log.d(TAG, "adding expected peer: " + deviceAddress);
                }
            }
        }

        // Mark these peers for disconnect.
        currentGroup.markAllPeersForDisconnect();

        // Keep every known peer that is still connected; the rest get disconnected below
        for (WifiP2pDevice p : peers.getDeviceList()) {
            String deviceAddress = p.deviceAddress;
            int status = p.status;
            
            WifiPeer peer = currentGroup.getPeer(deviceAddress);
            // Devices the group does not know are skipped and never become peers here.
            if (peer == null) continue;
            
            if (status == WifiP2pDevice.CONNECTED) {
                peer.cancelMarkedDisconnect();
            }
        }

        currentGroup.disconnectMarkedPeers();
    }

    @Override
    public void onDataReceivedFromPeer(WifiPeer fromPeer, byte[] data) {
        // Passes the sender's id and the raw bytes to the native side.
        OriginJNIFunctions.originOnMatchDataReceived(fromPeer.id, data);
    }

    /* private helpers */

    private WifiGroup addNewGroup() {
        WifiGroup group = new WifiGroup(this);
        // Keyed by the id the new WifiGroup carries, which broadcastHostedGroup later puts in the
        // TXT record.
        groups.put(group.groupId, group);
        return group;
    }

    private WifiGroup addNewGroup(String groupId) {
        WifiGroup group = new WifiGroup(this);
        // Replaces the generated id with the advertised one, so searchers key the group by the
        // host's id.
        group.groupId = groupId;
        groups.put(group.groupId, group);
        return group;
    }

    private boolean scanningForGroups() {
        return groupTypeQuery != null;
    }

    /**
     * A group id already in the map is only logged. A new id creates a group with the given
     * creator and reports it to the native side with state 1, so repeated responses for one group
     * are reported once.
     */
    private void checkGroup(String groupId, String creatorId, String creatorName) {
        WifiGroup group = groups.get(groupId);
        if (group != null) {
            Log.d(TAG, "refreshing existing wifi group: " + creatorName + ", id: " + groupId);
        } else {
            Log.d(TAG, "found a new wifi group: " + creatorName + ", id: " + groupId);
            // add new group
            group = addNewGroup(groupId);
            group.setGroupCreator(creatorId, creatorName);
            // report results for group
            OriginJNIFunctions.originLocalPlayerChangedState(creatorId, creatorName, 1);
        }
    }

    /* error handling */

    private void error(int errorCode, boolean endMatch, boolean reportToNative, boolean showToast) {
        String errorString = "";

        switch (errorCode) {
        case ERROR_WIFI_NOT_ENABLED:
            errorString += "Error " + errorCode + ": Wifip2p is not enabled. Requires Android 4.0+ with wifi turned on. Internet connection is not required.";
            break;
        case ERROR_DEVICE_ID_IS_NULL:
            errorString += "Error " + errorCode + ": Device is null. Please try again.";
            break;
        case ERROR_CURRENT_GROUP_EXISTS:
            errorString += "Error " + errorCode + ": Current group already exists. Please try again.";
            break;
        case ERROR_CREATE_GROUP:
            errorString += "Error " + errorCode + ": createGroup failed. Please try again.";
            break;
        case ERROR_ADD_LOCAL_SERVICE:
            errorString += "Error " + errorCode + ": addLocalService failed. Please try again.";
            break;
        case ERROR_CLEAR_LOCAL_SERVICE:
            errorString += "Error " + errorCode + ": clearLocalService failed. Please try again.";
            break;
        case ERROR_DISCOVER_SERVICES:
            errorString += "Error " + errorCode + ": discoverServices failed. Please try again.";
            break;
        case ERROR_ADD_SERVICE_REQUEST:
            errorString += "Error " + errorCode + ": addServiceRequest failed. Please try again.";
            break;
        case ERROR_CLEAR_SERVICE_REQUESTS:
            errorString += "Error " + errorCode + ": clearServiceRequests failed. Please try again.";
            break;
        case ERROR_CONNECT_TO_GROUP:
            errorString += "Error " + errorCode + ": Connect to group failed. Please try again.";
            break;
        default:
            errorString += "unknown error type: " + errorCode;
            break;
        }

        Log.e(TAG, "Error " + errorCode + ": " + errorString);

        if (endMatch) {
            stopBroadcastingHostedGroup(0);
            stopSearchingForGroups(0);
            OriginJNIFunctions.originOnMatchEnd(1);
        }

        if (reportToNative) {
            // After an endMatch branch this call returns at once, because the query is already
            // null.
            stopSearchingForGroups(0);
            OriginJNIFunctions.originOnMatchMakingError(errorString);
        }

        if (showToast) {
            OriginNativeActivity.showToast(errorString, true);
        }
    }
}
