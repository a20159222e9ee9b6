/*
 * Holds the chat client's configuration: protocol keys, MQTT topic suffixes, database column
 * names, request codes and the per-environment TCP hosts and HTTP/HTTPS URL prefixes. TriggerCall
 * selects one of five connection modes for either the domestic or the abroad deployment. It points
 * the mutable HTTP_URL_PREFIX at a plain-HTTP base URL and returns the matching TCP host.
 * setSecurityAccess does the same with HTTPS bases and returns the host paired with the SSL port.
 * Each setter then rebuilds the derived endpoint fields from HTTP_URL_PREFIX.
 * setSecurityAccessToken must run after setSecurityAccess so the tokenized endpoints use the HTTPS
 * prefix it chose.
 */
package com.lanveria.customer.service.main;

import android.util.Pair;

import com.lanveria.customer.service.utils.DeviceIds;

/**
 * 常量配置
 */
public class Constant {
    //连接配置 debug;pre;temp;official;exp
    public static final String NO_VALUE = "";
    /**
     * Connection mode names are matched with case-sensitive equals() in TriggerCall and
     * setSecurityAccess, so a value such as "Debug" falls through to the default branch.
     */
    public static final String CONNECT_MODEL_DEBUG = "debug";
    public static final String CONNECT_MODEL_PRE_RELEASE = "pre";
    public static final String CONNECT_MODEL_TEMP = "temp";
    public static final String CONNECT_MODEL_OFFICIAL = "official";
    public static final String CONNECT_MODEL_EXP = "exp";

