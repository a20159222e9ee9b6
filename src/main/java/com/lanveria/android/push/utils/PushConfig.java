/*
 * Holds mutable public static settings and key names shared across the push code, with a weak
 * reference to a Context so that storing it does not keep that Context from being collected.
 */
package com.lanveria.android.push.utils;

import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * 配置类
 */
public class PushConfig {
    public static WeakReference<Context> contextRef; //上下文

    public static String clientIdKey = "clientId"; //clientId 的key值

    public static String trueKey = ""; //默认值

    public static int typeStatus = 10;

    public static int typeAppMessage = 1;

    public static int statusLoginSucceed = 1;

    public static int statusConnectFailed = 0;

    public static int timeoutSeconds = 30;

    public static String currentNetworkTagKey = "currentNetworkTag"; //当前链接方式的key

    public static String turnOnServiceKey = "TURN_ON_SERVICE"; //广播消息key通知服务开启

    public static boolean enabled = true;
}
