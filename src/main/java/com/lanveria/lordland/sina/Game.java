/*
 * Main game Activity. Before the rest of start-up, it sets branding fields and a full-screen,
 * notch-aware window, then on API 23 and above asks for whichever phone-state and storage
 * permissions the channel needs and are not yet granted. Start-up continues in
 * afterRequestPermission(), reached at once when nothing is needed or from
 * onRequestPermissionsResult after the user answers. That method sets mGotPermission, registers a
 * media-mount receiver, restores saved state, initializes the SDK helper and derives platform and
 * app ids from the channel symbol. Pause and resume run their after-permission hooks only once
 * that flag is set.
 */
package com.lanveria.lordland.sina;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lanveria.engine.made.Dict;
import com.lanveria.godsdk.GodSDKHelper;
import com.lanveria.godsdk.channel.ChannelManager;
import com.lanveria.godsdk.core.ActivityAgent;
import com.lanveria.net.gz.GZUtil;
import com.lanveria.notch.NotchUtils;
import com.lanveria.thirdpart.Guset;
import com.lanveria.thirdpart.PhoneNum;
import com.lanveria.thirdpart.umen.Umen;
import com.lanveria.util.SDUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Game extends AppGame {

	// /////////////////////////////////////////////////////////////////////////////////
	// public functions
	// /////////////////////////////////////////////////////////////////////////////////
	/**
	 * 获得文字的显示边界
	 *
	 * @param str
	 *            文字
	 * @param ttf
	 *            字体
	 * @param font
	 *            字体大小
	 * @return Rect 文字的显示边界
	 */
	public static Rect getTextBounds(String str, String ttf, int font, int width) {
		// width is a pixel limit that the Javadoc omits: text measuring at or beyond it is
		// shortened, and both the returned bounds and the string published under
		// getTextBounds.string describe the shortened text.
		Paint paint = resetPaint(ttf, font);
		Rect bounds = new Rect();
		paint.getTextBounds(str, 0, str.length(), bounds);
		// Example: with width 100 and text measuring 140 px, breakText returns how many leading
		// characters fit in 100 px, say 8, and those 8 characters plus "..." are stored and
		// measured again.
		if (bounds.width() >= width) {
			int pos = paint.breakText(str, true, width, null);
			str = str.substring(0, pos) + "...";
			paint.getTextBounds(str, 0, str.length(), bounds);
			Dict.setString("getTextBounds", "string", str);
		} else {
			Dict.setString("getTextBounds", "string", str);
		}
		return bounds;
	}

	/**
	 * 初始化 画笔
	 *
	 * @param ttfType
	 *            字体
	 * @param fontSize
	 *            字号
	 * @return Paint 画笔
	 */
	public static Paint resetPaint(String ttfType, int fontSize) {
		Paint PAINT = new Paint();
		PAINT.reset();
		PAINT.setColor(Color.WHITE);
		PAINT.setTextAlign(Paint.Align.LEFT);
		PAINT.setTextSize(fontSize);
		PAINT.setAntiAlias(true);
		// A typeface is loaded from assets/fonts/<name> only for non-empty names ending in .ttf;
		// any other name keeps the default typeface.
		if (ttfType != null && ttfType.length() > 0 && ttfType.endsWith(".ttf")) {
			Context ctx = Game.getInstance();
			Typeface tf = Typeface.createFromAsset(ctx.getAssets(), "fonts/"
					+ ttfType);
			if (tf != null) {
				PAINT.setTypeface(tf);
			} else {
				PAINT.setTypeface(null);
			}
		}
		return PAINT;
	}


	/**
	 * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
	 */
	private final static int MY_PERMISSIONS_REQUEST = 1001;
	/**
	 * Kept so that afterRequestPermission, which may run only after the permission dialog, can
	 * restore Utility state from it.
	 */
	private Bundle mSavedInstanceState;
	public BroadcastReceiver mReceiver;
	/**
	 * Set only in afterRequestPermission; until then, onPause and onResume skip the
	 * after-permission hooks.
	 */
	private boolean mGotPermission = false;
	// /////////////////////////////////////////////////////////////////////////////////
	// onCreate and other steps
	// /////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mSavedInstanceState = savedInstanceState;
		SetRes(R.class);
		Log.i("lanveria", "--------Game：onCreate----start----");

		// These are defaults; initAppinfo overwrites targetPlatform and productName when the
		// channel symbol is non-empty.
		productName = "ddz_android_sina_zh";
		projectName = "ddz3";
		targetPlatform = "sina";
		TencentAppId = "100261834";
		OutScreenWidth = -1;
		OutScreenHeight = -1;

		// requestWindowFeature has to come before any content view is set, so these calls precede
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		// 刘海屏设置全屏显示
		NotchUtils.getInstance().setNotchEnable(this.getWindow(), true);
		//Android6.0 request permissions

		if (Build.VERSION.SDK_INT >= 23) {
			// From API 23, permissions are granted at run time, so start-up waits on
			// requestPermission; older versions continue at once.
			mGotPermission = false;
			requestPermission();
		}else{
			afterRequestPermission();
		}
		Log.i("lanveria", "--------Game：onCreate----end----");
	}

	@Override
	protected void onDestroy() {
		Log.i("lanveria", "--------Game：onDestroy----start----");
		super.onDestroy();
		// the receiver is only registered once permissions were handled
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
		Log.i("lanveria", "--------Game：onDestroy----end----");
	}

	@Override
	protected void onInit() {
		Log.d("lanveria", "--------Game：onInit----start----");
		Guset.instance().init();
		PhoneNum.instance().init();
		GZUtil.instance().initGZ();
		super.onInit();
		Log.d("lanveria", "--------Game：onInit----end----");
	}

	@Override
	protected void onPause() {
		Log.d("lanveria", "--------Game：onPause----start----");

		super.onPause();
		if (mGotPermission) {
			pauseAfterGotPermissions();
		}
		Log.d("lanveria", "--------Game：onPause----end----");
	}

	@Override
	protected void onResume() {
		Log.i("lanveria", "--------Game：onResume----start----");
		super.onResume();
		if (mGotPermission) {
			resumeAfterGotPermissions();
		}
		Log.i("lanveria", "--------Game：onResume----end----");
		// System bars are hidden on every resume, whether or not permissions have been handled.
		NotchUtils.getInstance().hideSystemUi(getWindow());
	}


	// /////////////////////////////////////////////////////////////////////////////////
	// processes the state for Android lifecycle
	// /////////////////////////////////////////////////////////////////////////////////
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Utility state saved here is restored in afterRequestPermission from mSavedInstanceState.
		Utility.instance.onSaveInstanceState(savedInstanceState);
		LuaCallManager.onSaveInstanceState();
	}

	// /////////////////////////////////////////////////////////////////////////////////
	// Android Run Time Permission
	// /////////////////////////////////////////////////////////////////////////////////
	private void requestPermission() {
		// Collects only permissions that the channel declares as needed and that are not yet
		// granted; with none left, start-up continues directly and no dialog is shown.
		List<String> requestList = new ArrayList<String>();
		if (ChannelManager.getInstance().checkNeedPermission(Manifest.permission.READ_PHONE_STATE) &&
				ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			requestList.add(Manifest.permission.READ_PHONE_STATE);
		}
		if (ChannelManager.getInstance().checkNeedPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
				ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			requestList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (ChannelManager.getInstance().checkNeedPermission(Manifest.permission.READ_EXTERNAL_STORAGE) &&
				ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			requestList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}

		if(requestList.size() == 0){
			afterRequestPermission();
			return;
		}

		String[] permissions = new String[requestList.size()];
		requestList.toArray(permissions);
		// The answer arrives in onRequestPermissionsResult with MY_PERMISSIONS_REQUEST as its
		// request code.
		ActivityCompat.requestPermissions(this, permissions, MY_PERMISSIONS_REQUEST);
	}

	/**
	 * Any single denial gives false; an empty array counts as all granted.
	 */
	private boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
		for (int grantResult : grantResults) {
			if (grantResult == PackageManager.PERMISSION_DENIED) {
				return false;
			}
		}
		return true;
	}

	private void showNeedPermissionsTips(String msg){
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		//引导用户到设置中去手动设置权限
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// The package: URI selects this app's own details page in system settings.
		Uri uri = Uri.parse("package:" + getPackageName());
		intent.setData(uri);
		startActivity(intent);
	}

	protected  void afterRequestPermission(){
		// The flag is set first, so lifecycle callbacks from here on run the after-permission
		// hooks.
		mGotPermission = true;
		super.afterRequestPermission();
		// Mount and unmount broadcasts both just call SDUtil.isSDCardExist(); onDestroy
		// unregisters the receiver.
		mReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
					SDUtil.isSDCardExist();
				} else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
					SDUtil.isSDCardExist();
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		// Media broadcasts carry a file: data URI, so without this scheme the filter would match
		// none of them.
		filter.addDataScheme("file");
		registerReceiver(mReceiver, filter);
		if (mSavedInstanceState != null) {
			Utility.instance.onRestoreInstanceState(mSavedInstanceState);
		}

		// The helper is initialized before initAppinfo reads the channel symbol from it.
		GodSDKHelper.getInstance().init();
		GodSDKHelper.getInstance().onCreate();

		initAppinfo();

		System.out.println("getChannelId");
		LuaCallManager.getChannelId();
	}
	/**
	 * Parses the channel symbol. Trimmed "xy-123-ABC" gives platform xy, app ID 123, key abc and
	 * product ddz3_android_xy. A symbol with dashes but not exactly three parts keeps the old
	 * platform and only resets productName, and a symbol without dashes becomes the platform as it
	 * is.
	 */
	private void initAppinfo(){
		String channelId = GodSDKHelper.getInstance().getChannelSymbol(this);
		if (!TextUtils.isEmpty(channelId)) {
			channelId = channelId.trim();
			if (channelId.contains("-")) {
				String[] ids = channelId.split("-");
				if (ids.length == 3) {
					targetPlatform = ids[0].trim();
					String appId = ids[1].trim();
					String appKey = ids[2].trim().toLowerCase(Locale.getDefault());
					getInstance().setAppID(appId);
					getInstance().setAppKEY(appKey);
				}
			} else {
				targetPlatform = channelId;
			}
			productName = "ddz3_android_" + targetPlatform;
			projectName = "ddz3";
		}
	}

	protected void pauseAfterGotPermissions() {
		super.pauseAfterGotPermissions();
	}

	protected void resumeAfterGotPermissions(){
		// A launch with action com.lanveria.lordland.sina.START is counted once as a notification
		// click; clearing the action stops later resumes of the same intent from counting it
		// again.
		Intent pushIntent = getIntent();
		String action = pushIntent.getAction();
		if (action != null && action.equals("com.lanveria.lordland.sina.START")) {
			Log.i("bymade", "com.lanveria.lordland.sina.START");
			Umen.event("match_push_on_notify_click");
			pushIntent.setAction(null);
		}
		super.resumeAfterGotPermissions();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		Log.d("lanveria","onRequestPermissionsResult");
		// ActivityAgent sees every result first; request code 241 is then handed to
		// ChannelManager, and MY_PERMISSIONS_REQUEST decides whether start-up continues.
		ActivityAgent.onRequestPermissionsResult(this,requestCode,permissions,grantResults);
		switch (requestCode) {
			case 241:
				ChannelManager.getInstance().onRequestPermissionsResult(241);
				break;
			case MY_PERMISSIONS_REQUEST: {
				// If the channel allows entering without permissions, start-up continues
				// regardless. Otherwise, any denial shows the toast and opens settings, and
				// afterRequestPermission is not called.
				if(ChannelManager.getInstance().checkEnterGameWithoutPermission()) {
					afterRequestPermission();
				}else {
					if (hasAllPermissionsGranted(grantResults)) {
						afterRequestPermission();
					} else {
						String msg = "需要电话和存储权限，请在设置中打开相应的权限。";
						showNeedPermissionsTips(msg);
					}
				}
				break;
			}
		}
	}
}
