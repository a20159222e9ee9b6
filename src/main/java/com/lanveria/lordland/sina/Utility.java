/*
 * Connects the game's script side to Android services. It builds share images, copies, zips and
 * deletes files, checks installed packages and the network, posts notifications and alarms, and
 * manages web views and buttons laid over the game view. Overlays are stored under integer handles
 * from newViewHandle in mViews, and the teardown runnables that delView runs are kept in
 * mViewsReleaseFunc. init must run first, because it sets the screen size, the design-to-screen
 * scale and offsets, the vibrator, the wake lock, the spinner and the battery level that later
 * calls read. Results go back asynchronously through LuaCallManager callbacks, or through Dict
 * values followed by Sys.callLua, and the activity is expected to forward its lifecycle and result
 * callbacks here.
 */
package com.lanveria.lordland.sina;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.lanveria.common.Log;
import com.lanveria.engine.made.AppActivity;
import com.lanveria.engine.made.Dict;
import com.lanveria.engine.made.Sys;
import com.lanveria.godsdk.core.GodSDKShare;
import com.lanveria.net.file.UploadFile;
import com.lanveria.net.images.UploadImage;
import com.lanveria.util.SDUtil;
import com.lanveria.util.SimUtil;
import com.lanveria.util.UtilTool;
import com.lanveria.util.ZipUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * State lives in two scopes. Static fields hold display geometry, battery level and pending
 * activity-result data. Instance fields hold the overlay view tables and the spinner, so callers
 * must go through the shared instance to see the same views.
 */
public class Utility {
	static public Utility instance = new Utility();
	/**
	 * Real display size in pixels once init has run, swapped so that width is the longer side.
	 * Overlay code uses it to turn left, top, width and height into right and bottom padding.
	 */
	public static int mScreenWidth = 0; 
	public static int mScreenHeight = 0;
	/**
	 * Request code for the picture chooser. choosePicture also stores it in mActivityActionCode,
	 * so onActivityResult can still match it after a restore.
	 */
	public static final int PHOTO_PICKED_WITHOUT_DATA = 1002;
	/**
	 * newViewHandle returns mHandleStart plus the incremented count, so the first handle is 4097.
	 */
	private static int mHandleCount = 0;
	private static int mHandleStart = 4096;
	/**
	 * Design-space size that overlay coordinates are given in. It is read from AppGame when the
	 * class loads, and init uses it to derive the scale and the offsets.
	 */
	public static int mViewWidth = AppGame.OutScreenWidth;
	public static int mViewHeight = AppGame.OutScreenHeight;
	/**
	 * Offsets and uniform scale that map design coordinates to screen pixels, computed in init: a
	 * design x becomes x * mViewScale + mViewLeft.
	 */
	public static int mViewLeft = 0;
	public static int mViewTop = 0;
	public static float mViewScale = 1.0f;
	/**
	 * Battery charge as a fraction, level divided by scale from the battery broadcast; for example
	 * 45 of 100 gives 0.45. It stays 1 until init reads the sticky broadcast.
	 */
	public static float mBatteryLevel = 1;
	public static boolean mIsExiting = false;
	/**
	 * Request code and extra values of the activity action in progress. onSaveInstanceState and
	 * onRestoreInstanceState carry them across activity recreation.
	 */
	public static int mActivityActionCode = 0;
	public static Map<String,String> mActivityActionValues = new HashMap<String,String>();;
	public static int defaultBrightness = -1;
	/**
	 * Type of the last active network seen by isNetworkAvailable. These values are left unchanged
	 * when no network is active.
	 */
	public static String mNetworkTypeName = "unknow";
	public static int mNetworkType = 0;
    /**
     * URL prefix that setWebViewUrl intercepts and passes to the script side with the prefix
     * stripped.
     */
    public static String  lanveriaSchemes = "lanveria://ddz/";
    /**
     * URL prefix that setWebViewUrl turns into an external intent instead of loading it in the web
     * view.
     */
    public static String  alipaySchemes = "alipays://";
	protected Vibrator mVibrator;
	/**
	 * Battery receiver. onPause sets it to null, so onResume knows it must create and register a
	 * new one.
	 */
	private static BroadcastReceiver mBroadcastReceiver;
	
    private static PowerManager powerManager = null;
    /**
     * Screen-dim wake lock created in init; WakeLock needs init to have run first.
     */
    private static PowerManager.WakeLock wakeLock = null;
    
    public static int a = 1;
    public static int b = 1;
    
    /**
     * Maps a view handle to its overlay view. The web view factories fill it, and showView,
     * hideView, delView and the web view calls read it.
     */
    public SparseArray<View> mViews = new SparseArray<View>();
    /**
     * Maps a handle to the teardown that delView runs instead of removing the view from the window
     * manager. Web views register one because they sit inside content-view layouts.
     */
    public SparseArray<Runnable> mViewsReleaseFunc = new SparseArray<Runnable>();
    

