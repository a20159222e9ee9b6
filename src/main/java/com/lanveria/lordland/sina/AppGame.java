/*
 * Hosts the game as the Android activity on top of the engine's AppActivity and links the platform
 * lifecycle to the Lua side through Sys, Dict, HandMachine, LuaCallManager and GodSDKHelper. The
 * flow runs onCreate (start dialog), then OnSetEnv (app info written into Dict), then
 * afterRequestPermission, which builds the static handler and posts HANDLER_INIT so onInit runs on
 * the main thread. Numeric messages sent to that handler by sendMessage, SetTimeout or other code
 * land in onHandleMessage, which either fires a Lua timeout callback or forwards a payload to
 * HandMachine. Static state (mAppGameThis, mAppGameHandler, mGLView, the resource maps and the
 * timeout table) is shared by all callers, so static helpers that post messages need
 * afterRequestPermission to have run first. Version checks in OnSetEnv and deleteUpdateFiles wipe
 * downloaded update files after an install or upgrade.
 */
package com.lanveria.lordland.sina;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.OrientationEventListener;

import androidx.core.app.NotificationCompat;

import com.lanveria.common.LanveriaProgressDialog;
import com.lanveria.common.Log;
import com.lanveria.engine.common.ExternalStorage;
import com.lanveria.engine.common.UploadDumpFile;
import com.lanveria.engine.made.AppActivity;
import com.lanveria.engine.made.AppGLSurfaceView;
import com.lanveria.engine.made.AppSound;
import com.lanveria.engine.made.Dict;
import com.lanveria.engine.made.GhostLib;
import com.lanveria.engine.made.Sys;
import com.lanveria.engine.made.SystemInfo;
import com.lanveria.godsdk.GodSDKHelper;
import com.lanveria.util.SimUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 游戏入口类
 */
public class AppGame extends com.lanveria.engine.made.AppActivity
{


    public static final String TAG = "lanveria";

    /**
     * what codes handled in onHandleMessage; HANDLER_INIT triggers onInit, and the others close
     * dialogs, report missing OpenGL support or resume the GL view.
     */
    public static final int HANDLER_CLOSE_START_DIALOG = 3;
    public static final int HANDLER_OPENGL_NOT_SUPPORT = 4;
    public static final int HANDLER_ONRESUME = 6;
    public static final int HANDLER_CLOSE_LOADING_DIALOG = 7;
    public static final int HANDLER_SHOW_ADFLASH_DIALOG = 9;

    public static final int HANDLER_INIT = 8;









    /**
     * 游戏资源名称
     */
    public static String projectName = "";

    public static String adAppKey = "";
    public static String adAppToken = "";
    /**
     * 游戏产品名称
     */
    public static String productName = "";

    /**
     * 目标平台
     */
    public static String targetPlatform = "";

    public static String TencentAppId = "";

    private Bundle mSavedInstanceState = null;


    public static boolean mActivityCreated = false;

    protected Timer mTimer;
    /**
     * 未检测:0 release:1 debug:2
     */
    public static int mIsDebug = 0;

    private final String DEFAULTAPPID = "";
    private final String DEFAULTAPPKEY ="";
    private String appID = "";
    private String appKEY = "";
    public String mImagePath = null;

    public String mAudioPath = null;
    public String mDicPath = null;
    public String mRootPath = null;

    public static String versionName = "";
    public static int versionCode = 0;

  public static AppGLSurfaceView mGLView = null;

    /**
     * Random per-instance id, published to Lua as android_app_info.uuid in OnSetEnv, so each new
     * activity instance gets a new value.
     */
    public String mUUID = UUID.randomUUID().toString();

    public int mWidth;
    public int mHeight;
    private int m_currentOrientation = 0;
    /**
     * Starting defaults; onCreate measures the real display only when one of these is -1, and
     * onSaveInstanceState carries both across recreation.
     */
    public static int OutScreenWidth = 800;
    public static int OutScreenHeight = 480;


    /**
     * Set in onCreate and returned by getInstance, so static callers see the newest activity
     * instance.
     */
    private static AppGame mAppGameThis = null;
    /**
     * Created in afterRequestPermission; showMessageBox, sendMessage, SetTimeout and
     * runOnLuaThreadPost all post to it, so calling them earlier hits a null handler.
     */
    private static Handler mAppGameHandler = null;

    public Dialog mDialog = null;
    private OrientationEventListener mOrientationListener;

    private AppStartDialog mStartDialog = null;
    /**
     * Half-open range [1000, 2000) of message ids that SetTimeout accepts; ids outside it are
     * ignored, e.g. 999 or 2000 return without scheduling.
     */
    public final static int TIMEOUT_MSG_ID_BEGIN = 1000;
    public final static int TIMEOUT_MSG_ID_END = 2000;


    public static boolean mIsActivityCreate = false;

    /**
     * Screen density from DisplayMetrics, filled in by onInit.
     */
    public static float dim;



    private static RandomAccessFile reader = null;

