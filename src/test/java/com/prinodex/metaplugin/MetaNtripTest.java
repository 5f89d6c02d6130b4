/*
 * Runs MetaNtrip end to end against an rtklib str2str caster that each test starts on a fresh
 * loopback port, and reads the outcome from what Unity receives. Each test builds an account for
 * that port, starts the session through start, and waits in UnityInbox for an OnProcess result
 * with a given code: 2 for corrections, 0 for a caster's error answer, 3 for a source table.
 * NetworkDelivery answers the network callbacks the plugin registers, and stopAll tears down the
 * session, caster, delivery thread and stdout capture after every test.
 */
package com.prinodex.metaplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Against a real caster: rtklib's str2str on a free loopback port, fed RTCM bytes on its stdin. */
@RunWith(RobolectricTestRunner.class)
public class MetaNtripTest {
    /**
     * Bytes fed to the caster's stdin; the test only checks that they come back unchanged at the
     * start of the decoded data.
     */
    private static final byte[] RTCM = {(byte) 0xd3, 0x00, 0x05, (byte) 0xfb, (byte) 0xff, 0x3e, 0x10, 0x20};
    /**
     * The game object and method that start registers for process results, in the form UnityInbox
     * matches.
     */
    private static final String TARGET = "NtripObject.OnProcess";

    private Process caster;
    private int port;
    private Thread delivery;
    private UnityInbox unity;
    private MetaNtrip ntrip = new MetaNtrip();

    @Before
    public void startCaster() throws Exception {
        // Binding port 0 picks a free port; closing it at once leaves the port for str2str to
        // take.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // str2str serves its stdin as an NTRIP caster with user "user", password "pass" and mount
        // point MOUNT on that port.
        caster = new ProcessBuilder("str2str", "-out", "ntripc://user:pass@:" + port + "/MOUNT")
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        // Probes up to 101 times at 50 ms, about five seconds, until the caster accepts, then
        // rethrows the last failure.
        for (int i = 0; ; i++) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                break;
            } catch (java.io.IOException notYet) {
                if (i == 100) throw notYet;
                Thread.sleep(50);
            }
        }
        delivery = NetworkDelivery.start(RuntimeEnvironment.getApplication());
        unity = new UnityInbox();
    }

    @After
    public void stopAll() {
        ntrip.stop();
        caster.destroy();
        delivery.interrupt();
        unity.close();
    }

    /**
     * Callbacks are added before setAccount so that an account error would already reach OnLog, as
     * anAccountMissingAFieldIsLogged relies on.
     */
    private void start(String password, String mountPoint) throws Exception {
        ntrip.setContext(RuntimeEnvironment.getApplication());
        ntrip.setTransportType("default");
        ntrip.addUnityLogCallback("NtripObject", "OnLog");
        ntrip.addUnityProcessCallback("NtripObject", "OnProcess");
        ntrip.setAccount(new JSONObject().put("account", "user").put("password", password)
                .put("ip", "127.0.0.1").put("port", port).put("mount_point", mountPoint).toString());
        ntrip.start();
    }

    @Test
    public void ggaBringsTheCastersCorrections() throws Exception {
        start("pass", "MOUNT");
        OutputStream feed = caster.getOutputStream();
        // Up to 50 rounds of 300 ms: each writes the RTCM bytes and sends a fake GGA, until a code
        // 2 result shows up in the captured output.
        for (int i = 0; i < 50 && !unity.text().contains("{\"code\":2,"); i++) {
            feed.write(RTCM);
            feed.flush();
            ntrip.sendFakeGGA();
            Thread.sleep(300);
        }
        JSONObject result = unity.awaitCode(TARGET, 2, 1000);
        // Only the first RTCM.length bytes are compared, since one result may hold more than one
        // copy of the fed bytes.
        byte[] data = Base64.getDecoder().decode(result.getString("data"));
        assertArrayEquals(RTCM, Arrays.copyOf(data, RTCM.length));
    }

    @Test
    public void aWrongPasswordGivesTheCastersAnswer() throws Exception {
        start("wrong", "MOUNT");
        // The caster's "401 Unauthorized" answer comes back inside a code 0 result.
        JSONObject result = new JSONObject(unity.await(TARGET, "401 Unauthorized", 10000));
        assertEquals(0, result.getInt("code"));
    }

    @Test
    public void aSlowCasterGetsTheRequestOnce() throws Exception {
        try (ServerSocket slow = new ServerSocket(0)) {
            // A bare ServerSocket that never answers takes the place of the caster; start reads
            // the overwritten port.
            port = slow.getLocalPort();
            start("pass", "MOUNT");
            try (Socket client = slow.accept()) {
                Thread.sleep(1500);
                byte[] received = new byte[4096];
                String request = new String(received, 0, client.getInputStream().read(received));
                // After 1.5 s of silence the request line must appear no more than once in what
                // was sent.
                assertEquals(request.indexOf("GET /MOUNT"), request.lastIndexOf("GET /MOUNT"));
            }
        }
    }

    @Test
    public void anEmptyMountPointGivesTheSourceTableAndTheSessionEnds() throws Exception {
        start("pass", "");
        JSONObject result = unity.awaitCode(TARGET, 3, 10000);
        assertTrue(result.getString("data").contains("STR;MOUNT;"));
        assertTrue(result.getString("data").contains("ENDSOURCETABLE"));
        // Polls isRun up to 100 times at 50 ms, about five seconds, for the session to end by
        // itself.
        for (int i = 0; i < 100 && ntrip.isRun(); i++) Thread.sleep(50);
        assertFalse(ntrip.isRun());
    }

    @Test
    public void anAccountMissingAFieldIsLogged() throws Exception {
        ntrip.addUnityLogCallback("NtripObject", "OnLog");
        // The account lacks ip, port and mount_point, so parsing it logs a JSONException; no
        // session is started.
        ntrip.setAccount("{\"account\":\"user\",\"password\":\"pass\"}");
        unity.await("NtripObject.OnLog", "JSONException", 1000);
    }
}