    /**
     * TCP broker hosts, one domestic and one abroad per mode, are chosen by the isAbroad argument
     * of TriggerCall and setSecurityAccess.
     */
    public static final String CONNECT_TCP_HOST = "cs-cn.game-cs.example";
    public static final String CONNECT_TCP_HOST_ABROAD = "cs-usa.game-cs.example";
    public static final String CONNECT_TCP_HOST_PRE_Release_ABROAD = "cs-pre-usa.game-cs.example";
    public static final String CONNECT_TCP_HOST_PRE_Release = "cs-pre.game-cs.example";
    public static final String CONNECT_TCP_PRE_Release_PORT = "3333";
    public static final String CONNECT_TCP_PRE_Release_SSL_PORT = "3334";
    public static final String CONNECT_TCP_PRE_ABROAD_Release_PORT = "3333";
    public static final String CONNECT_TCP_PRE_Release_ABROAD_SSL_PORT = "3334";
    public static final String CONNECT_TCP_HOST_TEST = "cs-test.game-cs.example";
    public static final String CONNECT_TCP_HOST_TEMP = "cs-cn-temp.game-cs.example";
    public static final String CONNECT_TCP_HOST_TEMP_ABROAD = "cs-usa-temp.game-cs.example";
    public static final String CONNECT_TCP_HOST_TEST_ABROAD = "cs-test-usa.game-cs.example";
    public static final String CONNECT_TCP_HOST_EXP = "cs-exp.game-cs.example";
    public static final String CONNECT_TCP_HOST_EXP_ABROAD = "cs-exp.game-cs.example";
    /**
     * Ports are kept as strings. setSecurityAccess returns CONNECT_TCP_SSL_PORT as the second
     * element of its Pair for every mode.
     */
    public static final String CONNECT_TCP_PORT = "3333";
    public static final String CONNECT_TCP_SSL_PORT = "3334";
    //Mq
    public static final String CHAT_READY_REQUEST_TOPIC_SUFFIX = "/msg/chatready";
    public static final String CHAT_READY_RESPONSE_TOPIC_SUFFIX = "/msg/chatreadyresp";
    /**
     * The suffix ends in the MQTT single-level wildcard, so one subscription built from it matches
     * every topic exactly one level under the "/msg/" path, including chat, chatreadyresp and
     * loginresp.
     */
    public static final String SUBSCRIBE_TOPIC_SUFFIX = "/msg/+";
    public static final String CHAT_MESSAGE_ACK_TOPIC_SUFFIX = "/act/chatack";
    public static final String CHAT_MESSAGE_TOPIC_SUFFIX = "/msg/chat";
    public static final String Function_MESSAGE_TOPIC_SUFFIX = "/msg/function";
    public static final String FUNCTION_MESSAGE_RESPONSE_TOPIC_SUFFIX = "/msg/functionresp";
    public static final String LOGOUT_REQUEST_TOPIC_SUFFIX = "/act/logout";
    public static final String LOGIN_REQUEST_TOPIC_SUFFIX = "/act/login";// 登录
    public static final String LOGIN_RESPONSE_TOPIC_SUFFIX = "/msg/loginresp";// 登录返回
    public static final String CHAT_ROBOT = "item_robots";
    public static final String CHAT_ROOM = "item_chatroom";
    public static final String EXTEND = "extend";
    //机器人消息
    public static final String ROBOT_MESSAGE_SERVICE_ID = "1";
    /**
     * Unlike the surrounding keys, the robot message keys are not final, so any code can reassign
     * them at runtime.
     */
    public static String ROBOT_MESSAGE_HEAD = "head";
    public static String ROBOT_MESSAGE_LINKS = "links";
    public static String ROBOT_MESSAGE_LINKS_ITEM_TYPE = "type";
    public static String ROBOT_MESSAGE_LINKS_ITEM_VALUE = "value";
    public static String ROBOT_MESSAGE_LINKS_ITEM_TEXT = "text";
    public static String ROBOT_MESSAGE_FOOT = "foot";
    public static final String USER_ID = "userID";
    public static final String APPID = "appId";
    public static final String GAME_NAME = "gameName";
    public static final String CHAT_TITLE = "chatTitle";
    public static final String LANG = "lang";
    public static final String AVATAR_URI = "avatarUri";
    public static final String NICKNAME = "nickname";
    public static final String VIP_LEVEL = "vipLevel";
    public static final String OPERATOR = "operator";
    public static final String PERMISSION_CONTROL = "permissionControl";
    // 与设备相关
    public static final String GAME_VERSION = "gameVersion";
    public static final String SDK_VERSION = "sdkVersion";
    public static final String DEVICE_TYPE = "deviceType";
    /**
     * DEVICE_TYPE is the key name and M_DEVICE_TYPE is the int value sent for Android.
     */
    public static final int M_DEVICE_TYPE = 2;//安卓设备类型
    public static final String DEVICE_DETAIL = "deviceDetail";
    public static final String SCREEN = "screen";
    public static final String OS_VERSION = "OSVersion";
    public static final String JAILBREAK = "jailbreak";
    public static final String CONNECTIVITY = "connectivity";
    public static final String IP = "ip";
    public static final String MAC = "mac";
    /**
     * Both device values are computed once, during class initialization, by the DeviceIds calls.
     * STATION_ID is not final and can be replaced later, but M_DEVICE_IP stays fixed for the life
     * of the process.
     */
    public static String STATION_ID = DeviceIds.getStationId();
    public static final String M_DEVICE_IP = DeviceIds.getDeviceIp();
    public static final String VIP = "3";
    public static final String COMMENT_RATE_NUM = "comment_rate_num";
    public static final String VOICE_SESSION_ID = "123456789012345";