    /**
     * Returns "Intel" on an x86 ABI without touching the file; otherwise reads at most one
     * 1024-byte block of /proc/cpuinfo into a string. Any IOException yields an empty string, and
     * the finally block closes the reader in both paths.
     */
    public static String getCpuString()
    {
        if (Build.CPU_ABI.equalsIgnoreCase("x86"))
        {
            return "Intel";
        }
        try
        {
            reader = new RandomAccessFile("/proc/cpuinfo", "r");
            byte[] buffer = new byte[1024];
            reader.read(buffer);
            String cpu = new String(buffer);
            // The buffer is zero-filled beyond what read() filled, so the text is cut at the first
            // NUL to drop the unused tail.
            int index = cpu.indexOf(0);
            if (index != -1)
                cpu = cpu.substring(0, index);
            return cpu;
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            return "";
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Maps the CPU text to a short tag by substring, checked in order ARMv5, ARMv6, ARMv7, Intel;
     * e.g. text containing "ARMv7 Processor" gives "armv7", and the x86 shortcut's "Intel" gives
     * "x86". Anything else stays "unknown".
     */
    public static String getCpuType()
    {
        String ct = "unknown", str = getCpuString();

        if (str.contains("ARMv5"))
        {
            ct = "armv5";
        } else if (str.contains("ARMv6"))
        {
            ct = "armv6";
        } else if (str.contains("ARMv7"))
        {
            ct = "armv7";
        } else if (str.contains("Intel"))
        {
            ct = "x86";
        }
        Log.d(TAG, "--------AppGame getCpuType=" + ct);
        return ct;
    }

    private static final int HANDLER_SHOW_DIALOG = 1;

    /**
     * Posts a HANDLER_SHOW_DIALOG message that carries a DialogMessage as its obj; it can be
     * called from any thread because the handler runs on the thread that created it.
     */
    public static void showMessageBox(String title, String message)
    {
        Message msg = new Message();
        msg.what = HANDLER_SHOW_DIALOG;
        msg.obj = new DialogMessage(title, message);
        AppGame.mAppGameHandler.sendMessage(msg);
    }

    /**
     * 获取handler对象
     */
    public static Handler getAppGameHandler()
    {
        return AppGame.mAppGameHandler;
    }

    public static AppGame getInstance()
    {
        return mAppGameThis;
    }

    public static boolean mActivityInited = false;

    @Override
    public void OnSetEnv()
    {
        super.OnSetEnv();
        Log.d(TAG, "--------AppGame：OnSetEnv----Start----");

        if (isDebug())
        {
            Sys.setInt("log", 1);    //Lua Debug
            Sys.setInt("android_log", 1);//C DEBUG
        } else
        {
            Sys.setInt("log", 0);
            Sys.setInt("android_log", 0);

        }

        Dict.setInt("log", "socket", 0);

        onBeforeInitGL();

        String pkg_name = this.getPackageName();

        PackageManager pm = this.getApplication().getPackageManager();
        ApplicationInfo ai = null;
        PackageInfo pi = null;
        try
        {
            ai = pm.getApplicationInfo(pkg_name, 0);
            pi = pm.getPackageInfo(pkg_name, 0);
        } catch (PackageManager.NameNotFoundException e)
        {
        }

        int version_code = pi.versionCode;
        String version_name = pi.versionName;
        String apk_path = ai.sourceDir;
        String lib_path = this.getApplicationInfo().nativeLibraryDir;
        String files_path = this.getApplication().getFilesDir().toString();
        String sd_path = SystemInfo.getOuterStoragePath();
        String lang = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        String device_id = SimUtil.getDeviceId();
        // Apatch directory sits beside the files dir, i.e. under the app data root, and is created
        // if missing.
        String apatch_path = this.getApplication().getFilesDir()
                .getParent() + "/Apatch";

        File ApDir = new File(apatch_path);
        if (!ApDir.exists())
            ApDir.mkdirs();

        Dict.setInt("android_app_info", "version_code", version_code);
        Dict.setString("android_app_info", "version_name", version_name);
        Dict.setString("android_app_info", "packages", pkg_name);
        Dict.setString("android_app_info", "apk_path", apk_path);
        Dict.setString("android_app_info", "lib_path", lib_path);
        Dict.setString("android_app_info", "files_path", files_path);
        Dict.setString("android_app_info", "sd_path", sd_path);
        Dict.setString("android_app_info", "lang", lang);
        Dict.setString("android_app_info", "country", country);
        Dict.setString("android_app_info", "uuid", mUUID);
        Dict.setString("android_app_info", "device_id", device_id);
        Dict.setString("android_app_info", "apatch_path", apatch_path);


        // Stored code defaults to 0 on first run, so a fresh install always takes this branch.
        // Example: stored 5, installed 6 records 6 and deletes files/update/; on the next launch 6
        // < 6 is false and the folder is kept.
        int LasVecode = Dict.getInt("android_app_info", "last_version_code", 0);
        if (LasVecode < version_code)
        {

            Dict.setInt("android_app_info", "last_version_code", version_code);
            String updatePath = AppActivity.getInstance().getFilesDir()
                    .toString() + "/update/";
            File ulFile = new File(updatePath);
            deleteFile(ulFile);
        }

        GodSDKHelper.getInstance().checkSDKInfo();
        Log.d(TAG, "--------AppGame：OnSetEnv----End----");

    }

    /**
     * Only two bands of device rotation switch the layout: 60–120 degrees requests reverse
     * landscape and 240–300 requests landscape. Angles in between change nothing, and the
     * m_currentOrientation check makes each band fire once until the other band is entered,
     * notifying Lua on its thread each time.
     */
    private final void startOrientationChangeListener()
    {
        mOrientationListener = new OrientationEventListener(this)
        {
            @Override
            public void onOrientationChanged(int rotation)
            {

                if (((rotation >= 60) && (rotation <= 120))&& (m_currentOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE))
                {
                    m_currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    setRequestedOrientation(m_currentOrientation);
                    AppActivity.getInstance().runOnLuaThread(new Runnable() {
                        @Override
                        public void run() {
                            Sys.callLua("NativeEvent.onOrientationChangedToReverseLandScape");
                        }
                    });
                }
                else if (((rotation >= 240) && (rotation <= 300))&& (m_currentOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE))
                {
                    m_currentOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    setRequestedOrientation(m_currentOrientation);
                    AppActivity.getInstance().runOnLuaThread(new Runnable() {
                        @Override
                        public void run() {
                            Sys.callLua("NativeEvent.onOrientationChangedToLandScape");
                        }
                    });

                }
            }
        };

        mOrientationListener.enable();
    }



    /**
     * Dismisses only when showing, but always clears the reference so the next showDialog starts
     * from null.
     */
    public void dismissDialog()
    {
        if (mDialog != null && mDialog.isShowing())
        {
            mDialog.dismiss();
        }
        mDialog = null;
    }

    /**
     * With isAnim false the dialog is hidden before dismissal; the reference is cleared even when
     * the dialog was not showing, so a second call does nothing.
     */
    public void dismissStartDialog(boolean isAnim)
    {
        if (mStartDialog != null)
        {
            if (mStartDialog.isShowing())
            {
                if (isAnim)
                {
                    mStartDialog.dismiss();
                } else
                {
                    mStartDialog.hide();
                    mStartDialog.dismiss();
                }
            }

            mStartDialog = null;
        }
    }

    public String getAppID()
    {
        return appID;
    }

    public String getAppKEY()
    {
        return appKEY;
    }

    public String getImagePath()
    {
        return mImagePath;
    }

    /**
     * Left safe inset in pixels from the display cutout, or 0 when the window reports no cutout.
     */
    public int getInsetLengthLeft() {
        DisplayCutout displayCutout = getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
        if (displayCutout == null) {
            return 0;
        } else {
            return displayCutout.getSafeInsetLeft();
        }
    }

    /**
     * Fills the static versionName and versionCode from the package manager; on
     * NameNotFoundException it only logs and the fields keep their previous values.
     */
    public void initVersion(Context aContext) {
        PackageManager manager = aContext.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(AppActivity.getInstance()
                    .getPackageName(), 0);
            versionName = info.versionName;
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.toString());
        }
    }


