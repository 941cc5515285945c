/*
 * Stand-in for the Wi-Fi Direct radio (a device, absent under Robolectric, whose own
 * ShadowWifiP2pManager answers few of these calls): a shadow of WifiP2pManager, listed in
 * robolectric.properties so that it takes the place of Robolectric's. Every call the project makes
 * reports to its listener on the main looper, with success unless a test's own failNext says the
 * call fails. The radio keeps what it was asked for (local services, service requests, discovery,
 * connect configs, the DNS-SD listeners) and answers requestPeers with the peers a test sets.
 * What a radio delivers on its own (broadcasts, services found, connections) a test delivers
 * through the app's receiver and the listeners kept here.
 */
package com.obritra.radio;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(WifiP2pManager.class)
public class ShadowWifiP2pManager {

    private static final List<String> calls = new ArrayList<>();
    private static final Map<String, Integer> failures = new HashMap<>();
    private static final List<WifiP2pServiceInfo> localServices = new ArrayList<>();
    private static final List<WifiP2pServiceRequest> serviceRequests = new ArrayList<>();
    private static final List<WifiP2pConfig> connectConfigs = new ArrayList<>();
    private static final List<WifiP2pDevice> peers = new ArrayList<>();
    private static boolean discovering;
    private static WifiP2pManager.DnsSdServiceResponseListener serviceResponseListener;
    private static WifiP2pManager.DnsSdTxtRecordListener txtRecordListener;

    @RealObject
    private WifiP2pManager realManager;

    /* a test's own calls */

    /**
     * Robolectric resets only its own shadows, so tests call this before each start.
     */
    @Resetter
    public static void reset() {
        calls.clear();
        failures.clear();
        localServices.clear();
        serviceRequests.clear();
        connectConfigs.clear();
        peers.clear();
        discovering = false;
        serviceResponseListener = null;
        txtRecordListener = null;
    }

    /**
     * The next {@code times} calls of the method so named fail with WifiP2pManager.ERROR.
     */
    public static void failNext(String method, int times) {
        failures.put(method, times);
    }

    /**
     * The devices the radio sees now, answered to the next requestPeers.
     */
    public static void setPeers(WifiP2pDevice... devices) {
        peers.clear();
        for (WifiP2pDevice device : devices) {
            peers.add(device);
        }
    }

    /** Names of the calls made, in order, failed ones too. */
    public static List<String> calls() {
        return new ArrayList<>(calls);
    }

    /** The services advertised now. */
    public static List<WifiP2pServiceInfo> localServices() {
        return new ArrayList<>(localServices);
    }

    /** The service requests standing now. */
    public static List<WifiP2pServiceRequest> serviceRequests() {
        return new ArrayList<>(serviceRequests);
    }

    /** Every config connect was called with, failed ones too. */
    public static List<WifiP2pConfig> connectConfigs() {
        return new ArrayList<>(connectConfigs);
    }

    public static boolean isDiscovering() {
        return discovering;
    }

    public static WifiP2pManager.DnsSdServiceResponseListener serviceResponseListener() {
        return serviceResponseListener;
    }

    public static WifiP2pManager.DnsSdTxtRecordListener txtRecordListener() {
        return txtRecordListener;
    }

    /* the calls of the project */

    @Implementation
    protected Channel initialize(Context context, Looper looper, WifiP2pManager.ChannelListener listener) {
        record("initialize");
        // Always returns a channel; the real initialize gives null when the P2P service is
        // unreachable.
        return new Channel(context, looper, listener, new Binder(), realManager);
    }

    @Implementation
    protected void addLocalService(Channel channel, WifiP2pServiceInfo serviceInfo, ActionListener listener) {
        // A null serviceInfo is kept here; the real manager throws IllegalArgumentException.
        if (answer("addLocalService", listener)) {
            localServices.add(serviceInfo);
        }
    }

    @Implementation
    protected void clearLocalServices(Channel channel, ActionListener listener) {
        if (answer("clearLocalServices", listener)) {
            localServices.clear();
        }
    }

    @Implementation
    protected void addServiceRequest(Channel channel, WifiP2pServiceRequest request, ActionListener listener) {
        if (answer("addServiceRequest", listener)) {
            serviceRequests.add(request);
        }
    }

    @Implementation
    protected void clearServiceRequests(Channel channel, ActionListener listener) {
        if (answer("clearServiceRequests", listener)) {
            serviceRequests.clear();
        }
    }

    @Implementation
    protected void discoverServices(Channel channel, ActionListener listener) {
        // Succeeds with no service request standing; the real call fails with NO_SERVICE_REQUESTS.
        if (answer("discoverServices", listener)) {
            discovering = true;
        }
    }

    @Implementation
    protected void stopPeerDiscovery(Channel channel, ActionListener listener) {
        if (answer("stopPeerDiscovery", listener)) {
            discovering = false;
        }
    }

    @Implementation
    protected void connect(Channel channel, WifiP2pConfig config, ActionListener listener) {
        connectConfigs.add(new WifiP2pConfig(config));
        answer("connect", listener);
    }

    @Implementation
    protected void setDnsSdResponseListeners(Channel channel, WifiP2pManager.DnsSdServiceResponseListener servListener,
            WifiP2pManager.DnsSdTxtRecordListener txtListener) {
        // The channel goes unchecked; the real manager throws on a null one.
        record("setDnsSdResponseListeners");
        serviceResponseListener = servListener;
        txtRecordListener = txtListener;
    }

    @Implementation
    protected void requestPeers(Channel channel, final WifiP2pManager.PeerListListener listener) {
        record("requestPeers");
        final WifiP2pDeviceList list = new WifiP2pDeviceList(new ArrayList<>(peers));
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onPeersAvailable(list));
        }
    }

    /* private helpers */

    private static void record(String method) {
        calls.add(method);
    }

    /**
     * Records the call, decides whether it fails and posts the answer; true when it succeeds.
     */
    private static boolean answer(String method, final ActionListener listener) {
        calls.add(method);
        Integer left = failures.get(method);
        final boolean fails = left != null && left > 0;
        if (fails) {
            failures.put(method, left - 1);
        }
        if (listener != null) {
            // Answers come on the main looper, not on the channel's looper as in the real manager.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (fails) {
                    listener.onFailure(WifiP2pManager.ERROR);
                } else {
                    listener.onSuccess();
                }
            });
        }
        return !fails;
    }
}
