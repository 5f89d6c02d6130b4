/*
 * Drives MetaActivity under Robolectric to check that it becomes the Unity player's activity, that
 * its Log reaches Unity, and how it asks for permissions. ALL is the expected request: the union
 * of what MetaActivity, MetaNtrip and MetaRequest each require. Permission state lives in the
 * shadow application, so a test that expects no request grants ALL before the activity is built.
 */
package com.prinodex.metaplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.prinodex.metaplugin.common.Utils;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MetaActivityTest {
    /**
     * Utils.getUnion keeps each permission once, so one needed by two classes appears once here,
     * as it must in the request.
     */
    private static final String[] ALL = Utils.getUnion(
            MetaActivity.requiredPermissions, MetaNtrip.requiredPermissions, MetaRequest.requiredPermissions);

    @Test
    public void launchedItIsUnitysActivityAndLogsToUnity() throws Exception {
        MetaActivity activity = Robolectric.buildActivity(MetaActivity.class).setup().get();
        // Setting up the activity runs onCreate, and the UnityPlayer built there records its
        // context as currentActivity.
        assertSame(activity, UnityPlayer.currentActivity);
        try (UnityInbox unity = new UnityInbox()) {
            activity.Log("hello");
            assertEquals("hello", unity.await("MetaNtrip.Log", "hello", 1000));
        }
    }

    @Test
    public void missingPermissionsAreRequestedAndTheGrantComesBack() {
        MetaActivity activity = Robolectric.buildActivity(MetaActivity.class).setup().get();
        activity.checkAndRequestPermissions();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1997, request.requestCode);
        // Both arrays are cloned before sorting so that ALL keeps its order; sorting makes the
        // check about which permissions are asked, not their order.
        String[] asked = request.requestedPermissions.clone();
        String[] all = ALL.clone();
        Arrays.sort(asked);
        Arrays.sort(all);
        assertArrayEquals(all, asked);

        // Grants are made in the shadow before the result is replayed so both agree; this step
        // passes if the handler returns without throwing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ALL);
        int[] granted = new int[ALL.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(1997, ALL, granted);
    }

    @Test
    public void nothingIsRequestedWhenAllAreGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ALL);
        MetaActivity activity = Robolectric.buildActivity(MetaActivity.class).setup().get();
        activity.checkAndRequestPermissions();
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