    @SuppressWarnings("deprecation")
    protected void onActivityResult(final int requestCode,final int resultCode,
                                    Intent intent)
    {
        // A null result intent is replaced so the request and result codes can always be attached
        // as extras for HandMachine.
        if (null == intent)
        {
            intent = new Intent();
        }

        intent.putExtra("onRequestCode",requestCode);
        intent.putExtra("onResultCode",resultCode);

        HandMachine.getHandMachine().handle(HandMachine.HANDLER_APP_ACTIVITYRESULT, intent);


        if (Utility.instance != null)
        {
            Utility.instance.onActivityResult(requestCode,resultCode, intent);
        }

        // Request code 0 is not echoed; any other code is re-posted through the handler with the
        // result code as a decimal string under data, e.g. (1001, -1) sends what 1001 with data
        // "-1".
        if (0 != requestCode)
        {
            sendMessage(requestCode, resultCode + "");
        }

        GodSDKHelper.getInstance().onActivityResult(requestCode, resultCode, intent);

        super.onActivityResult(requestCode, resultCode, intent);

    }

    /**
     * Called from OnSetEnv before the Dict values are written, so the version fields and
     * LuaCallManager app info are ready first.
     */
    protected void onBeforeInitGL()
    {
        Log.d(TAG, "--------AppGame：onBeforeInitGL----start----");
        initVersion(this);
        LuaCallManager.InitAppInfo();
    }

    public void onBeforeKillProcess()
    {
        super.onBeforeKillProcess();

    }

