/*
 * Selects an Android network by transport type (Wi-Fi, cellular, or any internet-capable one)
 * through ConnectivityManager, then either binds the whole process to it or hands it back to the
 * caller. A Network returned by requestNetwork can be passed to createOkHttpClient so that HTTP
 * sockets and DNS lookups both go over that network. heldRequests keeps one live request callback
 * per transport type and is shared by every caller thread. The other helpers report whether a VPN
 * network exists or whether mobile data is switched on, and list the permissions these calls rely
 * on.
 */
package com.prinodex.metaplugin.common;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class MetaNet {
    public enum TransportType {
        WIFI,
        CELLULAR,
        DEFAULT
    }

    public static TransportType toTransportType(String transportType) {
        // Locale.ROOT keeps uppercasing independent of the device locale, so "wifi" maps to WIFI.
        // A name outside the enum makes valueOf throw IllegalArgumentException, and a null string
        // throws NullPointerException.
        transportType = transportType.toUpperCase(Locale.ROOT);
        return TransportType.valueOf(transportType);
    }

    public static void bindProcessToNetwork(Context context,String type) {
        bindProcessToNetwork(context,toTransportType(type));
    }

    /**
     * DEFAULT adds no transport, so any network with internet capability matches. Binding happens
     * later, when onAvailable fires on the callback, so this method returns before the process is
     * bound.
     */
    public static void bindProcessToNetwork(Context context,TransportType type) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        if (type == TransportType.CELLULAR) {
            builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        } else if (type == TransportType.WIFI) {
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        }
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

        connectivityManager.requestNetwork(builder.build(),
                new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        connectivityManager.bindProcessToNetwork(network);
                    }
                });
    }

    /**
     * Guarded by synchronizing on the map itself. Each entry is the callback whose request is
     * still registered for that type.
     */
    private static final Map<TransportType, ConnectivityManager.NetworkCallback> heldRequests = new HashMap<>();

    /**
     * Blocks the calling thread for up to 10 seconds. Returns null if onUnavailable fires first. A
     * timeout is reported as InterruptedException. The request stays registered, holding its
     * network, until the next request of the same type replaces it.
     */
    public static Network requestNetwork(Context context, TransportType type)
            throws InterruptedException {
        ConnectivityManager manager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        if (type == TransportType.CELLULAR) {
            builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        } else if (type == TransportType.WIFI) {
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        }
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        NetworkRequest request = builder.build();

        final CountDownLatch latch = new CountDownLatch(1);
        // The one-element array lets the callback hand the network back to this thread. It stays
        // null if onUnavailable fires instead.
        final Network[] networks = new Network[1];

        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                networks[0] = network;
                latch.countDown();
            }

            @Override
            public void onUnavailable() {
                latch.countDown();
            }
        };
        manager.requestNetwork(request, callback);
        // The new request is registered first, then it replaces the map entry and the previous
        // request of the same type is unregistered, so this method leaves at most one request per
        // type registered.
        synchronized (heldRequests) {
            ConnectivityManager.NetworkCallback replaced = heldRequests.put(type, callback);
            if (replaced != null) manager.unregisterNetworkCallback(replaced);
        }

        // The latch counts down only once, so whichever of onAvailable or onUnavailable fires
        // first releases the wait.
        if (!latch.await(10, TimeUnit.SECONDS)) {
            throw new InterruptedException("Timeout waiting for mobile network");
        }

        return networks[0];
    }

    public static OkHttpClient createOkHttpClient() {
        return new OkHttpClient();
    }

    /**
     * 创建绑定到指定网络的 OkHttpClient
     */
    public static OkHttpClient createOkHttpClient(Network network) {
        // The socket factory sends connections over the given network, and the DNS lambda resolves
        // names through that network as well. Connect, read and write each time out after one
        // second.
        return new OkHttpClient.Builder()
                .socketFactory(network.getSocketFactory())
                .dns(hostname -> {
                    List<InetAddress> ipAddressList = Arrays.asList(network.getAllByName(hostname));
                    DebugTools.log("NetworkDns List : " + ipAddressList);
                    return ipAddressList;
                })
                .connectTimeout(1, TimeUnit.SECONDS)
                .readTimeout(1, TimeUnit.SECONDS)
                .writeTimeout(1, TimeUnit.SECONDS)
                .build();
    }

    public static boolean isVpnEnabled(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            // Returns true at the first network that carries VPN transport. A missing
            // ConnectivityManager or no match gives false.
            for (Network network : connectivityManager.getAllNetworks()) {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    return true; // VPN 网络被启用
                }
            }
        }
        return false; // 未启用 VPN 网络
    }

    public static boolean isCellularEnabled(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            // getMobileDataEnabled is looked up and called by reflection. Any failure is printed
            // and falls through to false, so false can mean either that data is off or that the
            // state could not be read.
            try {
                // 获取 ConnectivityManager 类的 Class 对象
                Class<?> cmClass = connectivityManager.getClass();
                // 获取 getMobileDataEnabled 方法
                Method getMobileDataEnabledMethod = cmClass.getDeclaredMethod("getMobileDataEnabled");
                // 设置方法可访问
                getMobileDataEnabledMethod.setAccessible(true);
                // 调用方法获取移动数据网络开关状态
                return (boolean) getMobileDataEnabledMethod.invoke(connectivityManager);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false; // 默认返回 false
    }

    public static final String[] requiredPermissions = new String[]{
            Manifest.permission.INTERNET,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.CHANGE_NETWORK_STATE,
            Manifest.permission.WRITE_SETTINGS
    };
}
