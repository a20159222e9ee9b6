package com.lanveria.godsdk.core;

/**
 * The roles a plugin can serve through SDKPluginProtocol.getPluginByType.
 */
public enum PluginType {
    SDK, ACCOUNT, IAP, PUSH, ANALYTICS
}
