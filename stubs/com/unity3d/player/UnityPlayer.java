// A plain stand-in for the Unity engine's player, not the engine: only the members the plugin calls.
// It records the activity that creates it, and prints what Unity would receive.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
        currentActivity = (Activity) context;
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Only prints, where Unity's player delivers it to the game object.
        System.out.println("[Unity] " + gameObject + "." + method + ": " + message);
    }
}
