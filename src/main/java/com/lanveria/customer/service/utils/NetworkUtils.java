/*
 * Reports connectivity facts from ConnectivityManager, WifiManager and the network interfaces. The
 * Android-service lookups catch every exception and fall back to false, "none" or "", so a missing
 * service or permission reads as no network. getIpAddress does the same and prints the stack
 * trace. getNetworkType maps the mobile subtype onto a generation label.
 */
package com.lanveria.customer.service.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Network type, addresses and connectivity for the client info and the connection log.
 */
public class NetworkUtils {
    public static boolean isConnected(Context context) {
        try {
            // Only the active network counts; a null active network gives false.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    /** "wifi", "2g", "3g", "4g", "5g", "mobile" or "none". */
    public static String getNetworkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return "none";
            }
            // A connected Wi-Fi network wins before the subtype is read; any other non-mobile type
            // falls into the subtype switch, where an unknown subtype gives "mobile".
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "wifi";
            }
            // Only the listed subtypes get a generation; others, such as HSPA+ or later EVDO
            // revisions, fall to "mobile".
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return "2g";
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    return "3g";
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return "4g";
                case TelephonyManager.NETWORK_TYPE_NR:
                    return "5g";
                default:
                    return "mobile";
            }
        } catch (Exception e) {
            return "none";
        }
    }

    public static String getMacAddress(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm.getConnectionInfo();
            // String.valueOf turns a null address into "null"; recent Android versions hand apps a
            // fixed placeholder instead of the hardware address.
            return info == null ? "" : String.valueOf(info.getMacAddress());
        } catch (Exception e) {
            return "";
        }
    }

    /** The first non-loopback IPv4 address, or "". */
    public static String getIpAddress() {
        try {
            // Interfaces are walked in the order the system lists them, and ones that are down are
            // not skipped, so with several interfaces the result depends on that order. A null
            // interface list ends in the catch and gives "".
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
