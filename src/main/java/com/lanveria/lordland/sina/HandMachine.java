/*
 * Routes numbered and named messages either to fixed actions or to registered callbacks, and
 * passes the results of asynchronous events back to the lua layer. getHandMachine hands out one
 * shared instance, and it holds two listener tables: one keyed by message id and one keyed by
 * event name. handle(int, Object) runs a built-in action for the ids it recognises. For
 * HANDMACHINE_STRING it reads the event name from a Bundle and dispatches by that name, and it
 * passes any other id to the id listeners. The luaCallEvent methods write an event name and a
 * result code through Dict before invoking Sys.callLua with kLuacallEvent.
 */
package com.lanveria.lordland.sina;

import android.os.Bundle;

import com.lanveria.common.KeyDispose;
import com.lanveria.common.Log;
import com.lanveria.common.SystemInfo;
import com.lanveria.engine.made.AppSound;
import com.lanveria.engine.made.Dict;
import com.lanveria.engine.made.Sys;
import com.lanveria.iap.alixpay.GetZFBUserTag;
import com.lanveria.net.gz.GetContentFromGZ;
import com.lanveria.net.images.DownLoadImage;
import com.lanveria.net.images.DownLoadImage2;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 处理lua层发来的消息，处理事件监听
 */
public class HandMachine {
	/**
	 * Created on the first getHandMachine call and returned unchanged on every call after that.
	 */
	private static HandMachine handMachine = null;
	/**
	 * Listener lists used by handleEvent. A list is created on the first add for an id and stays
	 * in the map, even once it is empty, until removeEventListeners drops it.
	 */
	private HashMap<Integer, ArrayList<EventFunc>> mEventMap = new HashMap<Integer, ArrayList<EventFunc>>();
	/**
	 * Same structure as mEventMap, but keyed by the event name that handle(String, Object)
	 * receives.
	 */
	private HashMap<String, ArrayList<EventFunc>> mStringEventMap = new HashMap<String, ArrayList<EventFunc>>();
	private static String TAG = HandMachine.class.getSimpleName();
	/**
	 * The SETMUSIC case passes ksetBgMusic with kbgMusic__sync to Dict.getString, and the SETSOUND
	 * case passes ksetBgSound with kbgSound__sync.
	 */
	public static final String kbgSound__sync = "bgSound__sync";
	public static final String kbgMusic__sync = "bgMusic__sync";
	public static final String ksetBgSound = "setBgSound";
	public static final String ksetBgMusic = "setBgMusic";
	public static final String kVersion_sync = "Version_sync";

	public static final String	kDownLoadImage			= "DownloadImage";
	public static final String	kDownLoadImage2			= "DownloadImage2";
	public static final String	kGuestZhLogin			= "GuestZhLogin";
	/**
	 * The name passed to Sys.callLua once luaCallEvent, luaCallEventCancel or luaCallEventFail has
	 * stored its values.
	 */
	public static final String	kLuacallEvent				= "event_call";
	public static final String	kGuestZwLogin			= "GuestZwLogin";
	public static final String	kPhoneNumLogin			= "PhoneNumLogin";
	public static final String	kPhoneNumLogout			= "PhoneNumLogout";

	public static final String	kQQConnectLogin			= "QQConnectLogin";
	public static final String	kQQConnectLogout		= "QQConnectLogout";
	public static final String	kQQConnectShare			= "QQConnectShare";

	
	public static final String	kupdateVersion			= "updateVersion";

	public static final String	kversionCode				= "versionCode";
	public static final String	kversionName				= "versionName";
	public static final String	IAPResponseInfo			= "IAPResponseInfo";

	public static final String	IAPResponseRecord		= "IAPResponseRecord";
	public static final String	kIapPayInfo				= "IAPPayInfo";

	public static final String	ksaveCheckOut			= "MarketDBManage.saveCheckOutOrder";

	/**
	 * kcallEvent stores which event finished, and kCallResult holds its code: 0 for success, 1 for
	 * failure, -1 for cancel. The result string goes under the event name plus kResultPostfix, so
	 * for event "pay" the key is "pay_result".
	 */
	public static final String	kCallResult				= "CallResult";
	public static final String	kResultPostfix				= "_result";
	public static final String	kparmPostfix				= "_parm";
	public static final String	kcallEvent				= "LuaEventCall";
	public static final String	kcheckout				= "checkoutInfo";
	public static final String	kCallChannelMethod		= "callChannelMethod";
	public static final String	kAdResult				= "adResult";
	
