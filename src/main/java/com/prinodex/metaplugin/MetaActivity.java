/*
 * Unity player activity that merges the permissions needed by itself, MetaNtrip and MetaRequest,
 * and asks the user for any of them not yet granted through EasyPermissions. System results are
 * passed back to EasyPermissions so that the annotated no-argument check runs again once the
 * request code is granted. Failures are not thrown but sent as log text to the Unity object
 * "MetaNtrip".
 */
package com.prinodex.metaplugin;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;

import com.prinodex.metaplugin.common.UnityPlayerActivity;
import com.prinodex.metaplugin.common.Utils;
import com.unity3d.player.UnityPlayer;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class MetaActivity extends UnityPlayerActivity {
    /**
     * Location and phone-state permissions; checkAndRequestPermissions() merges them with the
     * other classes' lists before checking.
     */
    public static final String[] requiredPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE
    };
    private final int PERMISSION_REQUEST_CODE = 1997;

    public static boolean enablePip = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Asks only when at least one permission is missing, and asks on UnityPlayer.currentActivity
     * rather than on this instance; any exception becomes a log message instead of reaching the
     * caller.
     */
    public void checkAndRequestPermissions(String[] permissions) {
        try {
            if (!EasyPermissions.hasPermissions(getUnityActivity(), permissions)) {
                EasyPermissions.requestPermissions(getUnityActivity(), "定位与网络功能需要这些权限", PERMISSION_REQUEST_CODE, permissions);
            }
        } catch (Exception e) {
            Log("未授权，error=" + e);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions needs the raw result to find the method annotated with the same request
        // code and call it after a full grant.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, getUnityActivity());
    }

    /**
     * EasyPermissions calls this again after a grant for PERMISSION_REQUEST_CODE; at that point
     * nothing is missing, so no new request is made.
     */
    @AfterPermissionGranted(PERMISSION_REQUEST_CODE)
    public void checkAndRequestPermissions() {
        checkAndRequestPermissions(
                Utils.getUnion(MetaActivity.requiredPermissions, MetaNtrip.requiredPermissions, MetaRequest.requiredPermissions)
        );
    }


    public static Activity getUnityActivity() {
        return UnityPlayer.currentActivity;
    }

    static void SendToUnity(String obj, String method, String info) {
        UnityPlayer.UnitySendMessage(obj, method, info);
    }

    /**
     * Posts to the UI thread first, then forwards the text to the "Log" method of the Unity object
     * "MetaNtrip".
     */
    void Log(String msg) {
        runOnUiThread(() -> {
            SendToUnity("MetaNtrip", "Log", msg);
        });
    }

}