    public static final String ACCOUNT_TYPE = "accountType";
    public static final String ACCOUNT_REMOVED = "account_removed";
    public static final String NEW_FRIENDS_USERNAME = "item_new_friends";
    public static final String GROUP_USERNAME = "item_groups";
    public static boolean isHttps = true;
    //文件上传
    public static final String FILE_UPLOAD_INPUTNAME = "file";
    public static final String BROWSER = "browser";
    public static final String MESSAGE_ATTR_IS_VIDEO_CALL = "is_video_call";
    public static final String MESSAGE_ATTR_IS_VOICE_CALL = "is_voice_call";
    public static final String MESSAGE_ATTR_ROBOT_MSGTYPE = "msgtype";
    //选择图片的请求码
    public static final int REQUEST_IMAGE_ACTIVITY_REQUEST_CODE = 99;
    public static final int REQUEST_IMAGE_ACTIVITY_REQUEST_CODE_FOR_Q = 1099;
    /**
     * MQTT QoS 1 means at-least-once delivery, so a receiver can see the same message twice.
     * RETAIN false means the broker does not keep the last message on a topic for new subscribers.
     */
    public static final int QOS = 1; //mq qos级别
    public static final boolean RETAIN = false;//mq retain 消息级别
    public static final String LOGOUT_END_TYPE = "end_type";//mq 退出 上送字段
    /**
     * These codes are sent under the LOGOUT_END_TYPE key to give the reason a chat session ended.
     */
    public static final int LOGOUT_TYPE_USER = 1;//用户主动退出房间
    public static final int LOGOUT_TYPE_OFFLINE = 2;//socket掉线
    public static final int LOGOUT_TYPE_TIMEOUT = 3;//超时
    public static final int LOGOUT_TYPE_KEFU = 4;//客服挂掉
    public static final String CLIENT = "client";
    //http api请求
    public static boolean isAbroad = false;
    public static boolean isRecord = false;
    public static String token = "";
    public static boolean isPermissionControl = false;

    /**
     * Plain-HTTP bases include an explicit port and end with a slash, so the endpoint paths
     * appended later need no leading slash. TriggerCall and its private setters use these bases.
     */
    public static String HTTP_URL_OFFICIAL_PREFIX = "http://cs-cn.game-cs.example:1323/";
    public static String HTTP_URL_TEST_PREFIX = "http://cs-test.game-cs.example:1323/";
    public static String HTTP_URL_PRE_RELEASE_PREFIX = "http://cs-pre.game-cs.example:1323/";
    public static String HTTP_URL_TEMP_PREFIX = "http://cs-cn-temp.game-cs.example:1323/";
    public static String HTTP_URL_EXP_PREFIX = "http://cs-exp.game-cs.example:1323/";
    public static String HTTP_URL_ABROAD_PREFIX = "http://cs-usa.game-cs.example:1323/";
    public static String HTTP_URL_ABROAD_TEST_PREFIX = "http://cs-test-usa.game-cs.example:1323/";
    public static String HTTP_URL_ABROAD_TEMP_PREFIX = "http://cs-usa-temp.game-cs.example:1323/";
    public static String HTTP_URL_ABROAD_PRE_RELEASE_PREFIX = "http://cs-pre-usa.game-cs.example:2323/";
    public static String HTTP_URL_ABROAD_EXP_PREFIX = "http://cs-exp.game-cs.example:1323/";
    public static String HTTP_URL_TEST_CHECK_UNREAD_MESSAGE_NUM = "http://kfapi2-test.intranet.example/api/v2/index.php?action=App.V2_Feedback.isReceived";
    public static String HTTP_URL_TEST_SEND_COMMENT_MESSAGE_BACK = "http://kfapi2-test.intranet.example/api/v2/index.php?action=App.V2_Feedback.markAsReceived";
    public static String HTTP_URL_TEST_H5_LOGIN = "http://kfapi2-test.intranet.example/api/v2/index.php?action=App.V2_H5Service.Enter";


