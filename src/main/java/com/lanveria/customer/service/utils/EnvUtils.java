package com.lanveria.customer.service.utils;

/**
 * The non-SSL switch: MQTT over tcp on port 3333 and plain-http URLs. Set by the system
 * property "lanveria.kefu.nonssl" (true/false); off by default.
 */
public class EnvUtils {
    public static boolean isNonSslMode() {
        return Boolean.parseBoolean(System.getProperty("lanveria.kefu.nonssl", "false"));
    }
}
