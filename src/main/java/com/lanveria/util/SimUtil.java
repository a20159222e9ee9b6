/*
 * Reads device and SIM identity through TelephonyManager, WifiManager and Settings.Secure, taking
 * the context from AppActivity.getInstance(). Each getter turns a null or withheld value into "",
 * so callers never get null. getDeviceId falls back from the IMEI to the Android id. getSimType
 * derives a carrier constant from the prefix of the subscriber id, or of the SIM operator code
 * when that id is too short.
 */
package com.lanveria.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.lanveria.engine.made.AppActivity;

/**
 * SIM card and device identity. A value the system withholds (no permission, API 29 and up)
 * reads as "".
 */
public class SimUtil
{
    /**
     * The only values getSimType returns.
     */
    public static final int SIM_TYPE_UNKNOWN = 0;
    public static final int SIM_TYPE_CMCC = 1;
    public static final int SIM_TYPE_UNICOM = 2;
    public static final int SIM_TYPE_TELECOM = 3;

    /**
     * A fresh TelephonyManager is fetched on each call, so it needs AppActivity's instance to
     * exist.
     */
    private static TelephonyManager telephony()
    {
        return (TelephonyManager) AppActivity.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static String orEmpty(String value)
    {
        return value == null ? "" : value;
    }

    /** The IMEI, or the Android id when the system withholds it. */
    @SuppressWarnings("deprecation")
    public static String getDeviceId()
    {
        try
        {
            // A SecurityException or an empty result moves on to the Android id below.
            String id = telephony().getDeviceId();
            if (id != null && id.length() > 0)
            {
                return id;
            }
        } catch (SecurityException e)
        {
            // withheld on API 29 and up
        }
        return orEmpty(Settings.Secure.getString(AppActivity.getInstance().getContentResolver(),
                Settings.Secure.ANDROID_ID));
    }

    @SuppressWarnings("deprecation")
    public static String getPhoneNumbers()
    {
        try
        {
            return orEmpty(telephony().getLine1Number());
        } catch (SecurityException e)
        {
            return "";
        }
    }

    @SuppressWarnings("deprecation")
    public static String getLocalMacAddress()
    {
        try
        {
            WifiManager wifi = (WifiManager) AppActivity.getInstance().getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            // Any exception here, including one from a missing Wi-Fi service, gives "".
            return orEmpty(wifi.getConnectionInfo().getMacAddress());
        } catch (Exception e)
        {
            return "";
        }
    }

    /** The subscriber id (IMSI). */
    public static String getSimOperator()
    {
        try
        {
            return orEmpty(telephony().getSubscriberId());
        } catch (SecurityException e)
        {
            return "";
        }
    }

    /** The SIM serial number (ICCID). */
    public static String getSimSerialNumber()
    {
        try
        {
            return orEmpty(telephony().getSimSerialNumber());
        } catch (SecurityException e)
        {
            return "";
        }
    }

    /** The carrier from the subscriber id, else from the SIM operator code. */
    public static int getSimType()
    {
        String imsi = getSimOperator();
        // A withheld subscriber id reads as "", which is shorter than five characters, so the SIM
        // operator code from the TelephonyManager is tried instead.
        if (imsi.length() < 5)
        {
            imsi = orEmpty(telephony().getSimOperator());
        }
        // Only the first five digits matter: for example, "460011234567890" matches "46001" and
        // gives SIM_TYPE_UNICOM, while an empty or unmatched value gives SIM_TYPE_UNKNOWN.
        if (imsi.startsWith("46000") || imsi.startsWith("46002") || imsi.startsWith("46007"))
        {
            return SIM_TYPE_CMCC;
        }
        if (imsi.startsWith("46001") || imsi.startsWith("46006"))
        {
            return SIM_TYPE_UNICOM;
        }
        if (imsi.startsWith("46003") || imsi.startsWith("46005") || imsi.startsWith("46011"))
        {
            return SIM_TYPE_TELECOM;
        }
        return SIM_TYPE_UNKNOWN;
    }
}
