package com.lanveria.customer.service.service;

/**
 * Where the MQTT client writes its trace.
 */
public interface Logger {
    void logInfo(String tag, String message);

    void logError(String tag, String message);

    void logError(String tag, String message, Exception e);
}