	public static final String	KBackKey				= "BackKey";
	public static final String	KHomeKey				= "HomeKey";
	public static final String	KExit					= "Exit";

	public static final String	GETGZ					= "GetContentFromGZURL";
	public static final String	GETGZ_RESPONSE			= "GetContentFromGZURLResponse";
	
	
	/**
	 * HANDMACHINE_STRING makes handle(int) switch to string dispatch. The other ids either select
	 * a case in handle(int) or act only as keys for id listeners.
	 */
	public static final int		HANDMACHINE				= 0X64;
	public static final int		HANDMACHINE_STRING		= 0X65;
	public static final int		BACK_KEY				= 0X04;
	
	public static final int HANDLER_DOWNLOAD_IMAGE				= 0x32b;
	public static final int HANDLER_DOWNLOAD_IMAGE2				= 0x32e;
	public static final int HANDLER_GETGZ				= 0x32d;
	public static final int HANDLER_UPLOAD_IMAGE							= 0x32c;
	public static final int HANDLER_GETZFBTAG				= 0x32f;
	public static final int GUESTZH_LOGIN				= 0xA0;
	public static final int 					HANDLER_ALIX_PAY_SIMPLE_STANDARD = 0xB3;

	public static final int					HANDLER_ALIX_PAY_SIMPLE			= 0xB4;

	public static final int					HANDLER_ALIX_PAY				= 0xB5;

	public static final int					HANDLER_ALIX_PAY_SMART			= 0xB6;
	
	public static final int					HANDLER_ALI_PAY_SIMPLE_BACK			= 0xC6;
	public static final int					HANDLER_EXIT			= 0x19c;


	public static final int				HOME_KEY				= 0x19b;
	public static final int					VERSION					= 0x1fe;
	public static final int					UPDATEVERSION			= 0x1ff;
	public static final int					SETMUSIC				= 0x262;
	public static final int					SETSOUND				= 0x263;


	public static final int					HANDLER_APP_PAUSE		= 0x3E9;
	public static final int					HANDLER_APP_RESUME		= 0x3EA;
	public static final int					HANDLER_APP_ACTIVITYRESULT		= 0x3EB;
	public static final int					HANDLER_APP_DESTROY		= 0x3EC;
	public static final int					HANDLER_EXIT_APP		= 0x3ED;
	public static final int					HANDLER_ONRESUME_APP	= 0x3EE;
	public static final int					HANDLER_ONLOGINSUCCESS	= 0x3EF;
	public static final int					HANDLER_APP_TELECOMPAYRESULT	= 0x3F0;
	
	public static final int					HANDLER_EGAME_PAY		= 0x22;
	public static final int					HANDLER_QQ_LOGIN		= 0x96;
	public static final int					HANDLER_QQ_LOGOUT		= 0x97;

	public static final int					HANDLER_MM_PAY			= 0xC2;
	public static final int					HANDLER_FMM_PAY			= 0xC3;
	public static final int					HANDLER_LUOMA_PAY		= 0xC4;

	public static final int					HANDLER_MMSMS_PAY		= 0xD5;

	// 电信云支付
	public static final int					HANDLER_TELE_LUOMA_PAY		= 0xD6;
	// 联通云支付
	public static final int					HANDLER_LIANTONG_LUOMA_PAY		= 0xD8;

	// 联通云支付
	public static final int					HANDLER_LIANTONG_LUOMA_PAY2		= 0xD9;
	
	public static final int					HANDLER_CANCEL_NOTIFICATION			= 0xC9;
	public static final int					HANDLER_START_NOTIFICATION			= 0xC8;
	public static final int					HANDLER_CANCEL_NOTIFICATION_EXITAPP			= 0xCB;
	public static final int					HANDLER_START_NOTIFICATION_EXITAPP			= 0xCA;
	public static final int					HANDLER_PHONENUM_LOGIN					= 0xCE;
	public static final int					HANDLER_PHONENUM_LOGOUT			= 0xCF;
	
	public static final int					HANDLER_UNION_PAY			= 0xB9;
	
//	腾讯财付通支付
	public static final int					HANDLER_TEN_PAY			= 0xBB;

	public static final int					HANDLER_WX_AVAILABLE			= 0x8F;
	
	public static final int					HANDLER_WX_SHARE			= 0x8E;
	public static final int					HANDLER_WX_PAY		= 0x91;
	public static final int					HANDLER_WO_PAY		= 0x90;
	public static final String				WXAVAILABLE				= "isWxAvailable";