    /**
     * HTTPS bases carry no explicit port. Only setSecurityAccess switches HTTP_URL_PREFIX to one
     * of these.
     */
    public static String HTTPS_URL_PREFIX = "https://cs-cn.game-cs.example/";
    public static String HTTPS_URL_TEST_PREFIX = "https://cs-test.game-cs.example/";
    public static String HTTPS_URL_PRE_RELEASE_PREFIX = "https://cs-pre.game-cs.example/";
    public static String HTTPS_URL_TEMP_PREFIX = "https://cs-cn-temp.game-cs.example/";
    public static String HTTPS_URL_EXP_PREFIX = "https://cs-exp.game-cs.example/";
    public static String HTTPS_URL_ABROAD_PREFIX = "https://cs-usa.game-cs.example/";
    public static String HTTPS_URL_ABROAD_TEST_PREFIX = "https://cs-test-usa.game-cs.example/";
    public static String HTTPS_URL_ABROAD_TEMP_PREFIX = "https://cs-usa-temp.game-cs.example/";
    public static String HTTPS_URL_ABROAD_PRE_RELEASE_PREFIX = "https://cs-pre-usa.game-cs.example/";
    public static String HTTPS_URL_ABROAD_EXP_PREFIX = "https://cs-exp.game-cs.example/";
    /**
     * This field must stay declared after HTTPS_URL_PREFIX and before the derived fields below.
     * Static initializers run in textual order, so moving it lower would make the derived URLs
     * start with "null".
     */
    public static String HTTP_URL_PREFIX = HTTPS_URL_PREFIX;
    /**
     * Each derived URL is a snapshot taken when the string is built. Reassigning HTTP_URL_PREFIX
     * does not update them; only setReflectValues or setSecurityReflectValues does. Before any
     * setter runs, FILE_UPLOAD_URI is HTTPS_URL_PREFIX followed by "upload".
     */
    public static String FILE_UPLOAD_URI = HTTP_URL_PREFIX + "upload";
    public static String FILE_UPLOAD_HOST = HTTP_URL_PREFIX;
    /**
     * The auth URL is built from HTTPS_URL_PREFIX rather than HTTP_URL_PREFIX. Only
     * setSecurityReflectValues rebuilds it, so the plain-HTTP path through TriggerCall leaves it
     * at its last value.
     */
    public static String HTTPS_AUTH_URL = HTTPS_URL_PREFIX + "auth";
    public static String HTTP_OBTAIN_OFFLINE_MESSAGES = HTTP_URL_PREFIX + "offmsgnum";
    public static String HTTP_SUBMIT_RATING_URI = HTTP_URL_PREFIX + "chat/rating";
    public static String HTTP_SUBMIT_APPEAL_URI = HTTP_URL_PREFIX + "appeal";
    public static String HTTP_SUBMIT_REPORT_URI = HTTP_URL_PREFIX + "report";
    public static String HTTP_SUBMIT_ADVISE_URI = HTTP_URL_PREFIX + "advise";
    public static String HTTP_SUBMIT_APPEAL_HISTORY_URI = HTTP_URL_PREFIX + "appeal/history";
    public static String HTTP_SUBMIT_REPORT_HISTORY_URI = HTTP_URL_PREFIX + "report/history";
    public static String HTTP_SUBMIT_ADVISE_HISTORY_URI = HTTP_URL_PREFIX + "advise/history";
    public static String HTTP_NETWORK_HISTORY_MESSAGE_URI = HTTP_URL_PREFIX + "chat/history";
    public static String HTTP_SUBMIT_STATISTICAL_MESSAGE_URI = HTTP_URL_PREFIX + "uplog";
    public static String HTTP_SUBMIT_COMMENT_RATING_URI = HTTP_URL_PREFIX + "advise/reply/feedback";
    public static String HTTP_SUBMIT_ADDITION_COMMENT_URI = HTTP_URL_PREFIX + "advise/reply";
    public static String HTTP_GET_DYNAMIC_INFO_URI = HTTP_URL_PREFIX + "client/settings";
    public static String HTTP_GET_SERVICE_COMPLAIN_REPLY = HTTP_URL_PREFIX + "appeal/tag";

