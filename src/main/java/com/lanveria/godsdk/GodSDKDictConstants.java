/*
 * Gathers the key strings for one SDK dictionary, named by DICT_NAME, covering channel, quit,
 * login, payment, special-method and push flags; the one int constant is a Umeng session duration
 * of 60000 milliseconds, one minute, not a key.
 */
package com.lanveria.godsdk;

/**
 * 定义SDK各种数据字典的key常量
 */
public final class GodSDKDictConstants {

	/**
	 * 联运SDK相关的所有系统标志字典 
	 */
	public static final String DICT_NAME = "lanveria_godsdk";
	
	/**
	 * 渠道标识
	 */
	public static final String KEY_CHANNEL_SYMBOL = "channel_symbol";
	
	
	
	/**
	 * 是否需要退出
	 */
	public static final String KEY_IS_QUIT_REQUIRED = "quit";
	
	/**
	 * Key for the login tags, as distinct from the single default tag stored under the next key.
	 */
	public static final String KEY_LOGINTAGS = "login_tags";
	
	public static final String KEY_DEFAULT_LOGINTAG = "default_login_tag";
	
	/**
	 * 是否调用了login(即是否有可用的session)
	 */
	public static final String KEY_IS_LOGIN = "login";
	
	/**
	 * Key for pmodes in general, separate from pay_pmode, which belongs to the payment pair below.
	 */
	public static final String KEY_PMODES = "pmodes";
	
	/**
	 * Umeng session有效持续时间
	 */
	public static final int KEY_UMENG_SESSION_CONTINUEMILLIS = 60000;
	
	/**
	 * 特殊操作
	 */
	public static final String KEY_SPECIAL_METHOD = "special_method";
	
	/**
	 * Paired with KEY_PAY_PARAMS; both keys use the pay_ prefix.
	 */
	public static final String KEY_PAY_PMODE = "pay_pmode";
	
	public static final String KEY_PAY_PARAMS = "pay_params";
	
	/**
	 * push开关
	 */
	public static final String LANVERIA_PUSH = "lanveria_push";
	
	/**
	 * Key for the push client id, separate from the lanveria_push switch key.
	 */
	public static final String LANVERIA_PUSH_CLIENT_ID = "lanveria_push_client_id";
	
}