    /**
     * Walks every interface and its addresses in enumeration order and returns the first
     * non-loopback IPv4 address as text. Returns null when none is found or when a SocketException
     * is raised.
     */
    public static String GetIPAddress() {  
        try {  
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());  
            for (NetworkInterface intf : interfaces) {  
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());  
                for (InetAddress addr : addrs) {  
                    if (!addr.isLoopbackAddress()) {  
                        if (addr instanceof Inet4Address) {  
                            return addr.getHostAddress();  
                        }  
                    }  
                }  
            }  
        } catch (SocketException e) {  
        }  
        return null;  
    }  
	
	/**
	 * Type 1 acquires the lock if it is not already held and type 0 releases it if held, so
	 * repeated calls with the same type do not stack acquisitions. Other values do nothing.
	 */
	public void WakeLock(int type)
	{
		if(type == 1 && !wakeLock.isHeld())
			wakeLock.acquire();

        if (wakeLock.isHeld() && type == 0)
            wakeLock.release();
	}
	
	public void addPatch(String whatPatch)
	{
		if (whatPatch.isEmpty())
			return;
	}
	
	/**
	 * Requests a launcher shortcut once per install. The InstallShortcut flag is set right after
	 * the broadcast is sent, so later calls skip the request even if the launcher ignored it.
	 */
	public void addShortcut() {
		SharedPreferences sp = AppActivity.getInstance().getSharedPreferences("InstallShortcut", Context.MODE_PRIVATE);
        boolean isInstalled = sp.getBoolean("InstallShortcut", false);
		
		if(!isInstalled)
		{
			Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");  
			  
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, AppActivity.getInstance().getString(R.string.by_app_name));   
			  
			Parcelable icon = Intent.ShortcutIconResource.fromContext(AppActivity.getInstance(),R.drawable.icon);   
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);   
			  
			// Tells the launcher not to add a second icon when one with the same name already
			// exists.
			shortcut.putExtra("duplicate", false); 
				  
			// Intent
			Intent currentIntent = new Intent(Intent.ACTION_MAIN);   
			// The shortcut starts this same activity class through ACTION_MAIN.
			currentIntent.setClass(AppActivity.getInstance(),AppActivity.getInstance().getClass());   
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, currentIntent);   
			  
			AppActivity.getInstance().sendBroadcast(shortcut);
			
			Editor editor = sp.edit();
			editor.putBoolean("InstallShortcut", true);
			// commit writes synchronously, so the flag is stored before the method returns.
			editor.commit();
		}
	}
	
	/**
	 * Returns false for a handle with no view. A handle that is registered must map to a WebView,
	 * or the cast throws.
	 */
	public boolean canGoBackWebView(int handel)
	{
		WebView webView = (WebView)mViews.get(handel);
		if(webView == null)
			return false;
		
		return webView.canGoBack();
	}
	
	/**
	 * right and bottom act as width and height here: all four values are scaled, but only left and
	 * top get the offsets. The handle is not read, so the padding goes to mInnerlayout, the inner
	 * layout of the most recently created web view. Example: scale 1.5, offset 210, left 100 and
	 * width 400 on a 2340 px screen give left padding 360 and right padding 2340 - 600 - 360 =
	 * 1380.
	 */
	public void changeWebViewPosAndSize(int handel, int left, int top, int right, int bottom)
	{
		float scale = mViewScale;
		left = (int)((float)left * scale) + mViewLeft;
		top = (int)((float)top * scale) + mViewTop;
		right = (int)((float)right * scale);
		bottom = (int)((float)bottom * scale);
		mInnerlayout.setPadding(left, top, mScreenWidth - right - left, mScreenHeight - bottom - top);
	}
	
	/**
	 * Asks GodSDKShare's special method whether its client is supported; Boolean.TRUE.equals turns
	 * a null or non-Boolean answer into false. The result is written to Dict as "1" or "0" before
	 * the script event fires on the script thread, so the handler can read it. An exception is
	 * printed and no event is sent.
	 */
	public void checkWxAvailable()
	{
		try {
			Map<String,Object> param = new HashMap<String, Object>();
			param.put("Activity", AppGame.getInstance());
			final boolean isvisible = Boolean.TRUE.equals(GodSDKShare.getInstance().callSpecialMethod("weixin", "isSupportWeixin", param, null));
			Log.i(TAG, "Utility.checkWxAvailable: isWxAvailable = " + isvisible);
			AppActivity.getInstance().runOnLuaThread(new Runnable() {
	            @Override
	            public void run() {
	                Dict.setString("isWxAvailable", "Available", isvisible ? "1" : "0");
	                Sys.callLua("NativeEvent.isWxAvailable");
					Log.d(TAG,"WXShare  checkWxAvailable Call NativeEvent.isWxAvailable");
	            }
	        });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets mActivityActionCode before starting the chooser so that onActivityResult recognises the
	 * result. The chooser title is a localized string.
	 */
	public void choosePicture() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.putExtra("return-data", true);
		Utility.mActivityActionCode = PHOTO_PICKED_WITHOUT_DATA;
		String tip = UtilTool.getMsg(AppGame.GetString("select_feedback_pic"));
		AppGame.getInstance().startActivityForResult(Intent.createChooser(intent, tip), PHOTO_PICKED_WITHOUT_DATA);
	}
	
	/**
	 * Builds a share image on a background chosen by type, writes it as a PNG under
	 * mImagePath/sns_share, and reports the relative path to the script side. type must be 1 or 2:
	 * any other value leaves background null, and reading its width throws.
	 */
	public void composeSharePic(int type,String headFullPath,Bundle messageBundle)
	{
		
		Bitmap background = null;
		switch (type)
		{
		case 1:
			background=BitmapFactory.decodeResource(AppActivity.getInstance().getResources(), R.drawable.match_result_share2);	
			break;
		case 2:
			background=BitmapFactory.decodeResource(AppActivity.getInstance().getResources(), R.drawable.yuanbao_result_share);	
			break;
		}
		
		
		Log.d(TAG,"Utility  composeSharePic: headFullPath = "+headFullPath);	
	
		// Avatar edge in pixels; avatars are center-cropped to 141 x 141.
		final int HEADWITDH = 141;
		Bitmap head;
		// Paths ending in the default avatar file names use the bundled drawables instead of
		// reading a file.
		if(headFullPath.endsWith("defaultPlayer_Boy.png")) {
			head =getImageResThumbnail(R.drawable.defaultplayer_boy, HEADWITDH, HEADWITDH);
		}
		else if(headFullPath.endsWith("defaultPlayer_Girl.png")) {
			head =getImageResThumbnail(R.drawable.defaultplayer_girl, HEADWITDH, HEADWITDH);
		}
		else {
			head = getImageThumbnail(headFullPath, HEADWITDH, HEADWITDH);
		}
		// The output bitmap has the background's size and an alpha channel.
		Bitmap result = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
		
		Bitmap rankPrefix;
		Bitmap rankSuffix;
		
		
		Canvas canvas = new Canvas(result);
		switch (type)
		{
		case 1:
			canvas.drawBitmap(background, 0, 0, null);

			int rankInt = 0;
			String rewardString = "";
			
			rankInt = messageBundle.getInt("rank");
			rewardString = messageBundle.getString("reward");
			
			Log.d(TAG,"Utility  composeSharePic  rankInt"+rankInt);
			Log.d(TAG,"Utility  composeSharePic  rewardString"+rewardString);
			
			Paint rewardPaint = null;
			Paint rankPaint = null;

			rewardPaint = new Paint();
			rewardPaint.setTextSize(60);
			rewardPaint.setColor(Color.YELLOW);
			rankPaint = new Paint();
			rankPaint.setTextSize(28);
			rankPaint.setColor(Color.YELLOW);
			
			// The reward text is drawn with rankPaint at 28 px, with its baseline at (191, 303).
			canvas.drawText(AppActivity.getInstance().getString(R.string.award)+rewardString, 191, 303, rankPaint);
			
			float scaleWidth = (float) 0.62;    
	        float scaleHeight = (float) 0.55; 
			
	        // Scale for the rank glyphs by digit count: below 10 uses 0.7 x 0.7, 10 to 99 uses
	        // 0.62 x 0.62, and 100 and up uses 0.55 x 0.55, so longer numbers shrink to fit the
	        // same space.
	        if (rankInt < 10)
	        {
	        	scaleWidth = (float) 0.7;
	        	scaleHeight = (float) 0.7;
	        }
	        else if(rankInt < 100)
	        {
	        	scaleHeight = (float) 0.62;
	        }
	        else
	        {
	        	scaleWidth = (float) 0.55;
	        }
			
	        Matrix matrix = new Matrix();    
	        matrix.postScale(scaleWidth,scaleHeight);    
				
			rankPrefix = BitmapFactory.decodeResource(AppActivity.getInstance().getResources(), R.drawable.di);
			rankSuffix = BitmapFactory.decodeResource(AppActivity.getInstance().getResources(), R.drawable.ming);
			int prefixWidth = rankPrefix.getWidth();
			int prefixHeight = rankPrefix.getHeight();
			// The suffix is cut using the prefix's width and height, so both drawables need to be
			// at least that large.
			Bitmap resizedPrefix = Bitmap.createBitmap(rankPrefix, 0, 0, prefixWidth, prefixHeight, matrix, true);
			Bitmap resizedSuffix = Bitmap.createBitmap(rankSuffix, 0, 0, prefixWidth, prefixHeight, matrix, true);
			
			if (rankInt < 10) {
				canvas.drawBitmap(resizedPrefix, 185, 155, null);
				canvas.drawBitmap(resizedSuffix, 375, 155, null);
				// numToBitMap decodes a digit glyph, then a 102 x 136 region of it is scaled by
				// the matrix, so every glyph drawable must be at least 102 x 136.
				Bitmap digit1 = numToBitMap(rankInt);
				Bitmap resizedDigit1 = Bitmap.createBitmap(digit1, 0, 0, 102,
						136, matrix, true);
				canvas.drawBitmap(resizedDigit1, 287, 147, null);
			} else if (rankInt < 100) {
				canvas.drawBitmap(resizedPrefix, 170, 155, null);
				canvas.drawBitmap(resizedSuffix, 390, 155, null);

				// Two digits: for example, rank 47 splits into 4 and 7, drawn at x 257 and 317, 60
				// px apart.
				int temp = rankInt / 10;

				Bitmap digit1 = numToBitMap(temp);
				Bitmap resizedDigit1 = Bitmap.createBitmap(digit1, 0, 0, 102,
						136, matrix, true);

				int temp2 = rankInt % 10;
				Bitmap digit2 = numToBitMap(temp2);
				Bitmap resizedDigit2 = Bitmap.createBitmap(digit2, 0, 0, 102,
						136, matrix, true);

				canvas.drawBitmap(resizedDigit1, 257, 147, null);
				canvas.drawBitmap(resizedDigit2, 317, 147, null);
			} else {
				canvas.drawBitmap(resizedPrefix, 170, 155, null);
				canvas.drawBitmap(resizedSuffix, 390, 155, null);
				// Three digits: for example, 305 gives 305/100 = 3, 305%100/10 = 0 and 305%10 = 5,
				// drawn at x 237, 287 and 337.
				int temp = rankInt / 100;

				Bitmap digit1 = numToBitMap(temp);
				Bitmap resizedDigit1 = Bitmap.createBitmap(digit1, 0, 0, 102,
						136, matrix, true);

				int temp2 = rankInt % 100/ 10;
				Bitmap digit2 = numToBitMap(temp2);
				Bitmap resizedDigit2 = Bitmap.createBitmap(digit2, 0, 0, 102,
						136, matrix, true);

				int temp3 = rankInt % 10;
				Bitmap digit3 = numToBitMap(temp3);
				Bitmap resizedDigit3 = Bitmap.createBitmap(digit3, 0, 0, 102,
						136, matrix, true);

				canvas.drawBitmap(resizedDigit1, 237, 147, null);
				canvas.drawBitmap(resizedDigit2, 287, 147, null);
				canvas.drawBitmap(resizedDigit3, 337, 147, null);	
			}

			break;
		case 2:
			// The head is drawn first and the background over it, so the head shows only through
			// transparent parts of the background.
			if (head != null)
				canvas.drawBitmap(head, 386, 50, null);
			canvas.drawBitmap(background, 0, 0, null);
			break;
		
		}
		

		canvas.save();
		canvas.restore();
		
		
		//save to image
		String path = AppGame.getInstance().mImagePath + "sns_share";
		// Deletes the files already in sns_share, so only the newest share image remains.
		File dirs = new File(path);
		if (!dirs.exists()) {
			dirs.mkdirs();
		} else {
			File[] files = dirs.listFiles();
			for (File f : files) {
				f.delete();
			}
		}

		String filename = "";
		// A millisecond timestamp gives each call a new file name.
		filename = System.currentTimeMillis() + ".png"; 
		try {
			File file = new File(AppGame.getInstance().mImagePath + "sns_share/" + filename);
			FileOutputStream fos = new FileOutputStream(file);
			result.compress(CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// The callback is sent even when writing failed, so the reported path may name a missing
		// file.
		LuaCallManager.onComposeSharePicComplete("sns_share/" + filename);
		
	}
	
	/**
	 * Decodes in two passes. The first pass reads only the size; inSampleSize is then the smaller
	 * of the width and height ratios, at least 1, and extractThumbnail center-crops to width x
	 * height. Example: a 1000 x 800 image for 141 x 141 gives ratios 7 and 5; sampling by 5
	 * decodes about 200 x 160, which is then cropped. Returns null if the file cannot be decoded.
	 */
	private Bitmap getImageThumbnail(String imagePath, int width, int height)

	   {
		
	      Bitmap bitmap =  null;
	
	      BitmapFactory.Options options = new BitmapFactory.Options();
	
	      options.inJustDecodeBounds = true;
	
	      // only read the image bounds, without loading the pixels into memory
	      bitmap = BitmapFactory.decodeFile(imagePath, options);
	
	      options.inJustDecodeBounds = false;
	
	      int h = options.outHeight;
	
	      int w = options.outWidth;
		  
		  // A non-positive target falls back to the source size, which makes both ratios 1.
		  if( width<=0 || height<=0 )
		  {	width = w;
		  	height = h;
		  }
		
	      int scaleWidth = w/width;
	
	      int scaleHeight = h / height;
	
	      int scale = 1;
	
	      if (scaleWidth >= scaleHeight) {
	
	         scale = scaleHeight;
	
	      } else {
	
	         scale = scaleWidth;
	
	      }
	
	      // An unreadable file, or a target larger than the source, gives a ratio of 0 or less,
	      // which is reset here to 1.
	      if (scale <= 0) {
	
	         scale = 1;
	
	      }
	
	      options.inSampleSize = scale;
	
	      bitmap = BitmapFactory.decodeFile(imagePath, options);
			
		  if( bitmap == null )
			  return null;

	      bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT );
	
	      return bitmap;
	
	   }
	
	/**
	 * Same sampling and cropping as getImageThumbnail, but for a drawable resource. width and
	 * height must be positive, since there is no fallback before the divisions.
	 */
	private Bitmap getImageResThumbnail(int resId, int width, int height)

	   {
		
	      Bitmap bitmap =  null;
	
	      BitmapFactory.Options options = new BitmapFactory.Options();
	
	      options.inJustDecodeBounds = true;
	
	      BitmapFactory.decodeResource(AppActivity.getInstance().getResources(), resId, options);
	      
	      options.inJustDecodeBounds = false;
	
	      int h = options.outHeight;
	
	      int w = options.outWidth;
			
		  
		  int scaleWidth = w/width;
	
	      int scaleHeight = h / height;
	
	      int scale = 1;
	
	      if (scaleWidth >= scaleHeight) {
	
	         scale = scaleHeight;
	
	      } else {
	
	         scale = scaleWidth;
	
	      }
	
	      if (scale <= 0) {
	
	         scale = 1;
	
	      }
	
	      options.inSampleSize = scale;
	
	      bitmap = BitmapFactory.decodeResource(AppActivity.getInstance().getResources(), resId, options);
	
	      bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT );
	
	      return bitmap;
	
	   }
	
	public static String  getPhoneNum()
	{
		return  SimUtil.getPhoneNumbers();
	}
	
	/**
	 * Renders the view into a bitmap, stores it as screenshot_.png in the app's private files, and
	 * returns that file. Each call overwrites the previous shot, and the File is returned even if
	 * writing failed. The view needs a non-zero laid-out size for createBitmap.
	 */
	public static File screenshot(Activity activity , View view) {
		int width = view.getWidth();
		int height = view.getHeight();
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bmp));
		
		byte[] bytesImage = bitmapToBytes(bmp);
		if(bytesImage != null)
		{
			BufferedOutputStream bos;
			try {
				String imagePath = "screenshot_.png";
				bos = new BufferedOutputStream(activity.openFileOutput(imagePath, Context.MODE_PRIVATE));
				bos.write(bytesImage,0,bytesImage.length);
				bos.flush();
				bos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		String absolutePath = activity.getFilesDir().getAbsolutePath() + "/" +"screenshot_.png";
		File imagesFile = new File(absolutePath);
		
		return imagesFile;
	}
	
	/**
	 * Returns null for a null bitmap, otherwise the lossless PNG bytes; the quality argument does
	 * not affect PNG.
	 */
	private static byte[] bitmapToBytes(Bitmap bitmap) {
		if(bitmap == null)
			return null;
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
		return bos.toByteArray();
	 }
	
	private String getRealPathFromURI(Uri contentUri) {
        return UploadImage.getPath(AppActivity.getInstance(), contentUri);
    }
	
	/**
	 * Does nothing if the APK is missing. Otherwise it posts a notification that opens the
	 * installer and also starts the installer at once. Below API 24 a file URI is used; from API
	 * 24 the file is shared through FileProvider with read permission granted.
	 */
	public static void updateReplaceVersion(Context context,String apkFullPath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		File file = new File(apkFullPath);
		if (file.exists()) {
			if (Build.VERSION.SDK_INT < 24) {
				intent.setDataAndType(Uri.parse("file://" + apkFullPath),
						"application/vnd.android.package-archive");
			}else {
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				// The authority is the package name plus ".fileProvider" and must match the
				// provider declared for the app.
				Uri apkUri = FileProvider.getUriForFile(AppActivity.getInstance(),
						AppGame.getInstance().getApplicationContext().getPackageName() + ".fileProvider",
						file);
				intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
			}
			
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// The notification text is the URL-decoded file name; for example, ".../my%20game.apk"
			// becomes "my game.apk".
			String str = apkFullPath.substring(apkFullPath.lastIndexOf("/") + 1);
			try {
				str = URLDecoder.decode(str, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
			long currentTime = System.currentTimeMillis();
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "download_over")
					.setAutoCancel(true)
					.setContentTitle(AppActivity.getInstance().getString(R.string.download_over))
					.setContentText(str)
					.setContentIntent(pendingIntent)
					.setSmallIcon(R.drawable.icon)
					.setWhen(currentTime);
			NotificationManager manager = (NotificationManager) AppActivity.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
			// A channel must exist before notifying on API 26 and up.
			if (Build.VERSION.SDK_INT >= 26)
				manager.createNotificationChannel(new NotificationChannel("download_over", AppActivity.getInstance().getString(R.string.download_over), NotificationManager.IMPORTANCE_DEFAULT));
			Notification notification = builder.build();
			// Uses fixed id 2, so a later download notification replaces this one.
			manager.notify(2, notification);

			context.startActivity(intent);
		}
	}
	
	/**
	 * Zips one file into a single-entry archive next to it. Only the text after the last comma is
	 * used as the path, and the extension is replaced by .zip; for example, "a,/x/log.txt" gives
	 * "/x/log.zip" holding entry log.txt. Returns the zip path, or "" after deleting a partial zip
	 * on any failure.
	 */
	public static String zipFile(String fullPath)
	{
		String[] pathArry = fullPath.split(",");
		String fileName = pathArry[pathArry.length-1];
		File file = new File(fileName);
		
		int index = fileName.lastIndexOf(".");
		String nameprefix = "";
		if(index != -1)
		{
			nameprefix = fileName.substring(0, index);
		}
		fileName = nameprefix + ".zip";
		
		BufferedInputStream buffInputStream = null;
		ZipOutputStream zipOutputStream = null;
		try {
			FileInputStream fileInputStream = new FileInputStream(file);
			buffInputStream = new BufferedInputStream(fileInputStream);
			
			byte []buff = new byte[1024];
			int read = 0;
			
			FileOutputStream fileOutputStream = new FileOutputStream(fileName);
			BufferedOutputStream buffOutputStream = new BufferedOutputStream(fileOutputStream);
			zipOutputStream = new ZipOutputStream(buffOutputStream);
			// The entry name is the base name, so the archive holds no directory parts.
			ZipEntry zipEntry = new ZipEntry(file.getName());
			
			zipOutputStream.putNextEntry(zipEntry);
			while((read = buffInputStream.read(buff)) != -1)
			{
				zipOutputStream.write(buff, 0, read);
				zipOutputStream.flush();
			}
			buffInputStream.close();
			zipOutputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			new File(fileName).delete();
			fileName = "";
		} finally {
			// Also runs after the explicit closes; closing an already closed stream has no effect.
			closeQuietly(buffInputStream);
			closeQuietly(zipOutputStream);
		}
		
		return fileName;
	}
	
	/**
	 * Accepts null, and an IOException is printed rather than thrown.
	 */
	public static void closeQuietly(Closeable c)
	{
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates the mDicPath directory tree on a new thread, so it may not exist yet when the call
	 * returns.
	 */
	public void createDicFile()
	{
		final String filePath = AppGame.getInstance().mDicPath;
		Log.d(TAG,"Utility  createDicFile  "+filePath);
		if (filePath != null)
		{	
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					File file = new File(filePath);
					if(!file.exists())
					{
						file.mkdirs();
					}
					
				}
			}).start();
		}
	}
	
	/**
	 * Deletes the whole mRootPath tree on a worker thread, then calls createDicFile, which starts
	 * another thread to recreate that directory. Callers get no completion signal.
	 */
	public void deleteRootFile()
	{
		final String filePath = AppGame.getInstance().mRootPath;
		Log.d(TAG, "Utility  deleteRootFile  " + filePath);
		if (filePath != null)
		{
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						File file = new File(filePath);

						if (file.exists()) {
							deleteFile(file);
							createDicFile();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}
	
	/**
	 * Deletes depth-first: a directory's children are removed before the directory itself, because
	 * a non-empty directory cannot be deleted. Missing paths are ignored, and the results of
	 * delete are not checked.
	 */
	public void deleteFile(File file)
	{
		if(file.exists())
		{
			if (file.isFile()) 
			{
				file.delete();				
			} 
			else if (file.isDirectory()) 
			{  
                File files[] = file.listFiles(); 
                for (int i = 0; i < files.length; i ++) 
                {  
                    deleteFile(files[i]);  
                }  
            }
			file.delete();
		}
	}
	
	/**
	 * 不复制文件夹内容，只是复制文件
	 */
	public boolean copyFile(String oldPath, String newPath)
	{
		// Empty paths fail at once with false.
		if(oldPath.isEmpty() || newPath.isEmpty())
			return false;
		
		File oldFile = new File(oldPath);
		File newFile = new File(newPath);
		
		FileOutputStream fileOutputStream=null;  
          
        FileInputStream fileInputStream=null;  
        BufferedInputStream buffInputStream = null;  
          
        try {  
        	 fileInputStream=new FileInputStream(oldFile);  
	         buffInputStream = new BufferedInputStream(fileInputStream);  
	          
	         // An existing target file is truncated and overwritten.
	         fileOutputStream=new FileOutputStream(newFile);  

	         int read;
	         byte []buf=new byte[1024];
	         while ((read=buffInputStream.read(buf)) !=-1) 
	         {  
	        	 fileOutputStream.write(buf,0,read);
	         }  
	         fileOutputStream.flush();
	         fileInputStream.close();
	         fileOutputStream.close();
	         
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			closeQuietly(fileInputStream);
			closeQuietly(fileOutputStream);
		}
		
		
		return true;
	}	
	
	/**
	 * Copies a directory tree: it creates newPath, copies files 5 KB at a time, and recurses into
	 * subdirectories, returning false if any nested copy fails. An exception, including the
	 * NullPointerException from a source that is not a directory, ends the loop early with false
	 * and leaves a partial copy.
	 */
	public boolean copyFolder(String oldPath, String newPath)
	{  
		boolean result = true;
		FileInputStream input = null;
		FileOutputStream output = null;
        try {  
            (new File(newPath)).mkdirs();
            File oldDir=new File(oldPath);   
            String[] fileNames=oldDir.list(); 
            File temp=null;  
            for (int i = 0; i < fileNames.length; i++) { 
                if(oldPath.endsWith(File.separator)){  
                    temp=new File(oldPath+fileNames[i]);  
                }  
                else{  
                    temp=new File(oldPath+File.separator+fileNames[i]);  
                }  
                  
                if(temp.isFile()){  
                    input = new FileInputStream(temp);  
                    output = new FileOutputStream(newPath + "/" +  
                    temp.getName());  
                    byte[] buffer = new byte[1024 * 5];  
                    int len;  
                    while ( (len = input.read(buffer)) != -1) {  
                        output.write(buffer, 0, len);  
                    }  
                    output.flush();  
                    output.close();  
                    input.close();  
                }  
                if(temp.isDirectory()){
                    if(!copyFolder(oldPath+"/"+fileNames[i], newPath+"/"+fileNames[i]))
                        result = false;
                }  
            }   
        }  
        catch (Exception e) {    
            result = false;
        	Log.e(TAG, "Utility  copyFolder  复制整个文件夹内容操作出错");   
            e.printStackTrace();   
  
        } finally {
            closeQuietly(input);
            closeQuietly(output);
        }
        
        return result;
    }
	
	/**
	 * Deletes the files already in newPath, then copies the asset into it under a timestamp name
	 * ending in .png, whatever the asset holds. Returns the new full path, or "" on empty input or
	 * failure.
	 */
	public String copyAssetsFile(String oldPath, String newPath) 
	{
		if(oldPath.isEmpty() || newPath.isEmpty())
			return "";
        
        File newPathFolder = new File(newPath);
        if(!newPathFolder.exists())
        	newPathFolder.mkdirs();
        else
		{
			File dirs = new File(newPath);
			File[] files = dirs.listFiles();
			 for(File f : files){
		            f.delete();
		        }
		}
        
        
    	String filename = "";
		long time = System.currentTimeMillis();
		filename = time+".png";
		newPath = newPath+"/"+filename;
        
        FileOutputStream fileOutputStream=null;
        
        InputStream inputStream = null;
        try {
            inputStream = AppActivity.getInstance().getResources().getAssets().open(oldPath);
            
            
            File newFile = new File(newPath);
            fileOutputStream=new FileOutputStream(newFile);

            
            byte[] buf = new byte[1024];
            int len;
            while ((len = inputStream.read(buf)) != -1) {
            	fileOutputStream.write(buf, 0, len);
            }
            fileOutputStream.flush();
            
            inputStream.close();
            fileOutputStream.close();
            return newPath;
            
        } catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(inputStream);
			closeQuietly(fileOutputStream);
		}
        
		return "";
        
    }
	
	/**
	 * Hides the view, then runs its registered teardown or, if there is none, removes it from the
	 * window manager. Both table entries are cleared even when the handle was unknown.
	 */
	public void delView(int handle)
	{
		View view = mViews.get(handle);
		Runnable releaseFunc = mViewsReleaseFunc.get(handle);
		if(view != null)
		{
			view.setVisibility(View.GONE);
			
			if(releaseFunc != null)
			{
				releaseFunc.run();
			}
			else
			{
				AppActivity.getInstance().getWindowManager().removeView(view);
			}
		}
		
		mViews.remove(handle);
		mViewsReleaseFunc.remove(handle);
	}
	
	/**
	 * Relies on the nesting built by the web view factories: web view, inner layout, outer layout,
	 * content parent. The outer layout is detached before the web view is destroyed.
	 */
	private void releaseWebView(WebView webView)
	{
		View layout = (View)webView.getParent().getParent();
		((ViewGroup)layout.getParent()).removeView(layout);
		webView.destroy();
	}
	
	public void deviceShake()
	{
		// Vibrates for 300 ms; mVibrator is set in init.
		mVibrator.vibrate(300);
	}
	
	/**
	 * Splits on "\n" and draws each line one fixed step lower. The step is 1.2 times the bounds
	 * height of "Ig", which spans a capital and a descender; for example, a 30 px "Ig" gives 36 px
	 * lines. y is the baseline of the first line.
	 */
	void drawMultilineText(String str, int x, int y, Paint paint, Canvas canvas)
	{
	    String[] lines = str.split("\n");
	    
	    // Here, we will measure the line height
	    Rect text_bounds = new Rect();
	    paint.getTextBounds("Ig", 0, 2, text_bounds);
	    int lineHeight = (int)((float)text_bounds.height() * 1.2);

	    // Now, draw each line, one by one
	    int y_text = 0;
	    for(int i = 0 ; i < lines.length ; i++)
	    {
	        canvas.drawText(lines[i], x, y + y_text, paint);
	        y_text += lineHeight;
	    }
	}
			
	/**
	 * HandMachine is told about the exit before the process is terminated.
	 */
	public void exitApp()
	{
		HandMachine.getHandMachine().handle(HandMachine.HANDLER_EXIT_APP, "");
		AppGame.terminateProcess();
	}
	
	public float getBatteryInfo()
	{
		return mBatteryLevel;
	}
	
	/**
	 * Reads the system brightness setting, returning 255 if the setting is not found.
	 */
	public int getBrightness() {
	    int brightness = 255;
	    ContentResolver cr = AppActivity.getInstance().getContentResolver();
	    try {
	        brightness = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS);
	    } catch (SettingNotFoundException e) {
	        e.printStackTrace();
	    }
	    return brightness;
	}

	
	/**
	 * Launches the app with the hard-coded package name if the package manager returns a launch
	 * intent for it; otherwise nothing happens.
	 */
	public void goBackToAlipayApp()
	{
		PackageManager packageManager = AppActivity.getInstance().getPackageManager();
		final String gPackageName = "com.eg.android.AlipayGphone";
		Intent intent = packageManager.getLaunchIntentForPackage(gPackageName);
		if(null != intent)
		{
			AppActivity.getInstance().startActivity(intent);
		}
	}
	
	public void goBackWebView(int handel)
	{
		WebView webView = (WebView)mViews.get(handel);
		if(webView == null)
			return;
		
		webView.goBack();
	}
	
	/**
	 * Opens the given string as a URI with ACTION_VIEW.
	 */
	public void gotoZFBSign(String strLocalAdress)
	{
		Uri mUri = Uri.parse(strLocalAdress);
		Intent mIntent = new Intent(Intent.ACTION_VIEW, mUri);
		AppActivity.getInstance().startActivity(mIntent);
	}
	
	private Button mBackButton;
	private RelativeLayout mBackButtonlayout;
	/**
	 * Removes the button but leaves its layout in the content view; newBackButton adds a new
	 * layout on each call.
	 */
	public void hideBackButton()
	{
		if(mBackButton != null && mBackButtonlayout != null)
		{
			mBackButtonlayout.removeView(mBackButton);
			mBackButton = null;
		}
	}
	
	private ImageView mProgress;
	private boolean mProgressShow;
	
	/**
	 * The work is posted through runOnLuaThreadPost, so mProgressShow and isLoading change after
	 * this call returns.
	 */
	public void hideLoading()
	{
		AppGame.getInstance().runOnLuaThreadPost(
				new Runnable() {
						public void run() {
							
							Log.d(TAG,"Utility  hideLoading");
							AppGame.getInstance().getGLView();				
							if(mProgressShow)
							{
								mProgressShow = false;
								mProgress.setAnimation(null);
								mProgress.setVisibility(View.GONE);  						 	 	  		
							}	
						}
				});
	}
	
	public void hideView(int handle)
	{
		View view = mViews.get(handle);
		if(view != null)
		{
			view.setVisibility(View.GONE);
		}
	}
	
	private RelativeLayout mWebviewFrameLayout;
	private ImageView mWebviewFrame;
	private Button mCloseButton;
	/**
	 * mCloseButton acts as the guard: it is null after the first call, so repeat calls skip. The
	 * layout itself stays attached.
	 */
	public void hideWebviewFrame()
	{
		if(mCloseButton != null && mWebviewFrameLayout != null)
		{
			mWebviewFrameLayout.removeView(mWebviewFrame);
			mWebviewFrameLayout.removeView(mCloseButton);
			mCloseButton = null;
		}
	}
	
	public void hitAlert()
	{
		AppGame.getInstance().dismissDialog();
	}
	
	/**
	 * Must run before WakeLock, deviceShake and the loading spinner, which use what it sets. It
	 * measures the real display, keeps width as the long side, fits the design view to the tighter
	 * side, creates the wake lock, and starts tracking the battery.
	 */
	public void init(AppActivity aty)
	{
		Log.i(TAG, "--------Utility\uff1ainit----start----");
		mVibrator = (Vibrator)aty.getSystemService(Context.VIBRATOR_SERVICE); 
		DisplayMetrics metric = new DisplayMetrics();
		aty.getWindowManager().getDefaultDisplay().getRealMetrics(metric);
		mScreenWidth = metric.widthPixels;
		mScreenHeight = metric.heightPixels;
		Log.d(TAG,"--------Utility  init mScreenWidth:"+mScreenWidth);
		Log.d(TAG,"--------Utility  init mScreenHeight:"+mScreenHeight);

        // The swap keeps width as the longer side even when the activity is measured in portrait.
        if(mScreenWidth < mScreenHeight){
            Log.d(TAG,"Utility  init mScreenWidth < mScreenHeight. now switch them");
			int tmp = mScreenWidth;
			mScreenWidth  =  mScreenHeight;
			mScreenHeight = tmp;
		}
		
		// Letterboxing: a wider screen fits by height and centres horizontally, and a taller
		// screen fits by width and centres vertically. Example: a 1280 x 720 design on a 2340 x
		// 1080 screen gives 2.17 > 1.78, so the scale is 1080/720 = 1.5 and the left offset is
		// (2340 - 1920)/2 = 210.
		float screenRatio = (float)mScreenWidth / (float)mScreenHeight;
		float viewRatio = (float)mViewWidth / (float)mViewHeight;

		if( screenRatio == viewRatio )
		{
			mViewScale = (float)mScreenHeight / mViewHeight;
			mViewLeft = 0;
			mViewTop = 0;
		}
		else if( screenRatio > viewRatio )
		{
			mViewScale = (float)mScreenHeight / mViewHeight;
			mViewTop = 0;
			mViewLeft = (int)(mScreenWidth - mViewScale * mViewWidth) / 2;
		}
		else
		{
			mViewScale = (float)mScreenWidth / mViewWidth;
			mViewTop = (int)(mScreenHeight - mViewScale * mViewHeight) / 2;
			mViewLeft = 0;
		}

        mProgress = (ImageView)AppActivity.getInstance().findViewById(AppGame.GetId("progressBar1"));

        mProgressShow = false;
      
        // 屏幕常亮管理
        powerManager = (PowerManager) AppActivity.getInstance().getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "app:My Tag");

        //获取电池信息
		mBroadcastReceiver = new BroadcastReceiver() {						
			@Override
			public void onReceive(Context context, Intent intent) {
				int level = intent.getIntExtra("level", 0);
				int scale = intent.getIntExtra("scale", 0);

				mBatteryLevel = (float)level / (float)scale;
			}
		};
		
		// ACTION_BATTERY_CHANGED is sticky, so registerReceiver returns the latest battery intent
		// and the level is known at once, without waiting for a broadcast.
		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent intent = AppActivity.getInstance().registerReceiver(mBroadcastReceiver,filter);
		int level=intent.getIntExtra("level",0);
		int scale=intent.getIntExtra("scale",0);
		mBatteryLevel = (float)level / (float)scale;
		
		Log.i(TAG,"--------Utility\uff1ainit----end----");
	}

	/**
	 * Reports through onIsCheckZFBInstalled whether the package is installed and passes a version
	 * check. The dot-separated parts are compared in order up to the first part whose text
	 * differs. Example: installed 10.2.3 against 10.1.9 stops at the second part, where 2 > 1, so
	 * it passes; 10.2 against 10.2.1 fails. A null version on either side counts as installed; a
	 * missing package or a non-numeric differing part gives false.
	 */
	public void isCheckZFBInstalled(String zfbAppPackageName, String version)
	{
		boolean isPackage = false;
		try{
			PackageInfo packageInfo = AppActivity.getInstance().getPackageManager().getPackageInfo(zfbAppPackageName, 0);
			if (packageInfo != null)
			{
				String packageVersion = packageInfo.versionName;
				Log.i(TAG, "Utility.isCheckZFBInstalled: version = " + packageVersion);
				if(packageVersion != null && version != null)
				{
					int equalCount = 0;
					String[] packageVersions = packageVersion.split("\\.");
					String[] serverVersions = version.split("\\.");
					
					for(; equalCount < packageVersions.length && equalCount < serverVersions.length; equalCount++)
					{
						if(packageVersions[equalCount].equals(serverVersions[equalCount]))
							continue;
						else
							break;
					}
					
					// A part differs here, and only a strictly greater installed number passes;
					// "01" against "1" differs as text but not as a number, so it fails.
					if(equalCount < packageVersions.length && equalCount < serverVersions.length)
					{
						if ((Integer.valueOf(packageVersions[equalCount])).compareTo(Integer.valueOf(serverVersions[equalCount])) > 0)
						{
							isPackage = true;
						}
						else
						{
							isPackage = false;
						}
					}
					else
					{
						// All shared parts matched, so the installed version passes when it has as
						// many parts or more; for example, 10.2.0 against 10.2 passes.
						if(packageVersions.length - serverVersions.length >= 0)
						{
							isPackage = true;
						}
						else
						{
							isPackage = false;
						}
					}
				}
				else
				{
					isPackage = true;
				}
			}
		}catch (NameNotFoundException e){
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		Log.i(TAG, "Utility.isCheckZFBInstalled: packageName  = " + zfbAppPackageName + ", is install = " + isPackage);
		if (isPackage)
			LuaCallManager.onIsCheckZFBInstalled(true);
		else
			LuaCallManager.onIsCheckZFBInstalled(false);
		return;
	}
	
	
	/**
	 * Mirrors mProgressShow, which the posted spinner runnables update, so it can lag behind a
	 * call made just before.
	 */
	public boolean isLoading()
	{
		return mProgressShow;
	}

	/**
	 * As a side effect, records the active network's type name and type in the static fields.
	 * Returns true only when an active network is both available and connected.
	 */
	public boolean isNetworkAvailable() 
	{        
		ConnectivityManager connectivity = (ConnectivityManager) AppActivity.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);        
		if (connectivity == null) 
		{
			return false;
		} 
		else 
		{
			NetworkInfo nwInfo = connectivity.getActiveNetworkInfo();
			if( null == nwInfo )
				return false;

			mNetworkTypeName = nwInfo.getTypeName();
			mNetworkType = nwInfo.getType();

			return nwInfo.isAvailable() && nwInfo.isConnected();
		}
	}
	
	/**
	 * Same version check as isCheckZFBInstalled, reported through onIsPackageInstalled. An empty
	 * required version also counts as installed here, and only NameNotFoundException is caught.
	 */
	public void isPackageInstalled(String packageName, String version) {
		boolean isPackage = false;
		try {
			PackageInfo packageInfo = AppActivity.getInstance().getPackageManager()
					.getPackageInfo(packageName, 0);
			if (packageInfo != null) {
				String localVersion = packageInfo.versionName;
				if (localVersion != null && version != null && !version.isEmpty()) {
					String[] packageVersions = localVersion.split("\\.");
					String[] serverVersions = version.split("\\.");

					int x = 0;
					for (; x < packageVersions.length && x < serverVersions.length; x++)
					{
						if (packageVersions[x].equals(serverVersions[x]))
							continue;
						else
							break;
					}

					if (x < packageVersions.length && x < serverVersions.length) {
						if ((Integer.valueOf(packageVersions[x]))
								.compareTo(Integer.valueOf(serverVersions[x])) > 0) {
							isPackage = true;
						} else {
							isPackage = false;
						}
					} else {
						if (packageVersions.length - serverVersions.length >= 0) {
							isPackage = true;
						} else {
							isPackage = false;
						}
					}
				} else {
					isPackage = true;
				}
			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		if (isPackage)
			LuaCallManager.onIsPackageInstalled(true);
		else
			LuaCallManager.onIsPackageInstalled(false);
	}
	
	public void killProcess(){
		AppGame.terminateProcess();
	}
	
	/**
	 * Positions are design coordinates mapped with mViewScale and the offsets. right and bottom
	 * act as width and height: they size the button, while the layout padding places it. A click
	 * is reported through onBackButtonClick.
	 */
	public void newBackButton(int left, int top, int right, int bottom)
	{
		hideBackButton();
		mBackButtonlayout = new RelativeLayout(AppActivity.getInstance());
		float scale = mViewScale;
		left = (int)((float)left * scale) + mViewLeft;
		top = (int)((float)top * scale) + mViewTop;
		right =(int)((float)right * scale);
		bottom = (int)((float)bottom * scale);
		mBackButtonlayout.setPadding(left, top, mScreenWidth - right - left, mScreenHeight - bottom - top);
		
		hideBackButton();
		
		mBackButton = new Button(AppActivity.getInstance());
		mBackButton.setBackgroundResource(R.drawable.bt_back);
		mBackButton.setWidth(right);
		mBackButton.setHeight(bottom);
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {					
				LuaCallManager.onBackButtonClick();
			}
		});
		if(mBackButtonlayout!=null)
		{
			RelativeLayout.LayoutParams contentlayout = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			mBackButtonlayout.addView(mBackButton);
			AppActivity.getInstance().addContentView(mBackButtonlayout, contentlayout);
		}
	}
	
	private RelativeLayout mInnerlayout;

	/**
	 * Builds the same layout nesting as newWebView, but left, top, right and bottom go into the
	 * padding unscaled. The view starts invisible until showView reveals it, and the Back key is
	 * forwarded to the GL view when one exists.
	 */
	public int newFullScreenWebView(final int handel, int left, int top,int right, int bottom)
	{
		WebView webView = new WebView(AppActivity.getInstance())
		{
			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_BACK && AppGame.getInstance().getGLView() != null)
				{
					AppGame.getInstance().getGLView().onKeyDown(keyCode, event);
					return true;
				}
				return super.onKeyDown(keyCode, event);
			}
		};
		// Downloads are handed to an external ACTION_VIEW activity instead of being fetched by the
		// web view.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Uri mUri = Uri.parse(url);
				final Intent mIntent = new Intent(Intent.ACTION_VIEW, mUri);
				AppActivity.getInstance().startActivity(mIntent);
			}
			
		});
		
		RelativeLayout.LayoutParams contentlayout = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		mInnerlayout = new RelativeLayout(AppActivity.getInstance());
		mInnerlayout.addView(webView, contentlayout);
		mInnerlayout.setPadding(left, top, mScreenWidth - right - left, mScreenHeight - bottom - top);
		
		RelativeLayout layout = new RelativeLayout(AppActivity.getInstance());
		layout.addView(mInnerlayout, contentlayout);
		
		AppActivity.getInstance().addContentView(layout, contentlayout);

		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setVisibility(View.INVISIBLE);
		
		webView.setBackgroundColor(Color.TRANSPARENT);
		// Page scripts see WebViewJSInterface under the same name.
		webView.addJavascriptInterface(new WebViewJSInterface(), "WebViewJSInterface");
		
		mViews.put(handel, webView);
		// The teardown looks up the handle when it runs, so it releases whichever web view holds
		// that handle at that time.
		mViewsReleaseFunc.put(handel, new Runnable() {						
			@Override
			public void run() {
				releaseWebView((WebView)mViews.get(handel));
			}
		});
		
		return handel;
	}
	
	/**
	 * The first call returns 4097, then 4098 and so on; the counter only grows.
	 */
	public int newViewHandle()
	{
		return ++mHandleCount + mHandleStart;
	}
	
	/**
	 * Registers a web view under the given handle, in an inner layout padded with raw coordinates
	 * inside an outer layout added to the content view. DOM storage, file access and the app cache
	 * in the cache directory are switched on. The view's width is the full display width and its
	 * height is bottom times the display density.
	 */
	public int newWebView(final int handel, int left, int top, int right, int bottom)
	{
		WebView webView = new WebView(AppActivity.getInstance())
		{
			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_BACK && AppGame.getInstance().getGLView() != null)
				{
					AppGame.getInstance().getGLView().onKeyDown(keyCode, event);
					return true;
				}
				return super.onKeyDown(keyCode, event);
			}
		};
		webView.setDownloadListener(new DownloadListener() {						
			@Override
			public void onDownloadStart(String url, String userAgent,
										String contentDisposition, String mimetype,
										long contentLength) {
				Uri mUri = Uri.parse(url);
				Intent mIntent = new Intent(Intent.ACTION_VIEW, mUri);
				AppActivity.getInstance().startActivity(mIntent);
			}
		});
		
		RelativeLayout.LayoutParams contentlayout = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		mInnerlayout = new RelativeLayout(AppActivity.getInstance());
		mInnerlayout.addView(webView);
		// The padding, not the web view's own size, sets the visible region.
		mInnerlayout.setPadding(left, top, mScreenWidth - right - left + 0, mScreenHeight - bottom - top);
		
		RelativeLayout layout = new RelativeLayout(AppActivity.getInstance());
		layout.addView(mInnerlayout, contentlayout);
		
		AppActivity.getInstance().addContentView(layout, contentlayout);

		webView.setHorizontalScrollBarEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        String cacheDirPath = AppActivity.getInstance().getApplicationContext().getCacheDir().getAbsolutePath();
        webView.getSettings().setAppCachePath(cacheDirPath);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);


		webView.setVisibility(View.INVISIBLE);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setLayoutParams(new RelativeLayout.LayoutParams(AppActivity.getInstance().getResources().
				getDisplayMetrics().widthPixels, (int)(bottom * AppActivity.getInstance().getResources().
						getDisplayMetrics().density)));

		webView.addJavascriptInterface(new WebViewJSInterface(), "WebViewJSInterface");
		
		try
		{
			mViews.put(handel, webView);
			
			mViewsReleaseFunc.put(handel, new Runnable() {						
				@Override
				public void run() {
					releaseWebView((WebView)mViews.get(handel));
				}
			});
			
		}
		catch(NullPointerException e){
			return 1;
		}
		return handel;
	}
	
	/**
	 * Decodes the glyph for digits 0 to 9; any other value gives the glyph for 1.
	 */
	public Bitmap numToBitMap(int num)
	{
		Bitmap ret;
		switch(num)
		{
		case 0:
			ret = BitmapFactory.decodeResource(AppActivity.getInstance().getResources(), R.drawable.num0);
			break;
		case 1:
			ret = BitmapFactory.decodeResource(AppActivity.getInstance().getResources(), R.drawable.num1);
			break;
		case 2:
			ret = BitmapFactory.decodeResource(AppActivity.getInstance().getResources(), R.drawable.num2);
			break;
		case 3:
			ret= BitmapFactory.decodeResource(AppActivity.getInstance().getResources(), R.drawable.num3);
			break;
		case 4:
			ret = BitmapFactory.decodeResource(AppActivity.getInstance().getResources(), R.drawable.num4);
			break;
		case 5:
			ret= BitmapFactory.decodeResource(AppActivity.getInstance().getResources(), R.drawable.num5);
			break;
		case 6:
			ret = BitmapFactory.decodeResource(AppActivity.getInstance().getResources(), R.drawable.num6);
			break;
		case 7:
			ret = BitmapFactory.decodeResource(AppActivity.getInstance().getResources(), R.drawable.num7);
			break;
		case 8:ret = BitmapFactory.decodeResource(AppActivity.getInstance().getResources(), R.drawable.num8);
			break;
		case 9:
			ret = BitmapFactory.decodeResource(AppActivity.getInstance().getResources(), R.drawable.num9);
			break;
		default:
			ret = BitmapFactory.decodeResource(AppActivity.getInstance().getResources(), R.drawable.num1);
		}
		return ret;
	}
	
	/**
	 * Handles the picture chooser result. A cancelled pick reports 0. A picked image arrives
	 * either as an inline bitmap, which is saved as feedback.png, or as a URI resolved to a file
	 * path. Either way a 50 x 50 thumbnail is written to feedback_thumbnail.png, and the script
	 * side gets 1 with the full image path, not the thumbnail's.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	if(requestCode == PHOTO_PICKED_WITHOUT_DATA && resultCode != Activity.RESULT_OK)
    	{
    		LuaCallManager.onChoosePictureComplete(0, "");
    		return;
    	}
    	else if(requestCode == Utility.mActivityActionCode)
    	{
        	if(Utility.mActivityActionCode == PHOTO_PICKED_WITHOUT_DATA)
        	{
        		Bitmap photo = (Bitmap)data.getParcelableExtra("data");
        		String fullFilePath = "";
        		if(photo != null)
        		{
        			SDUtil.saveBitmap(AppActivity.getInstance(), AppGame.getInstance().mImagePath, "feedback", photo);
        			fullFilePath = AppGame.getInstance().mImagePath + "/" + "feedback.png";
        			// If no thumbnail can be made, the inline bitmap itself is written as the
        			// thumbnail.
        			Bitmap bitmap = getImageThumbnail(fullFilePath, 50, 50);
        			if (bitmap != null)
        				photo = bitmap;
        		}
        		else
        		{
        			Uri selectedImage = data.getData();
        			if(selectedImage == null)
        			{
        				LuaCallManager.onChoosePictureComplete(0, "");
        				return;
        			}
        			// The content URI is turned into a file path so that getImageThumbnail can
        			// decode it.
        			String fullPath = getRealPathFromURI(selectedImage);
        			photo = getImageThumbnail(fullPath, 50, 50);
        			fullFilePath = fullPath;
        			if(photo == null)
        			{
        				LuaCallManager.onChoosePictureComplete(0, "");
        				return;
        			}
        		}
    			
        		if(photo != null)
        		{
        			try {        				
        				String scaledPath = AppGame.getInstance().mImagePath + "/" + "feedback_thumbnail.png";
        				File scaleFile = new File(scaledPath);        				
        				FileOutputStream fos = new FileOutputStream(scaleFile);        				
        				photo.compress(CompressFormat.PNG, 100, fos);
        				// Recycling before flushing works here because compress has already
        				// written the bytes to the stream.
        				photo.recycle();
        				fos.flush();
        				fos.close();
        				
        			} catch (FileNotFoundException e) {
        				LuaCallManager.onChoosePictureComplete(0, "");		
        				e.printStackTrace();
        				return;
        			} catch (IOException e) {
        				LuaCallManager.onChoosePictureComplete(0, "");		
        				e.printStackTrace();
        				return;
        			}
        			LuaCallManager.onChoosePictureComplete(1, fullFilePath);		
        		}
        	}	
        }
    }
	
	/**
	 * Unregisters the battery receiver and sets it to null, so onResume creates and registers a
	 * new one.
	 */
	public void onPause()
	{
	    if (mBroadcastReceiver != null){
	    	AppActivity.getInstance().unregisterReceiver(mBroadcastReceiver);
	        mBroadcastReceiver = null;
	    }
	}
	
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		mActivityActionCode = savedInstanceState.getInt("mActivityActionCode");
		
		String url = savedInstanceState.getString("mActivityActionValues.url");
		String data = savedInstanceState.getString("mActivityActionValues.data");
		
		if(url != null)
			mActivityActionValues.put("url",url);
		
		if(data != null)
			mActivityActionValues.put("data",data);
	}
	
	/**
	 * Recreates the receiver if onPause dropped it, registers it, and reads the sticky battery
	 * intent for an immediate level. HandMachine is then told about the resume.
	 */
	public void onResume()
	{
		if(mBroadcastReceiver == null){
			mBroadcastReceiver = new BroadcastReceiver() {						
				@Override
				public void onReceive(Context context, Intent intent) {
					int level = intent.getIntExtra("level", 0);
					int scale = intent.getIntExtra("scale", 0);

					mBatteryLevel = (float)level / (float)scale;
				}
			};
		}
		
		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent intent = AppActivity.getInstance().registerReceiver(mBroadcastReceiver,filter);
		int level=intent.getIntExtra("level",0);
		int scale=intent.getIntExtra("scale",0); 
		mBatteryLevel = (float)level / (float)scale;
		
		HandMachine.getHandMachine().handle(HandMachine.HANDLER_ONRESUME_APP, "");
	}
	
	/**
	 * Writes only the entries that are present; onRestoreInstanceState reads the same keys.
	 */
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("mActivityActionCode", mActivityActionCode);
		
		String url = mActivityActionValues.get("url");
		String data = mActivityActionValues.get("data");
		
		if(url != null)
			outState.putString("mActivityActionValues.url", url);
		
		if(data != null)
			outState.putString("mActivityActionValues.data", data);
    }
	
	/**
	 * A missing handler for the URI is ignored silently.
	 */
	public void openUrl(String url)
	{
		try
		{
			Uri uri = Uri.parse(url);
			if(uri != null)
			{
				Intent it=new Intent(Intent.ACTION_VIEW, uri);
				AppActivity.getInstance().startActivity(it);
			}
		}
		catch(ActivityNotFoundException e)
		{

		}
	}
	
	/**
	 * The dialog's button runs rebootApp.
	 */
	public void popupErrorDialog(String title)
	{
		String reboot = AppActivity.getInstance().getString(AppGame.GetString("reboot"));
		String tip = AppActivity.getInstance().getString(AppGame.GetString("error_title"));
		AppGame.getInstance().showDialog(tip, title, reboot, new Runnable() {

			@Override
			public void run() {
				rebootApp();
				
			}
		}, null, null, null);
	}
	
	/**
	 * Schedules the launch intent one second ahead through AlarmManager, then terminates. The
	 * alarm must be set first, because nothing in this process runs after termination.
	 */
	public void rebootApp()
	{
		PackageManager pm = AppActivity.getInstance().getPackageManager();
		Intent intent = pm.getLaunchIntentForPackage(AppActivity.getInstance().getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent restartIntent = PendingIntent.getActivity(AppActivity.getInstance(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager mgr = (AlarmManager)AppActivity.getInstance().getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent);
		
		AppGame.terminateProcess();
	}
	
	public void sendFeedbackPicture(String mid, String token, String fullFilePath, String path )
	{
		
		UploadImage uploader = new UploadImage();
		uploader.setCallback(new UploadImage.UploadImageCallback() {	
			@Override
			public void onSuccessed(String json) {
				LuaCallManager.onSendFeedbackPicComplete(1, json);
			}
			
			@Override
			public void onFailed() {
				LuaCallManager.onSendFeedbackPicComplete(0, "");
			}
			
			@Override
			public void onBeginUpload() {
			}
		});
		uploader.sendFeedbackPicture(AppActivity.getInstance(), mid, token, fullFilePath, path);
	}

	/**
	 * percent is read on a 0 to 255 scale: the window brightness is percent/255, so 128 gives
	 * about 0.502. The system setting and manual mode are written only when allowed (below API 23,
	 * or with permission to write settings), and observers of the brightness URI are then
	 * notified.
	 */
	public void setBrightness(int percent)
	{
		ContentResolver resolver = AppActivity.getInstance().getContentResolver();
		boolean canWrite = Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(AppActivity.getInstance());

		if (canWrite) Settings.System.putInt(resolver,Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

		Window mywindow = AppActivity.getInstance().getWindow();
		WindowManager.LayoutParams lp = mywindow.getAttributes();

		Float value = Float.valueOf(percent * (1.0f / 255.0f));
		lp.screenBrightness = value; //0.0f - 1.0f

		mywindow.setAttributes(lp);

		Uri uri = Settings.System.getUriFor("screen_brightness");
		if (canWrite) Settings.System.putInt(resolver,Settings.System.SCREEN_BRIGHTNESS, percent);
		resolver.notifyChange(uri, null);
	}
	
	/**
	 * Installs a client that routes navigation to the script side, then loads url; unknown handles
	 * are ignored.
	 */
	public void setWebViewUrl(final int handel, String url)
	{
		final WebView webView = (WebView)mViews.get(handel);
		if(webView == null)
			return;
		
		webView.setWebViewClient(new WebViewClient() 
		{
			@Override
			public void onLoadResource(WebView view, String url) {
				// Only URLs containing "jump" at index 2 or later are reported as resources.
				if(url.indexOf("jump") > 1)
				{
					LuaCallManager.onLoadResource(handel, url);
				}
			}
			
			@Override
			public void onPageFinished(WebView view, String url) 
			{
				super.onPageFinished(view, url);
		        LuaCallManager.onWebViewDidFinishLoad(handel, 1);
				if (view.getVisibility() == View.VISIBLE)
					LuaCallManager.HideLoading();
		        // Focus lets the page take keyboard input.
		        view.requestFocus();
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) 
			{
				super.onPageStarted(view, url, favicon);
			}
			

			@Override
			public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) 
			{
		        LuaCallManager.onWebViewDidFinishLoad(handel, 0);
				LuaCallManager.HideLoading();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.indexOf(lanveriaSchemes) == 0)
				{
					LuaCallManager.onWebViewShouldStartLoad(handel, url.substring(lanveriaSchemes.length()));
					return true;
				}
				else if (url.startsWith(alipaySchemes))
				{
                    Intent intent;
                    try
                    {
                        intent = Intent.parseUri(url, 0);
                    }
                    catch (URISyntaxException e)
                    {
                        e.printStackTrace();
                        return true;
                    }
                    if (intent != null)
                    {
                        // Clearing the component, selector and extras and adding BROWSABLE limits
                        // the parsed intent to what a browser link could start.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        intent.replaceExtras((Bundle) null);
                        // The intent is started only if some activity resolves it, which avoids
                        // ActivityNotFoundException.
                        if (intent.resolveActivity(AppActivity.getInstance().getPackageManager()) != null)
                        {
                            AppActivity.getInstance().startActivity(intent);
                        }
                    }
                    return true;
				}
				else if((url.indexOf("jump") >= 1) || (url.contains("buy=")))
				{
					Log.d(TAG,"Utility  shouldOverrideUrlLoading  Now  here is Utility shouldOverrideUrlLoading");
					LuaCallManager.shouldOverrideUrlLoading(handel, url);
					
				}
				else
				{
					// The explicit load is needed because returning true cancels the web view's
					// own navigation.
					view.loadUrl(url);
					LuaCallManager.shouldOverrideUrlLoading(handel, url);
				}
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient());
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		WebSettings settings = webView.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setSupportZoom(false);
                settings.setLoadWithOverviewMode(true);
		settings.setBuiltInZoomControls(false);
		settings.setLayoutAlgorithm(LayoutAlgorithm.NORMAL);
		webView.loadUrl(url);
	}
	
	/**
	 * Type 1 shares a link with title, summary, image and target URL, and type 2 shares a local
	 * image. Any other type sends an empty JSON object.
	 */
	public void shareToQQ(int shareType,String title,String summary,String targetUrl,String imageUrl)
	{
		JSONObject obj = new JSONObject();
		try {
			if(shareType == 1)
			{
				obj.put("shareType", shareType);
				obj.put("title", title);
				obj.put("summary",summary);
				obj.put("imageUrl", imageUrl);
				obj.put("appName", AppActivity.getInstance().getString(R.string.by_app_name));
				obj.put("extarFlag", 0);
				obj.put("targetUrl", targetUrl);
			}
			else if(shareType == 2)
			{
				obj.put("shareType", shareType);
				obj.put("isOpenAlbum", false);
				obj.put("imageLocalUrl", imageUrl);
				obj.put("appName", AppActivity.getInstance().getString(R.string.by_app_name));
				obj.put("extarFlag", 0);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		GodSDKShare.getInstance().share(AppActivity.getInstance(),obj.toString(),"qq");
	}
	
	/**
	 * Uses fixed type 2, and the title also serves as the summary.
	 */
	public void shareToQzone(String title,String imageUrl)
	{
		JSONObject obj = new JSONObject();
		try {
			obj.put("type", 2);
			obj.put("title", title);
			obj.put("targetUrl", "http://share.example/");
			obj.put("summary", title);
			obj.put("imageUrl", imageUrl);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		GodSDKShare.getInstance().share(AppActivity.getInstance(),obj.toString(),"qq");
	}
	
	public void shareToWeibo(String text,String imgPath)
	{
	}
	// 分享到微信的方法

	public void shareToWeixin(String shareChapter,int scene,String title, String summary, String imgPath, String url,boolean bInsertAppName) {
		// scene goes in "type", the summary is sent as both "text" and "desc", and bInsertAppName
		// goes in "circleOfFriends". A JSON error stops the method before sharing.
		try {
			JSONObject obj = new JSONObject();
			obj.put("type",scene);
			obj.put("text",summary);
			obj.put("circleOfFriends",bInsertAppName);
			obj.put("imgUrl",imgPath);
			obj.put("webUrl",url);
			obj.put("title", title);
			obj.put("desc",summary);
			Log.i(TAG, "Utility.shareToWeixin param = " +obj.toString());
			GodSDKShare.getInstance().share(AppActivity.getInstance(),obj.toString(), "weixin");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ;
	}
	
	/**
	 * OK reports 1 and cancel reports 0 through onAlertButtonClick.
	 */
	public void showAlert(String title,String text,String cancelText,String okText,boolean isKnow)
	{
		AppGame.getInstance().showDialog(title, text, okText,
			new Runnable() {
				@Override
				public void run() {
					LuaCallManager.onAlertButtonClick(1);
				}
			}, 
			null,
			cancelText, 
			new Runnable() {
				@Override
				public void run() {
					LuaCallManager.onAlertButtonClick(0);
				}
			}
		);
	}
	
	/**
	 * Posted the same way as hideLoading; the flag check stops a second call from restarting the
	 * spinner. A repeat count of -1 repeats forever, at one turn per 800 ms.
	 */
	public void showLoading(final boolean b)
	{
		AppGame.getInstance().runOnLuaThreadPost(
				new Runnable() {
						public void run() {
							
							Log.d(TAG,"Utility  showLoading, mProgressShow = "+mProgressShow);
							if(!mProgressShow)
							{					
								if(b)
								{
									AppGame.getInstance().getGLView();
								}
								
								mProgressShow = true;
								RotateAnimation anim = new RotateAnimation(0, 359f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
								anim.setDuration(800);
								anim.setRepeatCount(-1);
								// advance the rotation in 12 discrete steps
								anim.setInterpolator(new Interpolator() {
							        @Override
							        public float getInterpolation(float v) {
							             // floor(v*12)/12 holds each step for a twelfth of a turn:
							             // v 0.49 gives 5/12, about 150 degrees, and v 0.5 gives
							             // 6/12, about 180 degrees. Each step lasts about 67 ms.
							             return (float) Math.floor(v * 12) / 12; 
							        }
							    });
								
								mProgress.setAnimation(anim);
								anim.start();
								mProgress.setVisibility(View.VISIBLE);  
								
							}
						}
				});
	}
	
	public void showView(int handle)
	{
		View view = mViews.get(handle);
		if(view != null)
		{
			view.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * An interval of 0 posts a notification now, tagged by title with id 1, so a later one with
	 * the same title replaces it. Any other interval sets an alarm that opens AppActivity
	 * directly, interval plus 10 seconds later (60 gives 70 s), and no notification is shown for
	 * it.
	 */
	public void startNotification(String title, String text, int interval)
	{
		Intent intent = new Intent(AppActivity.getInstance(), AppActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    if (interval == 0) {
	        int icon = AppGame.GetDrawable("icon");		
			long when = System.currentTimeMillis() + interval * 1000;
			PendingIntent pendIntent = PendingIntent.getActivity(AppActivity.getInstance(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(AppActivity.getInstance())
					.setAutoCancel(true)
					.setContentTitle(AppActivity.getInstance().getString(AppGame.GetString("by_app_name")))
					.setContentText(text)
					.setContentIntent(pendIntent)
					.setSmallIcon(icon)
					.setWhen(when);
			NotificationManager manager = (NotificationManager) AppActivity.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = builder.build();
			manager.notify(title, 1, notification);
	    } else {
	    	Calendar calendar = Calendar.getInstance();
	    	// 1000L keeps the product in long, so large intervals do not overflow int.
	    	calendar.setTimeInMillis(System.currentTimeMillis() + interval * 1000L);
	    	calendar.add(Calendar.SECOND, 10);

	    	PendingIntent pendingIntent = PendingIntent.getActivity(AppActivity.getInstance(), 0, intent, PendingIntent.FLAG_IMMUTABLE);

			AlarmManager alarmMgr = (AlarmManager)AppActivity.getInstance().getSystemService(Context.ALARM_SERVICE);
	        alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
	    }
	}
	
	/**
	 * Unzips on a new thread after creating the target directory. The script side gets the archive
	 * path, 1 or 0, and extra unchanged, so it can match the reply to its request.
	 */
	public void unzipFile(final String zipFileFullPath,final String path,final String extra)
	{
		new Thread(new Runnable() {	
			@Override
			public void run() {				
				File dir = new File(path);
				if(!dir.exists())
				{
					dir.mkdirs();
				}
				
				boolean ret = ZipUtil.Unzip(zipFileFullPath, path);
				int intRet = ret == true ? 1 : 0;
				
				LuaCallManager.onUnzipFileComplete(zipFileFullPath, intRet, extra);
			}
		}).start();
	}
	
	public void upDumpFile(String body,String mid,String filepath) {
		UploadFile uploader = new UploadFile();
		uploader.onThreadRun(AppActivity.getInstance(), filepath, mid, body);
	}
	
	/**
	 * Opens url with ACTION_VIEW; with nocheck the process is terminated right after the viewer
	 * starts.
	 */
	public void updateApp(String url,boolean nocheck)
	{
		Uri uri=Uri.parse(url);
		if(uri != null)
		{
			Intent it=new Intent(Intent.ACTION_VIEW, uri);
			AppActivity.getInstance().startActivity(it);
		}											
		if (nocheck){
			AppGame.terminateProcess();						
		}
	}
	
	/**
	 * Adds a frame image and a close button around a region given in unscaled screen coordinates,
	 * where right and bottom act as width and height. The frame starts 5 px left of and 3 px above
	 * the region and is 8 px wider and 3 px taller. The button's edge is the smaller of 52/1280 of
	 * the screen width and 56/800 of its height; 2340 x 1080 gives min(95, 75) = 75.
	 */
	public void webFrameProperty(int left, int top, int right, int bottom)
	{	
		hideWebviewFrame();
		final int SpaceLeft = 5;
		final int SpaceRight = 8;
		final int SpaceUp = 3;
		final int SpaceDown = 5;
				
		mWebviewFrameLayout = new RelativeLayout(AppActivity.getInstance());
		mWebviewFrame = new ImageView(AppActivity.getInstance());	
		mWebviewFrame.setBackgroundResource(R.drawable.activity_frame_bg);
		LayoutParams contentlayout = new LayoutParams(right + SpaceRight, bottom + SpaceUp);
		
		contentlayout.leftMargin = left - SpaceLeft;
		contentlayout.topMargin = top - SpaceUp;
		contentlayout.rightMargin =  mScreenWidth - right - left - SpaceRight;
		contentlayout.bottomMargin =  mScreenHeight - bottom - top - SpaceDown;
		
		
		mCloseButton = new Button(AppActivity.getInstance());
		mCloseButton.setBackgroundResource(R.drawable.dialog_close_btn);
		int mCloseButtonSizeD = (mScreenWidth * 52) / 1280;
		int mCloseButtonSizeD2 = (mScreenHeight * 56) / 800;
		int callbtnSize = mCloseButtonSizeD > mCloseButtonSizeD2 ? mCloseButtonSizeD2 : mCloseButtonSizeD;

		RelativeLayout.LayoutParams mButtonParams = new RelativeLayout.LayoutParams(callbtnSize, callbtnSize);
		// Places the button over the region's top-right corner: with size 75, it starts 50 px left
		// of the right edge and 18 px above the top, so it overhangs the corner.
		mButtonParams.leftMargin = left + right - callbtnSize/3 * 2;
		mButtonParams.topMargin = top - callbtnSize/4;
		mButtonParams.rightMargin = mButtonParams.leftMargin + callbtnSize;
		mButtonParams.bottomMargin = mButtonParams.topMargin + callbtnSize;
		mCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {					
				LuaCallManager.onCloseButtonClick();
			}
		});		
		
		
		if(mWebviewFrameLayout!=null)
		{
			RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			mWebviewFrameLayout.addView(mWebviewFrame, contentlayout);
			mWebviewFrameLayout.addView(mCloseButton, mButtonParams);
			AppActivity.getInstance().addContentView(mWebviewFrameLayout, layout);
		}
		
	}
	
	/**
	 * Runs the page's payResponseCallback with the three values, and does nothing for an unknown
	 * handle. For example, ok becomes payResponseCallback("ok", ...).
	 */
	public void webviewPayResponseCallback(int handel, String call_result, String call_err_reason, String call_err_msg)
	{
		WebView webView = (WebView)mViews.get(handel);
		// arguments are quoted as JavaScript string literals
		String url = "javascript:payResponseCallback(" + JSONObject.quote(call_result) + ", " + JSONObject.quote(call_err_reason) + ", " + JSONObject.quote(call_err_msg) + ")";
		
		if(webView != null)
		{
			webView.loadUrl(url);
		}
	}
	
	/**
	 * Page scripts call WebViewJSInterface.onWebViewCall(text), and the text goes to the script
	 * side unchanged. These methods are called on a WebView background thread, not the UI thread.
	 */
	public class WebViewJSInterface {

		/**
		 * The annotation is what makes the method callable from JavaScript on API 17 and up.
		 */
		@JavascriptInterface
		public void onWebViewCall(String params){
			Log.d(TAG, "--------onWebViewCall:" + params);
			LuaCallManager.onWebViewCall(params);
		}
	}
	
	public interface IOkOnUIDo{
		public void okOnUIDo();
	}

	private boolean mSmsCodeRegisterSuccess = false;
	
	/**
	 * Log tag for the instance methods; the static methods here do not log.
	 */
	private String TAG = "Utility";
	
	
}