    //DB 配置
    public static final int DB_MESSAGE_MAX_NUM = 100;//db显示允许 列表最大数量
    //网络获取历史消息数量
    public static final int NETWORK_MESSAGE_LIMIT = 10;
    //配置db的参数
    public static final String COLUMN_APPID = "appId";
    /**
     * These are key names for stored configuration values, not values themselves. COLUMN_APPID and
     * APPID share the same string, as do COLUMN_UAVATAR_CONFIG and AVATAR_URI.
     */
    public static final String COLUMN_GID_CONFIG = "gameId";
    public static final String COLUMN_ROLE_CONFIG = "role";
    public static final String COLUMN_RETAIN_CONFIG = "retain";
    public static final String COLUMN_QOS_CONFIG = "qos";
    public static final String COLUMN_CLEANSESSION_CONFIG = "cleanSession";
    public static final String COLUMN_TIMEOUT_CONFIG = "timeout";
    public static final String COLUMN_PROT_CONFIG = "port";
    public static final String COLUMN_SSL_CONFIG = "ssl";
    public static final String COLUMN_KEEPALIVE_CONFIG = "keepalive";
    public static final String COLUMN_TOKEN_CONFIG = "token";
    public static final String COLUMN_SID_CONFIG = "siteId";
    public static final String COLUMN_UNAME_CONFIG = "userName";
    public static final String COLUMN_UPWD_CONFIG = "userPwd";
    public static final String COLUMN_HOST_CONFIG = "host";
    public static final String COLUMN_SESSIONID_CONFIG = "sessionId";
    public static final String COLUMN_STATIONID_CONFIG = "stationId";
    public static final String COLUMN_UAVATAR_CONFIG = "avatarUri";
    public static final String COLUMN_LAN_CONFIG = "languageConfig";
    public static final String COLUMN_MODEL_CONFIG = "model";
    public static final String COLUMN_UNICKNAME_CONFIG = "nickName";
    public static final String RECORD_CONFIG = "record";
    public static final String COLUMN_COMMENT_CONTROL_CONFIG = "commentShow";

    public static final String COLUMN_COMPLAIN_TIME_ORDER_CONFIG = "timeOrder";

    public static final String COLUMN_DEBUG_CONFIG = "debug";
    public static final String COLUMN_SSLKEY_CONFIG = "sslKey";
    public static final String COLUMN_CONTACT_CONFIG = "contactMode";
    public static final String COLUMN_MENU_APPEAR_CONFIG = "apppear";
    public static final String COLUMN_MENU_COMMENT_CONFIG = "comment";
    public static final String COLUMN_MENU_INFORM_CONFIG = "inform";
    public static final String COLUMN_DEFAULT_CONTANT = "contant";
    public static final String COLUMN_LAN = "language";
    public static final String COLUMN_ABROAD_CONFIG = "abroad";
    public static final String COLUMN_SECURITY_CONFIG = "securityURL";
    public static final String LOG_CONFIG = "log";

    //配置文件
    public static boolean LAN_CONFIG = false;

    public static int DEFAULT_KEFU_REPLY_TYPE = 0;
    public static String DEFAULT_CONTANT = "";
    public static final String FCEBOOK_DEFAULT_REPLY = "客服人員正在處理中，將在三個工作日內給予答復，如果情況緊急，您可以在9：30到18：30聯繫在線客服，或聯繫粉絲頁管理員反饋此問題";
    public static final String GANTAI_DEFAULT_REPLY = "客服人員正在處理中，將在三個工作日內給予答復，如果情況緊急，也可以前往Facebook聯繫小編處理（Fb搜索開心鬥一番）";

