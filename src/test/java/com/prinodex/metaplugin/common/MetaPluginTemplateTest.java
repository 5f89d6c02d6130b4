/*
 * Checks that MetaPluginTemplate's UnityCallAndroid shows a toast with its own name, and that
 * AndroidCallUnity sends "the param of LogMethod" to MetaPluginObject.LogMethod.
 */
package com.prinodex.metaplugin.common;

import static org.junit.Assert.assertEquals;

import com.prinodex.metaplugin.UnityInbox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MetaPluginTemplateTest {
    @Test
    public void toastsAndCallsUnity() throws Exception {
        MetaPluginTemplate activity = Robolectric.buildActivity(MetaPluginTemplate.class).setup().get();
        activity.UnityCallAndroid();
        assertEquals("UnityCallAndroid", ShadowToast.getTextOfLatestToast());
        try (UnityInbox unity = new UnityInbox()) {
            activity.AndroidCallUnity();
            // The empty fragment matches any message to that target; assertEquals then checks its
            // whole text.
            assertEquals("the param of LogMethod", unity.await("MetaPluginObject.LogMethod", "", 1000));
        }
    }
}
