/*
 * Checks MetaRequest's FastGet and FastPost against a local MockWebServer, reading each outcome
 * from the OnResponse result Unity receives. setUp starts the server, NetworkDelivery and stdout
 * capture and registers the callback before any request, and tearDown undoes them in reverse. The
 * result codes checked are 0 for a body, -2 for a refused connection, -3 for an HTTP error and -4
 * for a malformed URL. Requests use the wifi transport, so they wait on a network callback that
 * NetworkDelivery answers.
 */
package com.prinodex.metaplugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import java.net.ServerSocket;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MetaRequestTest {
    private static final String TARGET = "RequestObject.OnResponse";

    /**
     * MockWebServer answers requests with the enqueued responses in order, one per request.
     */
    private final MockWebServer server = new MockWebServer();
    private final MetaRequest request = new MetaRequest();
    private Thread delivery;
    private UnityInbox unity;

    @Before
    public void setUp() throws Exception {
        // The server must be started before server.url can give its address.
        server.start();
        delivery = NetworkDelivery.start(RuntimeEnvironment.getApplication());
        unity = new UnityInbox();
        request.setContext(RuntimeEnvironment.getApplication());
        request.setTransportType("wifi");
        request.addUnityProcessCallback("RequestObject", "OnResponse");
    }

    @After
    public void tearDown() throws Exception {
        // Restoring stdout first means output from the later teardown steps is no longer captured.
        unity.close();
        delivery.interrupt();
        server.shutdown();
    }

    @Test
    public void fastGetGivesTheBody() throws Exception {
        server.enqueue(new MockResponse().setBody("pong"));
        request.FastGet(server.url("/ping").toString());
        assertEquals("pong", unity.awaitCode(TARGET, 0, 5000).getString("data"));
    }

    @Test
    public void fastPostSendsTheJson() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"ok\":true}"));
        request.FastPost(server.url("/post").toString(), "{\"lat\":39}");
        assertEquals("{\"ok\":true}", unity.awaitCode(TARGET, 0, 5000).getString("data"));
        RecordedRequest recorded = server.takeRequest();
        assertEquals("POST", recorded.getMethod());
        // The JSON body sent is read back from the recorded request: {"lat":39} must arrive with
        // lat equal to 39.
        assertEquals(39, new JSONObject(recorded.getBody().readUtf8()).getInt("lat"));
    }

    @Test
    public void anHttpErrorGivesMinusThree() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404).setBody("gone"));
        request.FastGet(server.url("/missing").toString());
        // A 404 is not passed on as a body: msg carries the exception text exactly.
        assertEquals("[onResponse] java.io.IOException: HTTP 404", unity.awaitCode(TARGET, -3, 5000).getString("msg"));
    }

    @Test
    public void repeatedRequestsHoldOneNetworkRequest() throws Exception {
        // Three requests are issued back to back without waiting for any response.
        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse().setBody("pong"));
            request.FastGet(server.url("/ping").toString());
        }
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Only one network callback is registered, so the later requests reuse the first network
        // request.
        assertEquals(1, shadowOf(manager).getNetworkCallbacks().size());
    }

    @Test
    public void aRefusedConnectionGivesMinusTwo() throws Exception {
        int closed;
        // The port is closed again before the request, so connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        request.FastGet("http://127.0.0.1:" + closed + "/");
        unity.awaitCode(TARGET, -2, 5000);
    }

    @Test
    public void aMalformedUrlGivesMinusFour() throws Exception {
        // A malformed URL fails at once, so one second is enough for the -4 result.
        request.FastPost("not a url", "{}");
        unity.awaitCode(TARGET, -4, 1000);
    }
}