	public static final String				WXFEED					= "SendFeedWx";


	public static final String	kGodSdkChannelParam				= "godsdk_channel_param";


	/**
	 * Package-private, so code outside this package reaches the instance through getHandMachine.
	 */
	HandMachine() {
	}

	public static HandMachine getHandMachine() {
		if (handMachine == null) {
			handMachine = new HandMachine();

		}
		return handMachine;
	}

	/**
	 * Several callbacks may share one id and run in the order they were added. Adding the same
	 * callback twice makes it run twice per dispatch.
	 */
	public void addEventListener(Integer option, EventFunc eventFunc) {
		ArrayList<EventFunc> mArrayList = mEventMap.get(option);
		if (mArrayList == null) {
			mArrayList = new ArrayList<EventFunc>();
			mEventMap.put(option, mArrayList);
		}

		mArrayList.add(eventFunc);
	}

	public void addEventListener(String option, EventFunc eventFunc) {
		ArrayList<EventFunc> mArrayList = mStringEventMap.get(option);
		if (mArrayList == null) {
			mArrayList = new ArrayList<EventFunc>();
			mStringEventMap.put(option, mArrayList);
		}

		mArrayList.add(eventFunc);
	}

	// 获取参数值
	public String getParams(String key, String defaultKey) {
		String str;
		str = Dict.getString(key, defaultKey);
		Log.i(TAG, "获取参数值： " + str);
		return str;
	}

	
	/**
	 * Unlike getParams, passes key itself as the second argument to Dict.getString.
	 */
	public String getParm(String key) {
		String str = Dict.getString(key, key);
		Log.i(TAG, "获取参数值： " + str);
		return str;
	}


	/**
	 * Any id that matches a case here is consumed by that case, so listeners registered under such
	 * an id through addEventListener never run for it. Only ids that reach default are passed on
	 * to handleEvent.
	 */
	public void handle(int msg, Object data) {
		Log.d(TAG,"handle:"+msg);
		String str = null;
		switch (msg) {
		case HANDMACHINE_STRING:
			// Data that is not a Bundle is dropped without notice. The whole Bundle is forwarded,
			// so string listeners can also read its other entries besides "event".
			if (data instanceof Bundle) {
				Bundle bundle = (Bundle) data;
				String eventStr = bundle.getString("event");
				handle(eventStr, data);
			}
			break;
		case VERSION:
			SystemInfo mSystemInfo = new SystemInfo();
			mSystemInfo.setVersion();
			break;
		case HOME_KEY:
			KeyDispose mKeyDispose = new KeyDispose();
			mKeyDispose.home(KHomeKey, "");
			break;
		case BACK_KEY:
			KeyDispose mKeyDisposekey = new KeyDispose();
			mKeyDisposekey.back(KBackKey, "");
			break;
		case HANDLER_EXIT:
			KeyDispose mKeyDisposeexit = new KeyDispose();
			mKeyDisposeexit.exit(KExit, "");
			break;
		// In this case and the three that follow, data must be a String, or the cast throws
		// ClassCastException.
		case HANDLER_DOWNLOAD_IMAGE:
			DownLoadImage downLoadImage =new DownLoadImage(kDownLoadImage);
			downLoadImage.doDownLoadPic((String)data);
			break;
		case HANDLER_UPLOAD_IMAGE:
			break;
		case HANDLER_DOWNLOAD_IMAGE2:
			DownLoadImage2.getInstance().addData((String)data);
			break;
		case HANDLER_GETGZ:
			GetContentFromGZ getContentFromGZ= new GetContentFromGZ((String)data);
			getContentFromGZ.execute();
			break;
		case HANDLER_GETZFBTAG:
			GetZFBUserTag getzfbtag = new GetZFBUserTag((String)data);
			getzfbtag.execute();
			break;
		case UPDATEVERSION:
			// The stored string is passed to SystemInfo.updateVersion, with "updateUrl" given as
			// the second Dict key.
			str = Dict.getString(kupdateVersion, "updateUrl");
			new SystemInfo().updateVersion(str);
			break;
		case SETMUSIC:
		{
			// 0.5 is kept when the stored text does not parse. For example, "abc" throws
			// NumberFormatException, which is logged, and the volume stays 0.5, while "0.8" gives
			// 0.8.
			float bgMusicVolume = 0.5f;
			try {
				bgMusicVolume = Float.valueOf(Dict.getString(ksetBgMusic,
						kbgMusic__sync));

			} catch (NumberFormatException e) {
				Log.i(TAG, e.toString());
			}
			AppSound.setMusicVolume(bgMusicVolume);
		}
		break;
		case SETSOUND:
		{
		float bgSoundVolume = 0.5f;
			try {
				bgSoundVolume = Float.valueOf(Dict.getString(ksetBgSound,
					kbgSound__sync));

			} catch (NumberFormatException e) {
				Log.i(TAG, e.toString());
			}
			AppSound.setEffectVolume(bgSoundVolume);
		}
			break;
		//无法处理的交互，透传
		default:
			handleEvent(msg, data);
			break;
		}
	}

