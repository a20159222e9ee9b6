/*
 * Reads network details for the app: the system default proxy host and port, the device's local
 * IPv4 address and its Wi-Fi address, and the active network type as a short label. Everything is
 * read from static platform APIs at call time, with nothing cached. The Wi-Fi and network-type
 * methods take their context from AppActivity.getInstance(), so they need that instance to exist.
 */
package com.lanveria.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lanveria.engine.made.AppActivity;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Access point (APN) proxy, local addresses and network type.
 */
public class APNUtil
{
    /** A setting that names the address this device advertises (e.g. 127.0.0.1 on one machine). */
    public static final String LOCAL_IP_SETTING = "lanveria.localIp";

    public static boolean hasProxy(Context context)
    {
        // A null or empty host counts as no proxy.
        return !TextUtils.isEmpty(getApnProxy(context));
    }

    public static String getApnProxy(Context context)
    {
        // The context argument is not used; the proxy comes from the global android.net.Proxy
        // settings.
        return Proxy.getDefaultHost();
    }

    public static int getApnPortInt(Context context)
    {
        // android.net.Proxy gives -1 when no default port is set, so getApnPort then returns "-1".
        return Proxy.getDefaultPort();
    }

    public static String getApnPort(Context context)
    {
        return String.valueOf(getApnPortInt(context));
    }

    /** The first non-loopback IPv4 address, "0.0.0.0" when there is none. */
    public static String getLocalIpAddress()
    {
        // A non-empty system property named by LOCAL_IP_SETTING wins over every interface address.
        String ip = System.getProperty(LOCAL_IP_SETTING);
        if (!TextUtils.isEmpty(ip))
        {
            return ip;
        }
        try
        {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                for (InetAddress address : Collections.list(ni.getInetAddresses()))
                {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address)
                    {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return "0.0.0.0";
    }

    /** The Wi-Fi address of this device. */
    public static String getInnerIpAddress()
    {
        Context context = AppActivity.getInstance();
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifi.getConnectionInfo().getIpAddress();
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
    }

    /** "wifi", "2g", "3g", "4g", "5g", "mobile" or "none". */
    public static String getNetworkType()
    {
        Context context = AppActivity.getInstance();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or one that is not connected, gives "none".
        if (info == null || !info.isConnected())
        {
            return "none";
        }
        // Only TYPE_WIFI gives "wifi"; every other connected type goes on to the subtype switch.
        if (info.getType() == ConnectivityManager.TYPE_WIFI)
        {
            return "wifi";
        }
        switch (info.getSubtype())
        {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2g";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "3g";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4g";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5g";
            // Subtypes not listed, including those of non-mobile networks, give "mobile".
            default:
                return "mobile";
        }
    }
}
