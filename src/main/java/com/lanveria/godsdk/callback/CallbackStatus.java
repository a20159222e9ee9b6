package com.lanveria.godsdk.callback;

import java.util.Map;

/**
 * Result handed back through callbacks: a mainStatus, a subStatus, a message and optional extras.
 * Status codes come from the nested classes, and each category owns its own block of values.
 */
public class CallbackStatus {

	/**
	 * Both statuses stay UNKNOWN (-1) until set. SDKStatus.UNKNOWN resolves through
	 * BaseCallbackStatus.
	 */
	private int mainStatus = SDKStatus.UNKNOWN;
	private int subStatus = SDKStatus.UNKNOWN;
	private String msg = "";
	/**
	 * Raw Map that stays null until setExtras is called.
	 */
	private Map extras;
	
	/**
	 * 构造方法私有
	 */
	private CallbackStatus(){}
	/**
	 * 调用构造方法
	 */
	public static CallbackStatus obtain(){
		// Returns a new instance on every call. Nothing is pooled or reused.
		return new CallbackStatus();
	}
	
	public int getMainStatus() {
		return mainStatus;
	}

	public void setMainStatus(int mainStatus) {
		this.mainStatus = mainStatus;
	}

	public int getSubStatus() {
		return subStatus;
	}

	public void setSubStatus(int subStatus) {
		this.subStatus = subStatus;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
	
	public Map getExtras() {
		return extras;
	}

	public void setExtras(Map extras) {
		this.extras = extras;
	}

	@Override
	public String toString() {
		// msg defaults to "", so "msg=" is printed unless setMsg(null) was called. extras are
		// never printed.
		return "CallbackStatus [mainStatus=" + mainStatus + ", subStatus=" + subStatus + ", "
				+ (msg != null ? "msg=" + msg : "") + "]";
	}

	/**
	 * Shared negative codes inherited by every category class. They cannot collide with category
	 * values, which are all zero or above.
	 */
	public interface BaseCallbackStatus{
		
		public static final int UNKNOWN = -1;
		public static final int EXCEPTION = -2;
		public static final int NOT_LOGININED = -3;
		public static final int SDK_NOT_INIT= -4;
		public static final int NO_MORE_REQUEST_CODE=-5;
	}
	/**
	 * SDK状态（0开始）
	 *
	 */
	public final class SDKStatus implements BaseCallbackStatus{
		
		/**
		 * In most categories the success code equals the START value and failures sit in steps of
		 * a hundred above it, e.g. INIT_FAILED = 0 + 100.
		 */
		public static final int SDK_STATUS_START = 0;
		
		public static final int INIT_SUCCESS = 0;
   		public static final int INIT_FAILED = 100;
   		public static final int GODSDK_VERSION_NOT_RIGHT = 101;
   		public static final int QUIT_SUCCESS = 200;
   		public static final int QUIT_CANCEL = 300;
	}
	
	/**
	 * 账号状态（10000开始）
	 *
	 */
	public final class AccountStatus implements BaseCallbackStatus{
		/**
		 * Account codes start at 10000. The SDK-initiated switch codes reach 11100, which is still
		 * below the next block at 20000.
		 */
		public static final int ACCOUNT_STATUS_START = 10000;

	    public static final int LOGIN_SUCCESS = 10000;
	    public static final int ALREADY_LOGINED = 10001;
	    public static final int LOGIN_FAILED = 10100;
	    public static final int LOGIN_CANCELED = 10101;
	    public static final int LOGIN_TIMEOUT = 10102;
	    public static final int LOGOUT_SUCCESS = 10200;
	    public static final int LOGOUT_FAILED = 10300;
	    public static final int LOGOUT_NOT_SUPPORT = 10301;
	    public static final int SWITCH_ACCOUNT_SUCCESS = 10400;
	    public static final int SWITCH_ACCOUNT_FAILED = 10500;
	    public static final int SWITCH_ACCOUNT_CANCELED = 10501;
	    public static final int SWITCH_ACCOUNT_TIMEOUT = 10502;
	    public static final int SWITCH_ACCOUNT_NOT_SUPPORT = 10503;
	    
	    public static final int SDK_LOGOUT = 10600;
	    public static final int SDK_LOGOUT_SUCCESS = 10700;
	    public static final int SDK_LOGOUT_FAILED = 10800;
	    
		/**
		 * 游戏通知SDK进行切换账号,本地通过lua调用gameSdk返回结果
		 */
		public static final int SDK_SWITCH_ACCOUNT = 10900;
		/**
		 * sdk的token过期切换账号成功
		 */
		public static final int SDK_SWITCH_ACCOUNT_SUCCESS = 11000;
		/**
		 * sdk的token过期切换账号失败
		 */
		public static final int SDK_SWITCH_ACCOUNT_FAILED = 11100;
		
	}
	/**
	 * 支付状态（20000开始）
	 *
	 */
	public final class IAPStatus implements BaseCallbackStatus {
		
		public static final int IAP_STATUS_START = 20000;
		
		public static final int PAY_SUCCESS = 20000;
		public static final int PAY_SUBMIT = 20001;
		public static final int PAY_FAILED = 20100;
		public static final int PAY_CANCELED = 20101;
		public static final int PAY_TIMEOUT = 20102;
		public static final int PAY_ILLEGAL_PARAMS = 20103;
	}
	
	/**
	 * 特殊函数的状态状态（30000开始）
	 */
	public final class SpecialMethodStatus implements BaseCallbackStatus {
		
		public static final int SPECIAL_METHOD_STATUS_START = 30000;
		
		public static final int CALL_SUCCESS = 30000;
		public static final int CALL_FAILED = 30100;
	}
	
	/**
	 * 推送状态（40000开始）
	 *
	 */
	public final class PushStatus implements BaseCallbackStatus {
		
		public static final int PUSH_STATUS_START = 40000;
		
		public static final int ADD_ALIAS_SUCCESS = 40000;
		public static final int ADD_ALIAS_FAILED = 40100;
		public static final int ADD_ALIAS_NOT_SUPPORT = 40101;
		public static final int REMOVE_ALIAS_SUCCESS = 40200;
		public static final int REMOVE_ALIAS_FAILED = 40300;
		public static final int REMOVE_ALIAS_NOT_SUPPORT = 40301;
		public static final int SET_TAGS_SUCCESS = 40400;
		public static final int SET_TAGS_FAILED = 40500;
		public static final int SET_TAGS_NOT_SUPPORT = 40501;
		public static final int REMOVE_TAGS_SUCCESS = 40600;
		public static final int REMOVE_TAGS_FAILED = 40700;
		public static final int REMOVE_TAGS_NOT_SUPPORT = 40701;
		/**
		 * Codes 40800 to 40803 deliver push ids and messages rather than the result of an alias or
		 * tag request.
		 */
		public static final int ASYNC_GET_PUSH_CLIENT_ID = 40800;//异步返回推送的ID
		//推送通知栏消息及自定义消息处理
		public static final int RECEIVE_NOTIFY_PUSH_MESSAGE = 40801;
		public static final int RECEIVE_CUSTOM_PUSH_MESSAGE = 40802;
		public static final int CLICK_PUSH_MESSAGE = 40803;//点击推送消息
	}
	
	/**
	 * 广告返回状态（50000开始）
	 *
	 */
	public final class AdsStatus implements BaseCallbackStatus {
		
		public static final int ADS_STATUS_START = 50000;
		
		/**
		 * Video and click events use single steps from 50501 to 50510, all inside the 50500 slot.
		 */
		public static final int RESULT_CODE_AdsReceived = 50000;
		public static final int RESULT_CODE_AdsShown = 50100;
		public static final int RESULT_CODE_AdsDismissed = 50200;
		public static final int RESULT_CODE_PointsSpendSucceed = 50300;
		public static final int RESULT_CODE_PointsSpendFailed = 50400;
		public static final int RESULT_CODE_OfferWallOnPointsChanged = 50500;
		public static final int RESULT_CODE_VideoAdPlayFailed = 50501; //没有可播放的广告
		public static final int RESULT_CODE_VideoAdPlayStart = 50502; //开始播放广告
		public static final int RESULT_CODE_VideoAdPlayProgress = 50503; //广告播放过程中调用
		public static final int RESULT_CODE_VideoAdPlayEnd = 50504; //成功播放视频广告
		public static final int RESULT_CODE_AdClicked = 50505; // 广告被点击
		public static final int RESULT_CODE_AdClosed = 50506; // 广告被关闭
		public static final int RESULT_CODE_AdRewardVerify = 50507; //激励视频广告播放成功回调
		public static final int RESULT_CODE_AdIsLoading = 50508; //广告正在预加载中
		public static final int RESULT_CODE_AdAutoRefreshed = 50509; //广告自动刷新成功
		public static final int RESULT_CODE_AdAutoRefreshedFailed = 50510; //广告自动刷新失败
		
		public static final int RESULT_CODE_NetworkError  = 50600;
		public static final int RESULT_CODE_UnknownError = 50700;
		public static final int RESULT_CODE_Failed = 50800;
		public static final int RESULT_CODE_EXIT = 50900; //退出回调
	}
	
	/**
	 * 活动中心（60000开始）
	 *
	 */
	public final class ActivityCenterStatus implements BaseCallbackStatus {
		
		public static final int ACTIVITY_CENTER_STATUS_START = 60000;
		
		public static final int RESULT_CODE_getNum= 60000;
		public static final int RESULT_CODE_display= 60100;
		public static final int RESULT_CODE_switch_server= 60200;
		public static final int RESULT_CODE_force_push= 60300;
		public static final int RESULT_CODE_fail= 60400;
		public static final int RESULT_CODE_UnknownError= 60500;
	}
	
	/**
	 * 分享（70000开始）
	 *
	 */
	public final class ShareStatus implements BaseCallbackStatus {
		
		public static final int SHARE_STATUS_START = 70000;
		
		/**
		 * RESULT_CODE_success and the other names here repeat in Invite and Location with
		 * different values, so always qualify them by class.
		 */
		public static final int RESULT_CODE_success = 70000;
		public static final int RESULT_CODE_cancel = 70100;
		public static final int RESULT_CODE_fail = 70200;
		public static final int RESULT_CODE_UnknownError = 70300;
	}
	
	/**
	 * 邀请 好友（80000开始）
	 *
	 */
	public final class InviteStatus implements BaseCallbackStatus {
		
		public static final int INVITE_STATUS_START = 80000;
		
		public static final int RESULT_CODE_success = 80000;
		public static final int RESULT_CODE_cancel = 80100;
		public static final int RESULT_CODE_fail = 80200;
		public static final int RESULT_CODE_UnknownError = 80300;
	}
	
	/**
	 * 位置（90000开始）
	 *
	 */
	public final class LocationStatus implements BaseCallbackStatus {
		
		public static final int LOCATION_STATUS_START = 90000;
		
		/**
		 * Unlike the other categories, success here is 90100 rather than LOCATION_STATUS_START
		 * (90000), so a check against the START value will not match success.
		 */
		public static final int RESULT_CODE_success = 90100;
		public static final int RESULT_CODE_failed = 90101;
		public static final int RESULT_CODE_UnknownError = 90200;
	}
	
	/**
     * 客服系统（100000开始）
     */
    public final class CServiceStatus implements BaseCallbackStatus {
        /**
         * Only failure codes are defined, and none equals CSERVICE_STATUS_START.
         */
        public static final int CSERVICE_STATUS_START = 100000;

        //	SDK通知游戏，客服系统调用SDK方法出错
        public static final int ENTER_CHAT_FAILED = 100100;//进入失败
        public static final int SET_ENV_FAILED = 100200;
        public static final int GET_UNREAD_NUM_FAILED = 100300;

    }

}