    protected void onCreate(Bundle savedInstanceState)
    {
        Log.i(TAG, "--------AppGame：onCreate----start----");

        // The measuring branch runs only when a dimension is -1; saved-state values win over a
        // fresh measurement so a recreated activity keeps its first size.
        if (OutScreenWidth == -1 || OutScreenHeight == -1) {
            if (savedInstanceState != null) {
                OutScreenWidth = savedInstanceState.getInt("OutScreenWidth");
                OutScreenHeight = savedInstanceState.getInt("OutScreenHeight");
            } else {
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getRealMetrics(dm);
                OutScreenWidth = dm.widthPixels;
                OutScreenHeight = dm.heightPixels;
            }
        }

        // Instance and saved state are stored before super.onCreate, because the base class may
        // call back into OnSetEnv and afterRequestPermission, which read them.
        mAppGameThis = this;
        this.mSavedInstanceState = savedInstanceState;

        super.onCreate(savedInstanceState);

        mStartDialog = new AppStartDialog(this);
        mStartDialog.show();

        Log.i(TAG, "--------AppGame：onCreate----end----");
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        return null;
    }

    /**
     * Tears down dialogs and the Utility layer before the base class, then lets the SDK helper
     * clean up last.
     */
    @Override
    protected void onDestroy()
    {
        Log.i(TAG, "--------AppGame：onDestroy----start----");
        dismissStartDialog(true);
        LanveriaProgressDialog.dismissDlg();
        Utility.instance.exitApp();
        super.onDestroy();
        GodSDKHelper.getInstance().onDestroy();

        Log.i(TAG, "--------AppGame：onDestroy----end----");
    }

    /**
     * Back and Menu are passed to HandMachine on the Lua thread and reported as consumed; all
     * other keys return false.
     */
    public boolean onHandleKeyDown(final int keyCode, KeyEvent event)
    {
        boolean is_lua_on_key_down = false;

        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MENU: {
                runOnLuaThread(new Runnable()
                {
                    public void run()
                    {
                        HandMachine.getHandMachine().handle(keyCode, "");
                    }

                });
                is_lua_on_key_down = true;
                break;
            }

            default:
                break;
        }

