/*
 * A mixin that fans each (code, data, msg) result out to every registered ProcessCallback in list
 * order. The implementer supplies a modifiable list that add and clear edit directly.
 */
package com.prinodex.metaplugin.common.callbacks;

import java.util.List;

public interface Processable {
    default void process(int code, String data, String msg) {
        for (ProcessCallback callback : getProcessCallback()) { callback.onResponseReceived(code,data,msg); }
    }

    default void addProcessCallback(ProcessCallback callback) {
        getProcessCallback().add(callback);
    }

    default void clearProcessCallbacks() {
        getProcessCallback().clear();
    }

    List<ProcessCallback> getProcessCallback();

    interface ProcessCallback {
        void onResponseReceived(int code, String data, String msg);
    }
}