    //按连接模式切换 HTTP 地址，并返回对应的 TCP 主机
    public static String TriggerCall(String type, boolean isAbroad) {
        // The default host is the domestic official host. If type matches no mode, that host is
        // returned and no URL field is changed.
        String host = CONNECT_TCP_HOST;
        if (Constant.CONNECT_MODEL_DEBUG.equals(type)) {
            // Each branch first rewrites HTTP_URL_PREFIX and every derived endpoint, then picks
            // the TCP host from the same isAbroad flag, so HTTP and TCP always point at the same
            // environment.
            setDebug(isAbroad);
            host = isAbroad ? CONNECT_TCP_HOST_TEST_ABROAD : CONNECT_TCP_HOST_TEST;
        } else if (Constant.CONNECT_MODEL_PRE_RELEASE.equals(type)) {
            setPreRelease(isAbroad);
            host = isAbroad ? CONNECT_TCP_HOST_PRE_Release_ABROAD : CONNECT_TCP_HOST_PRE_Release;
        } else if (Constant.CONNECT_MODEL_TEMP.equals(type)) {
            setTempEnv(isAbroad);
            host = isAbroad ? CONNECT_TCP_HOST_TEMP_ABROAD : CONNECT_TCP_HOST_TEMP;
        } else if (Constant.CONNECT_MODEL_OFFICIAL.equals(type)) {
            setOffical(isAbroad);
            host = isAbroad ? CONNECT_TCP_HOST_ABROAD : CONNECT_TCP_HOST;
        } else if (Constant.CONNECT_MODEL_EXP.equals(type)) {
            setExpEnv(isAbroad);
            host = isAbroad ? CONNECT_TCP_HOST_EXP_ABROAD : CONNECT_TCP_HOST_EXP;
        }
        return host;
    }

    /**
     * In debug mode the test prefix is used. For example, debug with isAbroad false sets
     * HTTP_URL_PREFIX to HTTP_URL_TEST_PREFIX, and setReflectValues then makes
     * HTTP_SUBMIT_RATING_URI that prefix followed by "chat/rating".
     */
    private static void setDebug(boolean isAbroad) {
        if (isAbroad) {
            HTTP_URL_PREFIX = HTTP_URL_ABROAD_TEST_PREFIX;
        } else {
            HTTP_URL_PREFIX = HTTP_URL_TEST_PREFIX;
        }
        setReflectValues();
    }

    private static void setExpEnv(boolean isAbroad) {
        if (isAbroad) {
            HTTP_URL_PREFIX = HTTP_URL_ABROAD_EXP_PREFIX;
        } else {
            HTTP_URL_PREFIX = HTTP_URL_EXP_PREFIX;
        }
        setReflectValues();
    }

    /**
     * This setter is public and can be called without TriggerCall, but then only the HTTP fields
     * switch and no TCP host is chosen.
     */
    public static void setOffical(boolean isAbroad) {
        if (isAbroad) {
            HTTP_URL_PREFIX = HTTP_URL_ABROAD_PREFIX;
        } else {
            HTTP_URL_PREFIX = HTTP_URL_OFFICIAL_PREFIX;
        }
        setReflectValues();
    }

    private static void setPreRelease(boolean isAbroad) {
        if (isAbroad) {
            HTTP_URL_PREFIX = HTTP_URL_ABROAD_PRE_RELEASE_PREFIX;
        } else {
            HTTP_URL_PREFIX = HTTP_URL_PRE_RELEASE_PREFIX;
        }
        setReflectValues();
    }

