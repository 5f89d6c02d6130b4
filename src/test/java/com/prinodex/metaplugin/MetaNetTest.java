/*
 * Checks MetaNet's three helpers against Robolectric's ConnectivityManager: naming a transport
 * type, binding the process to a requested network, and spotting a VPN. The binding test needs
 * NetworkDelivery, because no system hands networks to the callbacks the plugin registers. The
 * context and manager are those of the shared test application, so state added in one test lives
 * only as long as Robolectric keeps that application.
 */
package com.prinodex.metaplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import com.prinodex.metaplugin.common.MetaNet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class MetaNetTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);

    @Test
    public void transportTypesAreNamedInAnyCase() {
        // A lowercase name maps to its constant; a name with no constant throws
        // IllegalArgumentException rather than returning a default.
        assertEquals(MetaNet.TransportType.CELLULAR, MetaNet.toTransportType("cellular"));
        assertThrows(IllegalArgumentException.class, () -> MetaNet.toTransportType("bluetooth"));
    }

    @Test
    public void theProcessIsBoundOnceTheNetworkComes() throws Exception {
        // The request is made before delivery starts, so binding can only happen once the delivery
        // thread hands the callback its network.
        MetaNet.bindProcessToNetwork(context, "wifi");
        Thread delivery = NetworkDelivery.start(context);
        try {
            // Polls up to 100 times at 20 ms, about two seconds, for the bound network to appear.
            for (int i = 0; i < 100 && manager.getBoundNetworkForProcess() == null; i++) Thread.sleep(20);
            assertEquals(NetworkDelivery.NETWORK, manager.getBoundNetworkForProcess());
        } finally {
            // Interrupting in finally stops the delivery thread even when the assertion fails.
            delivery.interrupt();
        }
    }

    @Test
    public void aVpnIsSeenOnlyWhenOneIsThere() {
        assertFalse(MetaNet.isVpnEnabled(context));
        // 42 is only the net id of this shadow network; the VPN is added both as a TYPE_VPN
        // network info and as capabilities with TRANSPORT_VPN.
        Network vpn = ShadowNetwork.newInstance(42);
        shadowOf(manager).addNetwork(vpn, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(manager).setNetworkCapabilities(vpn, capabilities);
        assertTrue(MetaNet.isVpnEnabled(context));
    }
}
