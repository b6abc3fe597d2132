/*
 * Classifies the device's current connection and keeps the result in static fields that the HTTP
 * code reads. refreshNetworkState sets networkType and networkName from the platform's active
 * network. is2G, isNetworkAvailable and checkNetwork then read networkType, and createConnection
 * uses is2G and getProxyUrl to route requests through a proxy. The fields hold whatever the last
 * refresh or checkNetwork wrote. The MAC address helper does not touch this state.
 */
package com.torleto.platform.account;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.torleto.platform.PlatformContext;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.AppLogs;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkState {
    /**
     * Label written together with networkType: empty for no network, otherwise "wifi", "2g", "3g",
     * "4g" or "unknow".
     */
    public static String networkName = "";
    /**
     * Codes: 0 for no usable network, 1 for connected but unclassified, 2 to 4 for 2G, 3G and 4G
     * mobile, and 5 for Wi-Fi. It is also 0 before any refresh.
     */
    public static int networkType = 0;
    /**
     * Set for the slowest 2G subtypes (CDMA, EDGE, GPRS) and cleared at the start of each refresh.
     */
    static boolean isSlow = false;

    /**
     * Returns the active network, or null for a null context or any platform exception.
     */
    private static NetworkInfo getActiveNetworkInfo2(Context context) {
        if (context == null) {
            return null;
        }

        NetworkInfo networkInfo = null;
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            networkInfo = connectivity.getActiveNetworkInfo();
        } catch (Exception e) {
        }

        return networkInfo;
    }

    /**
     * Returns true when the connection counts as Wi-Fi and records 5 in networkType;
     * getNetworkType returns 1 for ConnectivityManager.TYPE_WIFI. With force the platform is
     * always queried. Otherwise a stored 5 answers at once, and the platform is queried only when
     * the stored code is 0 or 1, so a stored mobile code returns false without a query.
     */
    public static boolean checkNetwork(boolean force) {
        if (force) {
            if (NetworkState.getNetworkType() == 1) {
                networkType = 5;
                return true;
            }
        } else {
            if (networkType == 5) {
                return true;
            }

            if ((networkType == 0) || (networkType == 1)) {
                if (NetworkState.getNetworkType() == 1) {
                    networkType = 5;
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the active network's platform type constant, or -1 when there is none or the query
     * throws.
     */
    public static int getNetworkType() {
        try {
            Context context = PlatformContext.getApplication();
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                return networkInfo.getType();
            }
        } catch (Exception e) {
            AppLogs.logException(e);
        }

        return -1;
    }

    /**
     * Returns the Wi-Fi MAC address or an empty string. Below API 23 it asks WifiManager. From API
     * 23 it walks the network interfaces and returns only the address of the one named wlan0, as
     * upper-case hex pairs joined by colons; bytes 0x0A and 0x1B give 0A:1B.
     */
    public static String getMacAddress2() {
        if (Build.VERSION.SDK_INT < 23) {
            // 6.0以前的版本
            try {
                // 获取无线网卡管理器
                WifiManager wifi = (WifiManager) PlatformContext.getApplication().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifi.getConnectionInfo();
                String address = wifiInfo.getMacAddress();

                if (address != null) {
                    return address;
                }

                return "";
            } catch (Exception e) {
                AppLogs.logException(e);
            }
        } else {
            // 6.0之后的版本
            try {
                Enumeration<NetworkInterface> nilist = NetworkInterface.getNetworkInterfaces();
                while (nilist.hasMoreElements()) {
                    NetworkInterface ni = nilist.nextElement();
                    byte[] mac = ni.getHardwareAddress();

                    if ((mac != null) && (mac.length != 0)) {
                        StringBuilder buffer = new StringBuilder();
                        for (byte aMac : mac) {
                            buffer.append(String.format("%02X:", aMac));
                        }

                        if (buffer.length() > 0) {
                            // Drops the trailing colon left by the format loop.
                            buffer.deleteCharAt(buffer.length() - 1);
                        }

                        String ans = buffer.toString();
                        // 过滤掉移动网络情况
                        if (ni.getName().equals("wlan0")) {
                            return ans;
                        }
                    }
                }
            } catch (SocketException e) {
            }
        }

        return "";
    }

    /**
     * True only for the 2G code set by refreshNetworkState; createConnection then routes requests
     * through the proxy.
     */
    public static boolean is2G() {
        return (networkType == 2);
    }

    public static boolean isNetworkReady() {
        return isNetworkAvailable(false);
    }

    /**
     * With strict false and a stored networkType other than 0, this returns true without a query.
     * Otherwise it asks the platform: non-strict needs the network to be available, and strict
     * also needs it connected in the CONNECTED or CONNECTING state. A missing context, no active
     * network or an exception gives false.
     */
    public static boolean isNetworkAvailable(boolean strict) {
        if (strict || (networkType == 0)) {
            try {
                Context context = PlatformContext.getApplication();
                if (context == null) {
                    return false;
                }

                NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                if (networkInfo != null) {
                    if (networkInfo.isAvailable()) {
                        if (strict) {
                            if ((networkInfo != null) && networkInfo.isConnected()) {
                                if (NetworkInfo.State.CONNECTED.equals(networkInfo.getState()) || NetworkInfo.State.CONNECTING.equals(networkInfo.getState())) {
                                    return true;
                                }

                                return false;
                            } else {
                                return false;
                            }
                        } else {
                            return true;
                        }
                    }

                    return false;
                }
            } catch (Exception e) {
                AppLogs.logException(e);
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Reclassifies the active network. No network, or an unavailable one, gives code 0 and an
     * empty name, and connected Wi-Fi gives 5. Connected mobile is graded by subtype, and anything
     * else, including an available but unconnected network, ends as 1 with "unknow".
     */
    public static void refreshNetworkState() {
        int subType = -1;

        isSlow = false;
        Context context = PlatformContext.getApplication();
        NetworkInfo networkInfo = getActiveNetworkInfo2(context);
        if ((networkInfo == null) || !networkInfo.isAvailable()) {
            networkName = "";
            networkType = 0;
            return;
        }

        try {
            if (networkInfo != null) {
                subType = networkInfo.getSubtype();
            }

            if ((networkInfo != null) && networkInfo.isConnected()) {
                if ("WIFI".equalsIgnoreCase(networkInfo.getTypeName())) {
                    networkName = "wifi";
                    networkType = 5;
                    return;
                } else if ((networkInfo.getTypeName() != null) && networkInfo.getTypeName().toLowerCase().contains("mobile")) {
                    // Cases that break fall through to the 2G result after the switch; cases that
                    // return skip it.
                    switch (subType) {
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                            // Only these subtypes mark the link slow; the 1x and iDEN cases also
                            // end as 2G but not slow.
                            isSlow = true;
                            break;
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            // 1x的属于2.5
                            break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                            networkName = "3g";
                            networkType = 3;
                            return;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                        case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                        case 19:
                        {
                            networkName = "4g";
                            networkType = 4;
                            return;
                        }
                        // An unlisted mobile subtype is recorded as unclassified, not as 2G.
                        default:
                            networkName = "unknow";
                            networkType = 1;
                            return;
                    }

                    networkName = "2g";
                    networkType = 2;
                    return;
                }
            }
        } catch (Exception e) {
            // ignored
        }

        networkName = "unknow";
        networkType = 1;
    }

    public static String getProxyUrl() {
        try {
            String proxyHost = Proxy.getDefaultHost();
            int proxyPort = Proxy.getDefaultPort();

            if (!StringUtils.isEmptySafe(proxyHost) && (proxyPort >= 0)) {
                return "http://" + proxyHost + ":" + proxyPort;
            }
        } catch (Exception e) {
        }

        if ("ctwap".equals(networkName)) {
            return "http://10.0.0.200:80";
        }

        return "http://10.0.0.172:80";
    }
}
