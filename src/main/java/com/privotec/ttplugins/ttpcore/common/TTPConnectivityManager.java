/*
 * Tracks the device's default network in two ways: on demand, by asking for the active network's
 * transports, and by push, through a default-network callback registered in the constructor. The
 * callback runs on a system thread, so each change is posted to the main looper, where every
 * registered listener is told in turn. Listeners may be added or removed from any thread, even
 * while a notification is running.
 */
package com.privotec.ttplugins.ttpcore.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reports whether the device is online and tells its listeners, on the main thread, when the
 * default network comes or goes.
 */
public class TTPConnectivityManager {

    public enum NetworkStatus {
        NotReachable,
        ReachableViaWiFi,
        ReachableViaWWAN
    }

    public interface Listener {
        void onConnectivityChanged(boolean connected);
    }

    private final ConnectivityManager mConnectivityManager;
    /**
     * Copy-on-write, so the posted loop walks a snapshot, and a listener that removes itself or
     * others during its callback causes no ConcurrentModificationException.
     */
    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public TTPConnectivityManager(Context context) {
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Registered once per instance and never unregistered here.
        mConnectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                notifyListeners(true);
            }

            @Override
            public void onLost(Network network) {
                notifyListeners(false);
            }
        });
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    public boolean isConnectedToTheInternet() {
        return getConnectionStatus() != NetworkStatus.NotReachable;
    }

    /** Cellular counts as WWAN; any other transport of the default network as WiFi. */
    public NetworkStatus getConnectionStatus() {
        Network network = mConnectivityManager.getActiveNetwork();
        // A null active network and null capabilities for it both end in NotReachable.
        NetworkCapabilities capabilities = network == null ? null : mConnectivityManager.getNetworkCapabilities(network);
        if (capabilities == null) {
            return NetworkStatus.NotReachable;
        }
        // A network with both cellular and other transports reports WWAN, because cellular is
        // checked first.
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return NetworkStatus.ReachableViaWWAN;
        }
        return NetworkStatus.ReachableViaWiFi;
    }

    private void notifyListeners(final boolean connected) {
        mMainHandler.post(() -> {
            for (Listener listener : mListeners) {
                listener.onConnectivityChanged(connected);
            }
        });
    }
}
