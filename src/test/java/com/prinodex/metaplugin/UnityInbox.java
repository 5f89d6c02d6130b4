/*
 * Redirects System.out from construction until close, so everything UnityPlayer.UnitySendMessage
 * prints can be searched. await polls the captured text every 50 ms for a message to one game
 * object and method that contains a fragment, and fails with the whole capture when the time runs
 * out; awaitCode parses that message as JSON.
 */
package com.prinodex.metaplugin;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.json.JSONObject;

/** Collects what the Unity stand-in prints, that is, what Unity would receive. */
public final class UnityInbox implements AutoCloseable {
    private final PrintStream original = System.out;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    public UnityInbox() {
        // Autoflush makes each println visible to text at once.
        System.setOut(new PrintStream(bytes, true));
    }

    public String text() {
        return bytes.toString();
    }

    /** Waits for a message to gameObject.method that contains the fragment, and returns it. */
    public String await(String target, String fragment, long millis) throws InterruptedException {
        String prefix = "[Unity] " + target + ": ";
        long end = System.currentTimeMillis() + millis;
        do {
            // The lookahead split keeps "[Unity] " at the head of each piece, so every piece is
            // one message and its trailing newline, which trim removes.
            for (String message : text().split("(?=\\[Unity\\] )")) {
                if (message.startsWith(prefix) && message.contains(fragment)) {
                    return message.substring(prefix.length()).trim();
                }
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        // fail throws, so the return below is never reached.
        fail("Unity received no " + target + " with " + fragment + " in:\n" + text());
        return null;
    }

    /** Waits for a process result with the given code, as the JSON that Unity receives. */
    public JSONObject awaitCode(String target, int code, long millis) throws Exception {
        // The fragment matches {"code":N, only when code is the first key in the printed JSON; for
        // N equal to 2 the fragment is {"code":2,.
        return new JSONObject(await(target, "{\"code\":" + code + ",", millis));
    }

    @Override
    public void close() {
        System.setOut(original);
    }
}
