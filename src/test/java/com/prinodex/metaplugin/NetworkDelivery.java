/*
 * Answers each network callback the plugin registers, once, by polling the shadow
 * ConnectivityManager on a daemon thread. One shared Network is handed to every callback, which
 * lets tests compare the process binding against NETWORK.
 */
package com.prinodex.metaplugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.IdentityHashMap;
import java.util.Set;

import org.robolectric.shadows.ShadowNetwork;

/**
 * Host side: plays the system's part, handing a network to each callback that the plugin
 * registers, from its own thread, since MetaNet.requestNetwork blocks its caller.
 */
public final class NetworkDelivery {
    /**
     * Net id 100 marks this one network; every callback receives the same instance.
     */
    public static final Network NETWORK = ShadowNetwork.newInstance(100);

    /** Delivers until the returned thread is interrupted. */
    public static Thread start(Context context) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        // Identity set, so each callback object is served once even if it defines equals; served
        // entries are never removed, so re-registering the same object gets nothing.
        Set<ConnectivityManager.NetworkCallback> served = Collections.newSetFromMap(new IdentityHashMap<>());
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    try {
                        // Iterates over a copy, but copying can still clash with a registration on
                        // another thread; that pass is dropped and retried.
                        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(manager).getNetworkCallbacks())) {
                            if (served.add(callback)) callback.onAvailable(NETWORK);
                        }
                    } catch (ConcurrentModificationException registering) {
                        // a callback was being registered; look again
                    }
                    Thread.sleep(20);
                }
            } catch (InterruptedException stopped) {
                // done
            }
        }, "network-delivery");
        // A daemon thread never keeps the JVM alive if a test forgets to interrupt it.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