	/**
	 * Does nothing when no list exists for event. Callbacks run synchronously on the caller's
	 * thread, and a callback must not add or remove listeners for the same event while running,
	 * because the ArrayList iterator would throw ConcurrentModificationException.
	 */
	public void handle(String event, Object data) {
		ArrayList<EventFunc> list = mStringEventMap.get(event);
		if (list == null)
			return;

		for (EventFunc e : list)
			e.run(data);
	}

	/**
	 * Id-keyed counterpart of handle(String, Object), with the same ordering and the same rule
	 * against changing the list during iteration.
	 */
	public void handleEvent(int option, Object data) {
		ArrayList<EventFunc> list = mEventMap.get(option);
		if (list == null)
			return;

		for (EventFunc e : list)
			e.run(data);
	}

	/**
	 * Example: event "pay" with result "ok" stores "pay" under kcallEvent, 0 under ("pay",
	 * CallResult) and "ok" under ("pay", "pay_result"). A null result stores only code 1. All
	 * values are written before Sys.callLua is invoked.
	 */
	public void luaCallEvent(String event,String eventResult){
		Dict.setString(kcallEvent, kcallEvent, event);
		if (eventResult != null) {
			Dict.setInt(event, kCallResult, 0);
			Dict.setString(event, event+kResultPostfix, eventResult);
		}else {
			Dict.setInt(event, kCallResult, 1);
		} 
		Utility.instance.hideLoading();
		Sys.callLua(kLuacallEvent);
	}
	/**
	 * Stores code -1, so the lua side can tell a cancel apart from the failure code 1. No result
	 * string is written.
	 */
	public void luaCallEventCancel(String event) {
		Utility.instance.hideLoading();
		Dict.setString(kcallEvent, kcallEvent, event);
		Dict.setInt(event, kCallResult, -1);
		Sys.callLua(kLuacallEvent);
	}
	/**
	 * Writes the same code 1 that luaCallEvent writes for a null result, and no result string.
	 */
	public void luaCallEventFail(String event, String errorMsg) {
		Utility.instance.hideLoading();
		Dict.setString(kcallEvent, kcallEvent, event);
		Dict.setInt(event, kCallResult, 1);
		Sys.callLua(kLuacallEvent);
	}
	
	/**
	 * ArrayList.remove drops only the first equal entry, so a callback added twice needs two calls
	 * to remove. The list stays in the map even when it becomes empty.
	 */
	public void removeEventListener(Integer option, EventFunc eventFunc) {
		ArrayList<EventFunc> mArrayList = mEventMap.get(option);
		if (mArrayList == null) {
			return;
		}

		mArrayList.remove(eventFunc);
	}

	public void removeEventListener(String option, EventFunc eventFunc) {
		ArrayList<EventFunc> mArrayList = mStringEventMap.get(option);
		if (mArrayList == null) {
			return;
		}

		mArrayList.remove(eventFunc);
	}

	/**
	 * Drops every callback for the id at once. An id with no list is a no-op.
	 */
	public void removeEventListeners(Integer option) {
		ArrayList<EventFunc> mArrayList = mEventMap.get(option);
		if (mArrayList == null) {
			return;
		}
		mEventMap.remove(option);
	}

	public void removeEventListeners(String option) {
		ArrayList<EventFunc> mArrayList = mStringEventMap.get(option);
		if (mArrayList == null) {
			return;
		}
		mStringEventMap.remove(option);
	}

	/**
	 * Callback for both tables. Its data is whatever the caller passed to handle; for callbacks
	 * reached through HANDMACHINE_STRING, that is the original Bundle.
	 */
	public static interface EventFunc {
		public void run(Object data);
	}

}