    /**
     * Recomputes every derived endpoint from the current HTTP_URL_PREFIX, except HTTPS_AUTH_URL.
     * The assignments overwrite any token query string that setSecurityAccessToken previously
     * appended.
     */
    private static void setReflectValues() {
        FILE_UPLOAD_URI = HTTP_URL_PREFIX + "upload";
        FILE_UPLOAD_HOST = HTTP_URL_PREFIX;
        HTTP_OBTAIN_OFFLINE_MESSAGES = HTTP_URL_PREFIX + "offmsgnum";
        HTTP_SUBMIT_RATING_URI = HTTP_URL_PREFIX + "chat/rating";
        HTTP_SUBMIT_APPEAL_URI = HTTP_URL_PREFIX + "appeal";
        HTTP_SUBMIT_REPORT_URI = HTTP_URL_PREFIX + "report";
        HTTP_SUBMIT_ADVISE_URI = HTTP_URL_PREFIX + "advise";
        HTTP_SUBMIT_APPEAL_HISTORY_URI = HTTP_URL_PREFIX + "appeal/history";
        HTTP_SUBMIT_REPORT_HISTORY_URI = HTTP_URL_PREFIX + "report/history";
        HTTP_SUBMIT_ADVISE_HISTORY_URI = HTTP_URL_PREFIX + "advise/history";
        HTTP_NETWORK_HISTORY_MESSAGE_URI = HTTP_URL_PREFIX + "chat/history";
        HTTP_SUBMIT_STATISTICAL_MESSAGE_URI = HTTP_URL_PREFIX + "uplog";
        HTTP_SUBMIT_COMMENT_RATING_URI = HTTP_URL_PREFIX + "advise/reply/feedback";
        HTTP_SUBMIT_ADDITION_COMMENT_URI = HTTP_URL_PREFIX + "advise/reply";

        HTTP_GET_DYNAMIC_INFO_URI = HTTP_URL_PREFIX + "client/settings";
        HTTP_GET_SERVICE_COMPLAIN_REPLY = HTTP_URL_PREFIX + "appeal/tag";
    }

    //切换到 HTTPS 地址，返回 TCP 主机与 SSL 端口
    public static Pair<String, String> setSecurityAccess(String type, boolean isAbroad) {
        // This initial value is replaced in every branch below, including the final else.
        String host = CONNECT_TCP_HOST_EXP;
        if (Constant.CONNECT_MODEL_DEBUG.equals(type)) {
            if (isAbroad) {
                HTTP_URL_PREFIX = HTTPS_URL_ABROAD_TEST_PREFIX;
                host = CONNECT_TCP_HOST_TEST_ABROAD;
            } else {
                HTTP_URL_PREFIX = HTTPS_URL_TEST_PREFIX;
                host = CONNECT_TCP_HOST_TEST;
            }
        } else if (Constant.CONNECT_MODEL_PRE_RELEASE.equals(type)) {
            if (isAbroad) {
                HTTP_URL_PREFIX = HTTPS_URL_ABROAD_PRE_RELEASE_PREFIX;
                host = CONNECT_TCP_HOST_PRE_Release_ABROAD;
            } else {
                HTTP_URL_PREFIX = HTTPS_URL_PRE_RELEASE_PREFIX;
                host = CONNECT_TCP_HOST_PRE_Release;
            }
        } else if (Constant.CONNECT_MODEL_TEMP.equals(type)) {
            if (isAbroad) {
                HTTP_URL_PREFIX = HTTPS_URL_ABROAD_TEMP_PREFIX;
                host = CONNECT_TCP_HOST_TEMP_ABROAD;
            } else {
                HTTP_URL_PREFIX = HTTPS_URL_TEMP_PREFIX;
                host = CONNECT_TCP_HOST_TEMP;
            }
        } else if (Constant.CONNECT_MODEL_OFFICIAL.equals(type)) {
            if (isAbroad) {
                HTTP_URL_PREFIX = HTTPS_URL_ABROAD_PREFIX;
                host = CONNECT_TCP_HOST_ABROAD;
            } else {
                HTTP_URL_PREFIX = HTTPS_URL_PREFIX;
                host = CONNECT_TCP_HOST;
            }
        } else if (Constant.CONNECT_MODEL_EXP.equals(type)) {
            // In exp mode only the HTTP prefix depends on isAbroad. The TCP host is assigned once
            // after the if/else.
            if (isAbroad) {
                HTTP_URL_PREFIX = HTTPS_URL_ABROAD_EXP_PREFIX;
            } else {
                HTTP_URL_PREFIX = HTTPS_URL_EXP_PREFIX;
            }
            host = CONNECT_TCP_HOST_EXP;
        } else {
            // For an unrecognized type, HTTP_URL_PREFIX keeps whatever value it had, but
            // setSecurityReflectValues below still rebuilds the endpoints from it.
            host = CONNECT_TCP_HOST;
        }
        // Derived URLs are rebuilt only after the prefix is chosen. Calling it first would leave
        // them on the previous environment.
        setSecurityReflectValues();
        // Pair is Android's immutable two-value holder: first is the TCP host and second is the
        // SSL port string.
        return new Pair<>(host, CONNECT_TCP_SSL_PORT);
    }


