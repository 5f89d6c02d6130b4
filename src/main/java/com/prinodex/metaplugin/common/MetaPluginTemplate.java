/*
 * A Unity player activity that exposes small test hooks in both directions: Unity can call
 * UnityCallAndroid to show a toast, and AndroidCallUnity sends a message to a Unity GameObject.
 */
package com.prinodex.metaplugin.common;

import android.os.Bundle;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

public class MetaPluginTemplate extends UnityPlayerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public static void Toast(String msg) {
        DebugTools.log(msg);
        // Logs the message first, then shows a short toast on Unity's current activity.
        Toast.makeText(UnityPlayer.currentActivity, msg, Toast.LENGTH_SHORT).show();
    }

    public void UnityCallAndroid() {
        MetaPluginTemplate.Toast("UnityCallAndroid");
    }

    /**
     * 向 Unity 中的 MetaPluginObject 发送一条测试消息
     */
    public void AndroidCallUnity() {
        UnityPlayer.UnitySendMessage("MetaPluginObject","LogMethod","the param of LogMethod");
    }
}
