/*
 * Joins the logging and result mixins and adds callbacks that forward to a named Unity GameObject
 * method through UnitySendMessage.
 */
package com.prinodex.metaplugin.common.callbacks;

import com.prinodex.metaplugin.common.DebugTools;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public interface UnityCallbackSupport extends Loggable, Processable {
    default void addUnityProcessCallback(String goName, String methodName) {
        // Results reach Unity as a JSON string with the keys code, data and msg. If building it
        // throws, the failure goes through log, which also reaches any registered log callbacks.
        addProcessCallback((code,data,msg) -> {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("code",code);
                jsonObject.put("data",data);
                jsonObject.put("msg",msg);
                SendToUnity(goName,methodName,jsonObject.toString());
            } catch (Exception ignore) {
                log("[" + DebugTools.__Method__() + "] create jsonObject failed!");
            }
        });
    }

    default void addUnityLogCallback(String goName, String methodName) {
        addLogCallback((msg) -> SendToUnity(goName,methodName,msg));
    }

    static void SendToUnity(String goName,String methodName,String msg) {
        UnityPlayer.UnitySendMessage(goName,methodName,msg);
    }
}