    /**
     * Appends the token as a query parameter to five endpoints. Each URL is rebuilt from
     * HTTP_URL_PREFIX rather than from its current value, so repeated calls never stack tokens.
     * For example, with prefix P and token "abc", FILE_UPLOAD_URI becomes P followed by
     * "upload?token=abc". The token is inserted as given, without URL encoding.
     */
    public static void setSecurityAccessToken(String token) {
        FILE_UPLOAD_URI = HTTP_URL_PREFIX + "upload?token=" + token;
        HTTP_SUBMIT_RATING_URI = HTTP_URL_PREFIX + "chat/rating?token=" + token;
        HTTP_SUBMIT_REPORT_URI = HTTP_URL_PREFIX + "report?token=" + token;
        HTTP_SUBMIT_ADVISE_URI = HTTP_URL_PREFIX + "advise?token=" + token;
        HTTP_SUBMIT_STATISTICAL_MESSAGE_URI = HTTP_URL_PREFIX + "uplog?token=" + token;

    }

    /**
     * Leaves out the five endpoints that setSecurityAccessToken writes, so after setSecurityAccess
     * those fields keep their previous values until a token is set. It also refreshes
     * HTTPS_AUTH_URL, which setReflectValues does not.
     */
    private static void setSecurityReflectValues() {
        FILE_UPLOAD_HOST = HTTP_URL_PREFIX;
        HTTPS_AUTH_URL = HTTP_URL_PREFIX + "auth";
        HTTP_OBTAIN_OFFLINE_MESSAGES = HTTP_URL_PREFIX + "offmsgnum";
        HTTP_SUBMIT_APPEAL_HISTORY_URI = HTTP_URL_PREFIX + "appeal/history";
        HTTP_SUBMIT_REPORT_HISTORY_URI = HTTP_URL_PREFIX + "report/history";
        HTTP_SUBMIT_ADVISE_HISTORY_URI = HTTP_URL_PREFIX + "advise/history";
        HTTP_NETWORK_HISTORY_MESSAGE_URI = HTTP_URL_PREFIX + "chat/history";
        HTTP_SUBMIT_ADDITION_COMMENT_URI = HTTP_URL_PREFIX + "advise/reply";
        HTTP_SUBMIT_COMMENT_RATING_URI = HTTP_URL_PREFIX + "advise/reply/feedback";
        HTTP_SUBMIT_APPEAL_URI = HTTP_URL_PREFIX + "appeal";
        HTTP_GET_DYNAMIC_INFO_URI = HTTP_URL_PREFIX + "client/settings";
        HTTP_GET_SERVICE_COMPLAIN_REPLY = HTTP_URL_PREFIX + "appeal/tag";
    }


    /**
     * In temp mode the prefix is the temporary-environment base, after which setReflectValues
     * rebuilds every derived endpoint the same way the other plain-HTTP setters do.
     */
    private static void setTempEnv(boolean isAbroad) {
        if (isAbroad) {
            HTTP_URL_PREFIX = HTTP_URL_ABROAD_TEMP_PREFIX;
        } else {
            HTTP_URL_PREFIX = HTTP_URL_TEMP_PREFIX;
        }
        setReflectValues();
    }
}
