/*
 * Runs one NTRIP session for a number of seconds and then, optionally, one HTTP request, all
 * configured by system properties. It builds MetaActivity so that UnityPlayer.currentActivity
 * exists, starts NetworkDelivery, then wires MetaNtrip to the Unity callbacks and sends a fake GGA
 * once a second. When request.url is set, a MetaRequest does a GET, or a POST when request.body is
 * also set, and the run waits for its first result. The delivery thread is stopped at the end.
 */
package com.prinodex.metaplugin;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays Unity's part under Robolectric, as the game's C# scripts would. What Unity would
 * receive is what the Unity stand-in prints. Surefire's default includes leave it out; run it alone:
 * mvn -q test -Dtest=UnityHostExample -Dntrip.account='{...}' [-Dseconds=10] [-Drequest.url=... [-Drequest.body=...]]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        // Setting up the activity creates the UnityPlayer that records currentActivity, which the
        // next line reads.
        Robolectric.buildActivity(MetaActivity.class).setup();
        Activity activity = UnityPlayer.currentActivity;
        Thread delivery = NetworkDelivery.start(activity);

        MetaNtrip ntrip = new MetaNtrip();
        ntrip.setContext(activity);
        ntrip.setTransportType("default");
        ntrip.setAccount(System.getProperty("ntrip.account"));
        ntrip.addUnityLogCallback("MetaNtrip", "Log");
        ntrip.addUnityProcessCallback("MetaNtrip", "OnProcess");
        ntrip.start();
        // Integer.getInteger falls back to 10 when "seconds" is unset or not a number; one fake
        // GGA goes out per second.
        for (int i = 0; i < Integer.getInteger("seconds", 10); i++) {
            ntrip.sendFakeGGA();
            Thread.sleep(1000);
        }
        ntrip.stop();
        // Waits up to three seconds for the session's thread to finish after stop.
        ntrip.threadMain.join(3000);

        String url = System.getProperty("request.url");
        if (url != null) {
            MetaRequest request = new MetaRequest();
            request.setContext(activity);
            request.setTransportType("default");
            request.addUnityLogCallback("MetaRequest", "Log");
            request.addUnityProcessCallback("MetaRequest", "OnResponse");
            CountDownLatch answered = new CountDownLatch(1);
            // A Java callback beside the Unity one, used only to release the latch on the first
            // result of any code.
            request.addProcessCallback((code, data, msg) -> answered.countDown());
            String body = System.getProperty("request.body");
            if (body == null) request.FastGet(url);
            else request.FastPost(url, body);
            // After 15 s without an answer the run goes on without failing.
            answered.await(15, TimeUnit.SECONDS);
        }
        delivery.interrupt();
    }
}