        return is_lua_on_key_down;
    }

    protected void onHandleMessage(Message msg)
    {
        Log.d(TAG, "AppGame onHandleMessage:" + msg.what);
        // A due SetTimeout id is consumed under the lock, so a ClearTimeout racing with delivery
        // either removes it first or finds it gone. The Lua callback reads the id from the
        // OSTimeout dictionary, and the message still continues into the switch below.
        synchronized (mSyncMsgIds)
        {
            if (mTimeoutMsgIds.containsKey(msg.what))
            {
                final int id = msg.what;
                mTimeoutMsgIds.remove(id);
                AppActivity.getInstance().runOnLuaThread(new Runnable()
                {
                    public void run()
                    {
                        Dict.setInt("OSTimeout", "id", id);
                        Sys.callLua("OSTimeoutCallback");
                    }
                });
            }
        }

        // getData never returns null here, so the bundle lookups below are safe to call even for
        // empty messages.
        Bundle bundle = msg.getData();
        switch (msg.what)
        {
            case HANDLER_CLOSE_START_DIALOG:
                Log.d(TAG, "close start_dialog");
                dismissStartDialog(true);
                LanveriaProgressDialog.dismissDlg();
                break;
            case HANDLER_OPENGL_NOT_SUPPORT:
                // Alert shown when OpenGL is unsupported; its only button ends the whole process
                // through terminateProcess.
                new AlertDialog.Builder(AppActivity.getInstance())
                        .setTitle("message").setMessage("device not support!")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton("ok",
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int whichButton)
                                    {
                                        terminateProcess();
                                    }
                                }).create().show();
                break;
            case HANDLER_INIT:
                onInit();
                break;
            case HANDLER_ONRESUME:
                if (mGLView != null)
                {
                    mGLView.onResume();
                    mGLView.queueEvent(new Runnable()
                    {
                        public void run()
                        {
                        }
                    });
                }
                break;

            case HANDLER_CLOSE_LOADING_DIALOG:
                if (mGLView != null)
                {
                    mGLView.queueEvent(new Runnable()
                    {
                        public void run()
                        {
                            LanveriaProgressDialog.dismissDlg();
                        }
                    });
                }
                break;

            case HANDLER_SHOW_DIALOG:
                break;

            // Each group of numeric codes forwards a different payload shape to HandMachine: 813
            // passes msg.obj, the long list passes the data string, 101 passes an event name plus
            // a data value, the next group passes the raw data value, and the last group passes an
            // empty string.
            case 813:
                HandMachine.getHandMachine().handle(msg.what,msg.obj);
                break;

            case 34:
            case 142:
            case 143:
            case 144:
            case 145:
            case 179:
            case 180:
            case 185:
            case 187:
            case 194:
            case 195:
            case 196:
            case 213:
            case 214:
            case 216:
            case 217:
                HandMachine.getHandMachine().handle(msg.what,bundle.getString("data"));
                break;

            case 101:
                HandMachine.getHandMachine().handle(bundle.getString("event"),bundle.get("data"));
                break;

            case 100:
            case 150:
            case 811:
            case 814:
                HandMachine.getHandMachine().handle(msg.what,bundle.get("data"));
                break;
            case 151:
            case 412:
            case 511:
            case 1005:
                HandMachine.getHandMachine().handle(msg.what, "");
                break;

            // Any other code, including timeout ids 1000–1999 after their Lua callback, hands the
            // whole bundle to HandMachine.
            default:
                HandMachine.getHandMachine().handle(msg.what, bundle);
                break;
        }
    }

    /**
     * Runs once, from the HANDLER_INIT message posted in afterRequestPermission. If the keyguard
     * is up the activity finishes and mActivityInited stays false, which makes
     * pauseAfterGotPermissions skip its work.
     */
    protected void onInit()
    {
        Log.d(TAG, "--------AppGame：onInit----start----");
        // 初始化
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        if (keyguardManager.inKeyguardRestrictedInputMode())
        {
            finish();
            return;
        }

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        mWidth = dm.widthPixels;
        mHeight = dm.heightPixels;
        dim = dm.density;
        Log.d(TAG, "AppGame dim = " + dim);

        Utility.instance.init(this);

        mActivityInited = true;
        Log.d(TAG, "--------AppGame：onInit----end----");
    }

    /**
     * Any key press first hides an active Utility loading view, then normal key handling
     * continues.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (Utility.instance.isLoading())
        {
            Utility.instance.hideLoading();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stores the new intent so later getIntent calls see it, and forwards it to HandMachine under
     * the onNewIntent event before the base and SDK hooks run.
     */
    @SuppressWarnings("deprecation")
    protected void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            setIntent(intent);
            HandMachine.getHandMachine().handle("onNewIntent", intent);
        }
        super.onNewIntent(intent);
        GodSDKHelper.getInstance().onNewIntent(intent);
    }

    @Override
    protected void onPause()
    {
        Log.d(TAG, "--------AppGame：onPause----start----");
        super.onPause();
        Log.d(TAG, "--------AppGame：onPause----end----");
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        GodSDKHelper.getInstance().onRestart();
    }

    @Override
    protected void onResume()
    {
        Log.i(TAG, "--------AppGame：onResume----start----");
        super.onResume();
        Log.i(TAG, "--------AppGame：onResume----end----");
    }

    /**
     * Saves what onCreate and afterRequestPermission restore: the screen size and the image path.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("mImagePath", mImagePath);
        outState.putInt("OutScreenWidth", OutScreenWidth);
        outState.putInt("OutScreenHeight", OutScreenHeight);
    }

    @Override
    protected void onStart()
    {
        Log.d(TAG, "--------AppGame：onStart----start----");
        // Flag is raised before super.onStart so base-class code run during start already sees it
        // as true.
        mIsActivityCreate = true;
        super.onStart();
        GodSDKHelper.getInstance().onStart();
        Log.d(TAG, "--------AppGame：onStart----end----");

    }

    @Override
    protected void onStop()
    {
        Log.d(TAG, "--------AppGame：onStop----start----");
        super.onStop();
        GodSDKHelper.getInstance().onStop();
        Log.d(TAG, "--------AppGame：onStop----end----");
    }

    /**
     * Resets the stored ruleid to 0; commit writes synchronously, which matters because
     * terminateProcess kills the process right after.
     */
    private static void clearPushRuleid()
    {
        SharedPreferences getuiPushSetting = AppActivity.getInstance().getSharedPreferences(
                "GetuiPush", Context.MODE_PRIVATE);
        SharedPreferences.Editor getuiPushSettingEditor = getuiPushSetting.edit();
        getuiPushSettingEditor.putInt("ruleid", 0);
        getuiPushSettingEditor.commit();
    }

    /**
     * Finishes the activity if one exists, stops sound, resets push state, then kills this
     * process; nothing after killProcess runs.
     */
    public static void terminateProcess()
    {

        if (AppActivity.getInstance() != null)
        {
            AppActivity.getInstance().finish();
        }
        AppSound.end();
        clearPushRuleid();
        Process.killProcess(Process.myPid());
    }

    /**
     * Pause work is skipped until onInit has completed; otherwise it records the pause time for
     * the resume interval and notifies the SDK, Lua and Utility.
     */
    @Override
    protected void pauseAfterGotPermissions() {
        super.pauseAfterGotPermissions();
        if(!mActivityInited) return;
        GodSDKHelper.getInstance().onPause();
        mResignTime = System.currentTimeMillis();
        LuaCallManager.resignActive();
        Utility.instance.onPause();
    }

    @Override
    protected void resumeAfterGotPermissions() {
        super.resumeAfterGotPermissions();
        GodSDKHelper.getInstance().onResume();
        // Background time in ms, or 0 if no pause was recorded. Example: paused at 10000, resumed
        // at 13500 gives 3500, passed as int to Lua.
        long interval = mResignTime == 0 ? 0 : System.currentTimeMillis() - mResignTime;
        Log.i(TAG, "interval:" + interval);
        Utility.instance.onResume();
        LuaCallManager.becomeActive((int)interval);
    }

    /**
     * Reads storage paths from Sys, clears old update files, then lets the base load Lua.
     * mRootPath is the parent of the image directory, so storage_user_images must be a path with a
     * parent.
     */
    public void OnBeforeLuaLoad()
    {
        Log.d(TAG, "--------AppGame：OnBeforeLuaLoad----start----");

        mImagePath = Sys.getString("storage_user_images");
        mAudioPath = Sys.getString("storage_user_audio");
        mDicPath = Sys.getString("storage_dic");
        File parent = new File(mImagePath).getParentFile();
        mRootPath = parent.getAbsolutePath();

        Intent launchIntent = getIntent();
        // Launch data is recorded only on a fresh start; a recreated activity (saved state
        // present) does not replay it.
        if (launchIntent != null && mSavedInstanceState == null)
        {
            Dict.setString("launch_intent", "data", launchIntent.getDataString());
        }
        /**清空上次版本的更新残留文件*/
        deleteUpdateFiles();
        super.OnBeforeLuaLoad();
        UploadDumpFile.getInstance().execute(this, "12");
        Log.d(TAG, "--------AppGame：OnBeforeLuaLoad----end----");
    }

    public void OnLuaCall()
    {
        LuaCallManager.getInstance().execute();
    }

    /**
     * True only when the GL view exists and the caller is on its render thread; any exception from
     * the check gives false.
     */
    public static boolean checkThread()
    {
        boolean ret = false;
        try
        {
            if (mGLView != null)
            {
                if (mGLView.isGLThread())
                {
                    ret = true;
                }
            }

        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 从渲染线程切换到UI线程执行任务
     */
    public void runOnLuaThreadPost(final Runnable task)
    {
        if (mGLView == null)
            return;

        mGLView.queueEvent(new Runnable()
        {
            public void run()
            {
                mAppGameHandler.post(task);
            }
        });

    }

    public void setAppID(String appID)
    {
        this.appID = appID;

    }

    public void setAppKEY(String appKEY)
    {
        this.appKEY = appKEY;

    }

    public static Map<String, Integer> mDrawableMap = new HashMap<String, Integer>();
    public static Map<String, Integer> mStyleMap = new HashMap<String, Integer>();
    public static Map<String, Integer> mLayoutMap = new HashMap<String, Integer>();
    public static Map<String, Integer> mIdMap = new HashMap<String, Integer>();
    public static Map<String, Integer> mStringMap = new HashMap<String, Integer>();
    public static Map<String, String> mStringMsgMap = new HashMap<String, String>();

    /**
     * Walks the nested classes of a resource class and fills the matching static map for drawable,
     * style, layout, id and string; other nested classes are skipped.
     */
    public static void SetRes(Class<?> data)
    {
        Class<?> drawableClass;
        Class<?> styleClass;
        Class<?> layoutClass;

        Class<?> IdClass;
        Class<?> StringClass;

        Class<?>[] tempArray = data.getClasses();
        try
        {
            for (int i = 0; i < tempArray.length; i++)
            {
                Class<?> tempClass = tempArray[i];
                String className = tempClass.getSimpleName();
                if (className.equals("drawable"))
                {
                    drawableClass = tempClass;
                    SetResItem(drawableClass, mDrawableMap);
                } else if (className.equals("style"))
                {
                    styleClass = tempClass;
                    SetResItem(styleClass, mStyleMap);
                } else if (className.equals("layout"))
                {
                    layoutClass = tempClass;
                    SetResItem(layoutClass, mLayoutMap);
                } else if (className.equals("id"))
                {
                    IdClass = tempClass;
                    SetResItem(IdClass, mIdMap);
                } else if (className.equals("string"))
                {
                    StringClass = tempClass;
                    SetResItem(StringClass, mStringMap);
                }
            }
        } catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Stores each public field's declaration text from Field.toString, not its value, keyed by
     * field name.
     */
    public static void SetResItem2(Class<?> data, Map<String, String> map)
    {
        Field[] tempFields = data.getFields();
        try
        {
            for (int i = 0; i < tempFields.length; i++)
            {
                map.put(tempFields[i].getName(), tempFields[i].toString());
            }
        } catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        return;
    }

    /**
     * Reads each public static int field by name; getInt(null) works only for static fields, and
     * an access error stops the loop after logging, leaving earlier entries in place.
     */
    public static void SetResItem(Class<?> data, Map<String, Integer> map)
    {
        Field[] tempFields = data.getFields();
        try
        {
            for (int i = 0; i < tempFields.length; i++)
            {
                map.put(tempFields[i].getName(), tempFields[i].getInt(null));
            }
        } catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        } catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Unboxes the map value directly, so an unknown name throws NullPointerException; GetLayout,
     * GetId and GetString behave the same.
     */
    public static int GetDrawable(String name)
    {
        return mDrawableMap.get(name).intValue();
    }

    /**
     * Unknown style names fall back to the lookup of a fixed transparent style name.
     */
    public static int GetStyle(String name)
    {
        Integer result = mStyleMap.get(name);
        return result == null ? GetStyle("boyaaddz_Transparent") : result.intValue();
    }

    public static int GetLayout(String name)
    {
        return mLayoutMap.get(name).intValue();
    }

    public static int GetId(String name)
    {
        return mIdMap.get(name).intValue();
    }

    public static int GetString(String name)
    {
        return mStringMap.get(name).intValue();
    }

    public static String GetStringMsg(String name)
    {
        return mStringMsgMap.get(name);
    }

    private static final int HANDLER_ALI_PAY = 0;



    /**
     * Wraps the text under the data key, the key onHandleMessage reads for the string-payload
     * codes.
     */
    public static void sendMessage(int what, String msg)
    {

        Message message = new Message();
        android.os.Bundle data = new android.os.Bundle();
        data.putString("data", msg);
        message.what = what;
        message.setData(data);
        AppGame.mAppGameHandler.sendMessage(message);
    }



    /**
     * Static alert built on the current AppActivity; the OK label comes from the okBut string
     * resource, so SetRes must have filled mStringMap first.
     */
    public static void showDialog(String title, String message, int rid)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                AppActivity.getInstance());
        builder.setIcon(rid);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(GetString("okBut"), null);
        builder.show();
    }

    protected void showdialog()
    {
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("你的手机没有sd卡,游戏不支持")
                .setPositiveButton("确定",
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog1,
                                                int which)
                            {
                            }
                        }).create().show();
    }

    /**
     * Besides the alert, posts a notification with id 0; cancelling id 0 first leaves at most one
     * such notification, and tapping it opens an empty immutable intent.
     */
    protected void showDialog(String title, String message)
    {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Ok",
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog1,
                                                int which)
                            {
                            }
                        }).create().show();

        Intent intent = new Intent();
        PendingIntent mPendingIntent = PendingIntent.getActivity(
                getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification builder = new NotificationCompat.Builder(this)
                .setAutoCancel(true).setContentTitle(title)
                .setContentText(message).setContentIntent(mPendingIntent)
                .build();
        notificationManager.cancel(0);
        notificationManager.notify(0, builder);
    }

    /**
     * Only one tracked dialog exists at a time: the previous one is dismissed first. It cannot be
     * cancelled by back or outside touch. The first button runs iOKOnUIDo before btn1Click, and
     * either callback may be null.
     */
    public void showDialog(String title, String message, String btn1Text,
                           final Runnable btn1Click, final Utility.IOkOnUIDo iOKOnUIDo, String btn2Text, final Runnable btn2Click)
    {
        dismissDialog();
        mDialog = new AlertDialog.Builder(AppActivity.getInstance())
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(btn1Text,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog1,
                                                int which)
                            {
                                dialog1.dismiss();
                                if (iOKOnUIDo != null)
                                {
                                    iOKOnUIDo.okOnUIDo();
                                }
                                if (btn1Click != null)
                                {
                                    btn1Click.run();
                                }
                            }
                        }).setNegativeButton(btn2Text,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog1,
                                                int which)
                            {
                                dialog1.dismiss();
                                if (btn2Click != null)
                                {
                                    btn2Click.run();
                                }
                            }
                        }).create();
        mDialog.show();
    }

    /**
     * 获取渠道号
     */
    public static String getChannel()
    {
        String channel = "";
        String sourceDir = AppGame.getInstance().getApplicationInfo().sourceDir;
        ZipFile zipfile = null;
        String sourceNew = "";
        try
        {
            zipfile = new ZipFile(sourceDir);
            Enumeration<?> entries = zipfile.entries();
            while (entries.hasMoreElements())
            {
                ZipEntry entry = ((ZipEntry) entries.nextElement());
                String entryName = entry.getName();
                if (entryName.contains("BYPROMOTE_"))
                {
                    sourceNew = entryName;
                    break;
                }
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        } finally
        {
            if (zipfile != null)
            {
                try
                {
                    zipfile.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        String[] splits = sourceNew.split("_");
        if (splits != null && splits.length >= 2)
        {
            int len = splits[0].length();
            int subLen = len + 1;
            String substring = sourceNew.substring(subLen);
            channel = substring;
        }

        return channel;
    }

    /**
     * Removes a pending timeout under the lock and also cancels its queued message, so neither the
     * Lua callback nor the handler dispatch happens.
     */
    public static void ClearTimeout(int msgid)
    {
        synchronized (mSyncMsgIds)
        {
            if (mTimeoutMsgIds.containsKey(msgid))
            {
                mTimeoutMsgIds.remove(msgid);
                getAppGameHandler().removeMessages(msgid);
            }
        }
    }

    /**
     * Registers the id before posting so onHandleMessage recognises it on arrival; reusing a
     * pending id only overwrites the map entry while two delayed messages stay queued.
     */
    public static void SetTimeout(final int msgid, long delayMillis)
    {
        if (msgid < TIMEOUT_MSG_ID_BEGIN || msgid >= TIMEOUT_MSG_ID_END)
            return;

        synchronized (mSyncMsgIds)
        {
            mTimeoutMsgIds.put(msgid, msgid);
        }
        getAppGameHandler().sendEmptyMessageDelayed(msgid, delayMillis);
    }

    /**
     * Pending timeout ids (key and value equal); every access goes through mSyncMsgIds.
     */
    public static HashMap<Integer, Integer> mTimeoutMsgIds = new HashMap<Integer, Integer>();
    public static Object mSyncMsgIds = new Object();


    /**
     * Debug build means the asset scripts/debug.lua can be opened; mIsDebug is set to 1 before the
     * probe, so a missing file leaves release and no later call probes again.
     */
    public static boolean isDebug()
    {
        if (mIsDebug == 0)
        {
            Context context;
            context = AppActivity.getInstance();
            AssetManager assets = context.getAssets();
            mIsDebug = 1;
            try
            {
                InputStream debugScript = assets.open("scripts/debug.lua");
                if (debugScript != null)
                {
                    mIsDebug = 2;
                    debugScript.close();
                }
            } catch (IOException e)
            {
            }
            return mIsDebug == 2;

        }

        return mIsDebug == 2;
    }





    private long mResignTime = 0;

    /**
     * Main setup after permissions: it sets the engine orientation on the GL thread, initialises
     * logging and the SMS observer, restores the image path, then creates the handler and posts
     * HANDLER_INIT. The orientation listener starts last.
     */
    @Override
    protected void afterRequestPermission() {
        super.afterRequestPermission();
        getGLView().queueEvent(new Runnable() {
            @Override
            public void run() {
                GhostLib.setOrientation(2);
            }
        });

        Log.init(this, isDebug() ? 1 : 0);

        getCpuType();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        if (smsObserver == null) {
            smsObserver = new SmsContentObserver(this, getHandler());
        }

        if (mSavedInstanceState != null)
        {
            String path = mSavedInstanceState.getString("mImagePath");
            // Saved path is used only when OnBeforeLuaLoad has not already set one.
            if ((mImagePath == null) && (path != null))
            {
                mImagePath = path;
            }
        }

        // An empty AsyncTask is created and executed on this thread; a NoClassDefFoundError from
        // doing so is only logged.
        try {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    return null;
                }
            }.execute();
        }catch (NoClassDefFoundError e){
            e.printStackTrace();
        }

        mGLView = AppActivity.getInstance().getGLView();

        // Handler bound to the calling thread's looper; every message is routed to
        // onHandleMessage.
        mAppGameHandler = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                int what = msg.what;
                onHandleMessage(msg);
            }
        };

        mAppGameHandler.sendEmptyMessage(HANDLER_INIT);

        startOrientationChangeListener();
    }

    /**
     * Runs once per versionName: the stored string is compared case-insensitively, and on a
     * mismatch the new name is saved first, then the external update folder and the whole internal
     * files directory are deleted.
     */
    private void deleteUpdateFiles()
    {
        PackageInfo packageInfo = null;
        try  {
            packageInfo =getPackageManager().getPackageInfo(getPackageName(),0);
        }  catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        SharedPreferences settingStr = getSharedPreferences("updateFilesVersion",Context.MODE_PRIVATE);
        String version = settingStr.getString("version","");
        if (version.equalsIgnoreCase(packageInfo.versionName))  {
            Log.i("tiancai","equal version:" + version);
            return;
        }
        SharedPreferences.Editor editor = settingStr.edit();
        Log.i("tiancai","add new version:" + packageInfo.versionName);
        editor.putString("version",packageInfo.versionName);
        editor.commit();
        //sdcard/.com.lanveria.lordland.sina/update folder
        String updateFileSdcard = SystemInfo.getOuterStoragePath() +  File.separator + "." + getPackageName() + File.separator + "update";
        File file = new File(updateFileSdcard);
        if(file.exists() && file.isDirectory())  {
            Log.i("tiancai","删除的文件夹目录：" + updateFileSdcard + ", realVersion:" + packageInfo.versionName + ", isDir:" + file.isDirectory());
            ExternalStorage.clearStorageUpdateWhenAppInstall(true);
        }

        String updateFileData = getFilesDir().getPath();
        Log.i("tiancai","文件:" + updateFileData);
        File file2 = new File(updateFileData);
        if(file2.exists())  {
            if(deleteFile(file2)) {
                Log.i("tiancai","删除" + updateFileData + "成功");
            }else {
                Log.i("tiancai","删除" + updateFileData + "失败");
            }
        }
    }

    /**
     * Recursive delete that keeps any file with the reserved name. An empty or unlistable
     * directory is removed and returns false; otherwise children go first, then the directory, and
     * true is returned. Any exception returns false.
     */
    private boolean deleteFile(File folder)	{
        try {
            boolean isFolder ;
            if(folder.isFile() && !folder.getName().equals("egame_temp.jar"))    {
                folder.delete();
            }
            isFolder = folder.isDirectory();
            if (isFolder) {
                File files[]=folder.listFiles();
                if(files == null || files.length == 0) {
                    folder.delete();
                    return false;
                }
                for(int i=0;i<files.length;i++) {
                    deleteFile(files[i]);
                }
                folder.delete();
            }
            return true;
        }   catch (Exception e) {
            return false;
        }
    }

    /**清除ROM上存储的子游戏版本号数据*/
    static void deleteModuleVerDataOnRom() {
        // Clears every entry of the MODULE_VERSION preferences and writes synchronously.
        SharedPreferences sp = AppActivity.getInstance().getSharedPreferences("MODULE_VERSION", MODE_PRIVATE);
        sp.edit().clear().commit();
    }

    private SmsContentObserver smsObserver;

}
