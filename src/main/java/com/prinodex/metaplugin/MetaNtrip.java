/*
 * NTRIP client that opens a socket on a network chosen by transport type, sends one HTTP-style
 * request with Basic credentials, then streams the newest GGA sentence up and forwards every
 * incoming RTCM chunk as Base64 through process with an NtripDataFlag code. start() spawns a main
 * thread which, for each connection round, runs a send thread and a receive thread over the same
 * socket. All three poll the volatile run flag. The receiver sets hasSendHeader when "200 OK"
 * arrives, and that switches the sender from header mode to GGA mode. Context, transport type and
 * account must be set before start().
 */
package com.prinodex.metaplugin;

import android.content.Context;
import android.net.Network;

import com.prinodex.metaplugin.common.DebugTools;
import com.prinodex.metaplugin.common.GGA;
import com.prinodex.metaplugin.common.MetaNet;
import com.prinodex.metaplugin.common.TimeCost;
import com.prinodex.metaplugin.common.Utils;
import com.prinodex.metaplugin.common.callbacks.Loggable;
import com.prinodex.metaplugin.common.callbacks.Processable;
import com.prinodex.metaplugin.common.callbacks.UnityCallbackSupport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class MetaNtrip implements UnityCallbackSupport {
    /**
     * Codes passed as the first argument of process; Connected goes with every RTCM payload, not
     * only the first one.
     */
    public static final class NtripDataFlag {
        public static final int Unknown = -1;
        public static final int Disconnected = 0;
        public static final int Connecting = 1;
        public static final int Connected = 2;
        public static final int SourceTableUpdated = 3;
    }

    /**
     * Caster connection settings; both setters make mount_point start with "/".
     */
    public static class NtripAccount {
        public String account = "";
        public String password = "";
        public String ip = "";
        public int port = 0;
        public String mount_point = "";
    }

    public static final String[] requiredPermissions = MetaNet.requiredPermissions;

    private List<Loggable.LogCallback> logCallbacks = new ArrayList<>();
    private List<Processable.ProcessCallback> processCallbacks = new ArrayList<>();

    @Override
    public List<Loggable.LogCallback> getLogCallbacks() {
        return logCallbacks;
    }

    @Override
    public List<Processable.ProcessCallback> getProcessCallback() {
        return processCallbacks;
    }

    Context context;
    MetaNet.TransportType transportType;
    NtripAccount account;
    /**
     * Newest unsent GGA sentence: sendGGA writes it and taskSend takes and clears it under this
     * object's lock, so older sentences that were never sent are overwritten.
     */
    String GGA;
    /**
     * Cleared by stop(), by the retry limit in taskMain, and never reset except by start().
     */
    volatile boolean run;
    /**
     * False until the receiver sees "200 OK"; taskSend resets it for every new socket, so each
     * round starts in header mode.
     */
    volatile boolean hasSendHeader;
    /**
     * Counts rounds, including rounds that ended normally, so the default of 1 ends the main
     * thread after the first connection closes; zero or a negative value never equals the counter,
     * so rounds repeat until stop().
     */
    int maxRetryCount = 1;
    Socket socket;
    Network network;
    Thread threadMain, threadSend, threadReceive;

    TimeCost timeCost = new TimeCost("GGA2RTCM");

    public MetaNtrip() {
    }

    public void setContext(Context ctx) {
        context = ctx;

    }

    public void setTransportType(String transportType) {
        this.transportType = MetaNet.toTransportType(transportType);
    }

    public void setTransportType(MetaNet.TransportType transportType) {
        this.transportType = transportType;
    }

    /**
     * A missing key or wrong type throws inside the try and is only logged, leaving account partly
     * filled with the NtripAccount defaults; a mount point "RTCM3" is stored as "/RTCM3".
     */
    public void setAccount(String json) {
        try {
            this.account = new NtripAccount();
            JSONObject jsonObject = new JSONObject(json);
            this.account.account = jsonObject.getString("account");
            this.account.password = jsonObject.getString("password");
            this.account.ip = jsonObject.getString("ip");
            this.account.port = jsonObject.getInt("port");
            this.account.mount_point = jsonObject.getString("mount_point");
            this.account.mount_point = this.account.mount_point.startsWith("/") ? this.account.mount_point : "/" + this.account.mount_point;
            // keep the password out of the log
            jsonObject.put("password", "***");
            log(jsonObject.toString());
        } catch (Exception e) {
            log(e.toString());
        }
    }

    /**
     * Changes the caller's object in place; a null mount_point throws NullPointerException here.
     */
    public void setAccount(NtripAccount account) {
        account.mount_point = account.mount_point.startsWith("/") ? account.mount_point : "/" + account.mount_point;
        this.account = account;
    }

    public void setMaxRetryCount(int count) {
        maxRetryCount = count;
    }

    public boolean isRun() {
        return run;
    }

    /**
     * The fields are read when the new thread runs; calling start() twice gives two main threads
     * sharing socket, GGA and flags.
     */
    public void start() {
        run = true;
        threadMain = new Thread(() -> taskMain(context, transportType, account));
        threadMain.start();
    }

    /**
     * Only clears the flag: each thread stops at its next loop check, so a receiver blocked in
     * read waits until data arrives or the socket fails.
     */
    public void stop() {
        run = false;
    }


    /**
     * Each round reports Connecting, opens the socket, runs both workers until both end, then
     * closes the socket. With maxRetryCount 3, rounds run at retry 0, 1 and 2; after the third the
     * counter reaches 3 and run is cleared. Rounds are separated by a 5 s pause, plus 1 s after a
     * socket closes without error.
     */
    private void taskMain(Context context, MetaNet.TransportType transportType, NtripAccount account) {
        int retry = 0;
        while (run) {
            try {
                String msg = "[" + DebugTools.__Method__() + "] create new network and socket! retry [" + retry + "/" + maxRetryCount + "]";
                process(NtripDataFlag.Connecting, "", msg);
                log(msg);
                network = MetaNet.requestNetwork(context, transportType);
                socket = network.getSocketFactory().createSocket(account.ip, account.port);
                socket.setKeepAlive(true);
                threadSend = new Thread(() -> taskSend(socket, account));
                threadReceive = new Thread(() -> taskReceive(socket));
                threadSend.start();
                threadReceive.start();
                // Waiting for both workers keeps the socket open until neither of them uses it.
                threadSend.join();
                threadReceive.join();
                if (!socket.isClosed()) {
                    socket.close();
                }
                if (!run) {
                    log("[" + DebugTools.__Method__() + "] stop all tasks, exit!");
                    return;
                }
                log("[" + DebugTools.__Method__() + "] socket is closed, sleep a little while!");
                Thread.sleep(1000);
            } catch (Exception e) {
                String msg = "[" + DebugTools.__Method__() + "] " + e;
                process(NtripDataFlag.Disconnected, "", msg);
                log(msg);
            }
            retry += 1;
            if (retry == maxRetryCount) {
                run = false;
                break;
            } else {
                try {
                    Thread.sleep(5000);
                } catch (Exception e) {
                    log("[" + DebugTools.__Method__() + "] " + e);
                }
            }
        }

    }

    /**
     * The header is built once per socket and set to null after it is written, so it is never sent
     * twice on the same connection.
     */
    private void taskSend(Socket socket, NtripAccount account) {
        String request = toRequestHeader(account);
        hasSendHeader = false;
        try (OutputStream os = socket.getOutputStream()) {
            while (run) {
                if (socket.isClosed()) {
                    log("[" + DebugTools.__Method__() + "] socket is closed, exit " + DebugTools.__Method__());
                    break;
                }
                if (!hasSendHeader) {
                    // the request goes once; then wait for the caster's answer
                    if (request != null) {
                        // keep the credentials out of the log
                        log(request.replaceAll("Authorization: Basic [^\\r\\n]*", "Authorization: Basic ***"));
                        os.write(request.getBytes());
                        os.flush();
                        request = null;
                    }
                    // Waits in 500 ms steps until the receiver has seen the caster's reply.
                    Thread.sleep(500);
                } else {
                    String gga;
                    synchronized (this) {
                        gga = GGA;
                        GGA = null;
                    }
                    // A null value means nothing new since the last send; strings not starting
                    // with "$" are dropped without being sent.
                    if (gga != null && gga.startsWith("$")) {
                        os.write(gga.getBytes());
                        os.flush();
                    }
                }
                // Sets the pace of GGA polling to about every 10 ms.
                Thread.sleep(10);
            }
        } catch (Exception e) {
            String msg = "[" + DebugTools.__Method__() + "] " + e;
            process(NtripDataFlag.Disconnected, "", msg);
            log(msg);
        }
    }

    /**
     * Each read of up to 10 KiB is forwarded as one RTCM chunk, so the size of a chunk depends on
     * how the bytes arrive.
     */
    private void taskReceive(Socket socket) {
        int maxBufferSize = 1024 * 10;
        byte[] buffer = new byte[maxBufferSize];
        try (InputStream is = socket.getInputStream()) {
            while (run) {
                if (socket.isClosed()) {
                    log("[" + DebugTools.__Method__() + "] socket is closed, exit " + DebugTools.__Method__());
                    break;
                }
                int len = is.read(buffer, 0, maxBufferSize);
                // End of stream ends this worker, which lets taskMain close the socket and start
                // the next round.
                if (len < 0) break;
                if (len > 0) {
                    if (!hasSendHeader) {
                        String str = new String(buffer, 0, len);
                        if (str.contains("200 OK")) {
                            hasSendHeader = true;

                            if (str.contains("SOURCETABLE")) {
                                // keep reading until the whole source table arrives, about one second at most
                                int timeLimit = 1000;
                                int time = 0;
                                // Each pass sleeps 10 ms and adds 10 to time until it reaches
                                // 1000, so at most 100 extra reads are made; time spent blocked in
                                // read is not counted.
                                while (!str.contains("ENDSOURCETABLE")) {
                                    Thread.sleep(10);
                                    len = is.read(buffer, 0, maxBufferSize);
                                    if (len < 0) break;
                                    str += new String(buffer, 0, len);
                                    time += 10;
                                    if (time >= timeLimit) break;
                                }
                                process(NtripDataFlag.SourceTableUpdated, str, "get mount point source table");
                            }

                            log(str);
                        } else {
                            // A reply without "200 OK" is reported as Disconnected, but
                            // hasSendHeader stays false and the loop keeps reading.
                            String msg = "send NTRIP request header but receive no '200 OK', raw data=" + str;
                            process(NtripDataFlag.Disconnected, "", msg);
                            log(msg);
                        }
                        continue;
                    }
                    // Pairs with the tic in sendGGA to measure the time from GGA to RTCM.
                    timeCost.toc();
                    byte[] rtcm = Arrays.copyOfRange(buffer, 0, len);
                    // Chunks for which getTimeCost reports a negative value are dropped without
                    // reaching process.
                    if (timeCost.getTimeCost() < 0)
                        continue;
                    log(timeCost.printTimeCost());
                    String msg = "read RTCM successfully (raw RTCM len is " + len + ")";
                    process(NtripDataFlag.Connected, Utils.base64Encode(rtcm), msg);
                    log(msg);
                }

            }
        } catch (IOException | InterruptedException e) {
            String msg = "[" + DebugTools.__Method__() + "] " + e;
            process(NtripDataFlag.Disconnected, "", msg);
            log(msg);
        }
    }

    /**
     * Synchronized with the swap in taskSend; the timer also restarts here, so a newer GGA sent
     * before the next RTCM chunk resets the measurement.
     */
    public synchronized void sendGGA(String gga) {
        timeCost.tic();
        this.GGA = gga;
    }

    public void sendFakeGGA() {
        GGA gga = new GGA();
        gga.genFakeInfo();
        String _fake = gga.getGGA();
        sendGGA(_fake);
        log(_fake);
    }


    /**
     * For mount "/RTCM3", user "u" and password "p" this yields "GET /RTCM3 HTTP/1.1", the
     * User-Agent line, "Authorization: Basic " plus the Base64 of "u:p", the Host line, and an
     * empty line that ends the header.
     */
    String toRequestHeader(NtripAccount account) {
        String ret = "";
        ret += String.format("GET %s HTTP/1.1\r\n", account.mount_point);
        ret += String.format("User-Agent: %s\r\n", "NTRIP Client/1.0");
        ret += String.format("Authorization: Basic %s\r\n", Utils.base64Encode((account.account + ":" + account.password).getBytes()));
        ret += String.format("Host: %s:%d\r\n", account.ip, account.port);
        ret += "\r\n";
        return ret;
    }
}
