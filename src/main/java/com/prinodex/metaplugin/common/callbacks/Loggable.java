/*
 * A mixin that sends each message to the DebugTools log and then to every registered LogCallback
 * in list order. Implementers supply the list, and add and clear change it in place, so it must be
 * modifiable.
 */
package com.prinodex.metaplugin.common.callbacks;

import com.prinodex.metaplugin.common.DebugTools;

import java.util.List;

public interface Loggable {
    default void log(String msg) {
        DebugTools.log(msg);
        for (LogCallback callback : getLogCallbacks()) { callback.onLogReceived(msg); }
    }

    default void addLogCallback(LogCallback callback) {
        getLogCallbacks().add(callback);
    }

    default void clearLogCallbacks() {
        getLogCallbacks().clear();
    }

    List<LogCallback> getLogCallbacks();

    interface LogCallback {
        void onLogReceived(String logMsg);
    }
}
