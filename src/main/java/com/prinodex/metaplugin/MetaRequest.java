/*
 * Sends one HTTP GET, or a POST with a JSON body, asynchronously through an OkHttp client bound to
 * a network chosen by transport type. The result is reported through process: 0 with the response
 * body on success, -2 when the call fails, -3 on a non-2xx status or a failed body read, and -4
 * when building the request or getting the network throws. Context and transport type must be set
 * before either call.
 */
package com.prinodex.metaplugin;

import android.content.Context;
import android.net.Network;

import com.prinodex.metaplugin.common.DebugTools;
import com.prinodex.metaplugin.common.MetaNet;
import com.prinodex.metaplugin.common.callbacks.Loggable;
import com.prinodex.metaplugin.common.callbacks.Processable;
import com.prinodex.metaplugin.common.callbacks.UnityCallbackSupport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MetaRequest implements UnityCallbackSupport {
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

    private Context context;
    private Network network;
    /**
     * Replaced on every request, so each call gets its own network request and client.
     */
    private OkHttpClient okHttpClient;
    MetaNet.TransportType transportType;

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
     * Returns at once; the result arrives later on an OkHttp callback thread. A 404 reply, for
     * example, throws "HTTP 404" inside onResponse and ends up as process(-3, "", msg).
     */
    public void FastGet(String _url) {
        try {
            final Request request = new Request.Builder().url(_url).build();
            network = MetaNet.requestNetwork(context, transportType);
            okHttpClient = MetaNet.createOkHttpClient(network);
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    String msg = "[" + DebugTools.__Method__() + "] " + e;
                    process(-2, "", msg);
                    log(msg);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        // isSuccessful covers only codes 200 to 299; any other code is sent into
                        // the -3 path by throwing.
                        if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                        String str = response.body().string();
                        String msg = "request successfully! \nurl=" + request.url() + "\nresponse=" + str;
                        // On success the data argument is the body and the message is empty; the
                        // text with the URL goes only to the log.
                        process(0, str, "");
                        log(msg);
                    } catch (IOException e) {
                        String msg = "[" + DebugTools.__Method__() + "] " + e;
                        process(-3, "", msg);
                        log(msg);
                    }
                }
            });
        } catch (Exception e) {
            String msg = "[" + DebugTools.__Method__() + "] " + e;
            process(-4, "", msg);
            log(msg);
        }
    }


    /**
     * Same flow and codes as FastGet; the string is not checked as JSON, so malformed text is
     * posted as it is with the JSON content type.
     */
    public void FastPost(String _url, String _postJsonString) {
        try {
            RequestBody body = RequestBody.create(_postJsonString, MediaType.parse("application/json; charset=utf-8"));
            final Request request = new Request.Builder().url(_url).post(body).build();
            network = MetaNet.requestNetwork(context, transportType);
            okHttpClient = MetaNet.createOkHttpClient(network);
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    String msg = "[" + DebugTools.__Method__() + "] " + e;
                    process(-2, "", msg);
                    log(msg);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        // Non-2xx replies are turned into the -3 outcome, the same as a failed
                        // body read.
                        if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                        String str = response.body().string();
                        String msg = "request successfully! \nurl=" + request.url() + "\nresponse=" + str;
                        process(0, str, "");
                        log(msg);
                    } catch (IOException e) {
                        String msg = "[" + DebugTools.__Method__() + "] " + e;
                        process(-3, "", msg);
                        log(msg);
                    }
                }
            });
        } catch (Exception e) {
            String msg = "[" + DebugTools.__Method__() + "] " + e;
            process(-4, "", msg);
            log(msg);
        }
    }

}
