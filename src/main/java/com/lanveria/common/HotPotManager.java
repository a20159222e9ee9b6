/*
 * Controls Wi-Fi, hotspot and mobile data from static calls, with results reported back to Lua.
 * Hotspot and mobile-data switching use reflection on hidden WifiManager and ConnectivityManager
 * methods, and failures are only printed. Each change starts a background thread that polls about
 * once a second up to a bound. It then posts NativeEvent calls on the Lua thread and toasts on the
 * UI thread. Static state is shared by all calls: wifiManager is fetched once at class load, netID
 * tracks the network added by conLanveriaWifi, and ISNETCONNING blocks overlapping join attempts.
 */
package com.lanveria.common;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.Toast;

import com.lanveria.engine.made.AppActivity;
import com.lanveria.engine.made.Sys;
import com.lanveria.lordland.sina.AppGame;
import com.lanveria.lordland.sina.Utility;
import com.lanveria.util.UtilTool;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * 热点和wifi工具类
 * 
 */
public class HotPotManager {
	/**
	 * Evaluated when the class loads, so AppActivity.getInstance() must already return an activity
	 * before any member of this class is first used.
	 */
	private static WifiManager wifiManager = getWifiManager();
	private static String hotName = null;
	private static String hotSecret = null;
	/**
	 * Id from addNetwork in conLanveriaWifi; -1 means there is no network of ours to remove.
	 */
	private static int netID = -1;
	/**
	 * Poll bounds derive from this: 6 gives 7 checks (6 down to 0) in the join and reconnect
	 * threads, 31 in feedBackCheck (6*5=30), and 3 sleeps in feedBackDataRecon (6/3=2).
	 */
	private static int NET_WAIT = 6; //默认的wifi连接等待时间
    /**
     * Overwritten by conLanveriaWifi with the last joined ssid, so feedBackRecon compares against
     * that rather than this default.
     */
    private static String LANVERIA_WIFI_NAME = "LANVERIA_WIFI_FIGHT";
    /**
     * True only while feedBackConBYWifi's thread is polling; conLanveriaWifi returns at once
     * during that time.
     */
    private static boolean ISNETCONNING = false;

	// 获取wifi管理类
	public static WifiManager getWifiManager() {
		return (WifiManager) AppActivity.getInstance().getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * Starts a WPA/WPA2-PSK access point named n with key s, or returns at once if one is already
	 * on; station Wi-Fi is switched off first.
	 */
	public static void openHotpot(String n , String s) {
        if (isHotpotOpen()) return;
        closeWifi();
        hotSecret = s;
        hotName = n;
		try {
			// If setWifiApEnabled is missing or refused, the exception is printed and
			// feedBackCheck still runs, so the loading dialog closes after its timeout.
			Method method = wifiManager.getClass().getMethod(
					"setWifiApEnabled", WifiConfiguration.class,
					boolean.class);
			//Wifi的配置对象
			WifiConfiguration conf = new WifiConfiguration();
			// Unlike conLanveriaWifi, the access point name and key are passed without surrounding
			// quotes.
			conf.SSID = hotName;
			conf.preSharedKey = hotSecret;
			
			// Both RSN and WPA with CCMP and TKIP are allowed so clients using either protocol can
			// join.
			conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
			conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);  
		    conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);  
		    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);  
		    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			method.invoke(wifiManager, conf, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Clearing netID stops reconFromByWifi and conLanveriaWifi from removing a network after the
		// device has switched to hosting.
		netID = -1;
		// The polling result decides whether Lua gets createWifiServer or only closeLoadingDialog.
		feedBackCheck();
	}

	public static void closeHotpot() {
		try {
			// An empty configuration is enough for switching off; the hot_close toast follows even
			// when this call throws.
			wifiManager.getClass()
					.getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class)
					.invoke(wifiManager, new WifiConfiguration(), false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		int resId = AppGame.GetString("hot_close");
		String message = UtilTool.getMsg(resId);
		showMessageOnUi(message);
	}
	
    public static void showMessageOnUi(final String content)
    {
		// Posted to the UI thread because callers include the background polling threads.
		AppActivity.getInstance().runOnUiThread(new Runnable(){
		@Override
		public void run() {
			Toast.makeText(AppActivity.getInstance().getApplicationContext(),
					content, Toast.LENGTH_SHORT).show();
			}
		});
    }

	public static void switchWifi() {
		// Only opens the system Wi-Fi screen; nothing here waits for or reads the user's choice.
		Intent intent=new Intent(Settings.ACTION_WIFI_SETTINGS);
		AppActivity.getInstance().startActivity(intent);
	}

	public static Boolean isWifiEnabled() {
		return wifiManager.isWifiEnabled();
	}

	/**
	 * For mobile data, if data is already enabled, only the feedback runs to close the loading dialog.
	 */
	public static void reconFromByWifi(boolean isMobileData) {
		// Wi-Fi goes off on both paths; the Wi-Fi branch turns it back on with openWifi after
		// removing our network, so the device can rejoin a saved one.
		closeWifi();
		if (isMobileData) {
			if (getDataConStatus()) {
				feedBackDataRecon();
				return;
			}
			// setMobileDataStatus starts feedBackDataRecon itself, so no feedback call is needed
			// here.
			setMobileDataStatus(true);			
		} else {
            // Removes only the network that conLanveriaWifi added, so the device returns to its own
            // saved networks.
            if (-1 != netID) wifiManager.removeNetwork(netID);
			openWifi();
			feedBackRecon();
		}
	}
       
    /**
     * Joins the hotspot as a WPA-PSK/TKIP network; ignored while a previous join is still polling.
     */
    public static void conLanveriaWifi(String ssid, String password) {
        if (ISNETCONNING) return;
        // Removes the entry from the previous call so repeated joins don't pile up saved networks.
        if (-1 != netID) wifiManager.removeNetwork(netID);
        
        WifiConfiguration wc = new WifiConfiguration();
        // WifiConfiguration expects ASCII SSIDs and passphrases wrapped in double quotes.
        wc.SSID = "\"" + ssid + "\"";
        wc.preSharedKey = "\"" + password + "\"";
        // Makes the device probe for the SSID even when it is not broadcast.
        wc.hiddenSSID = true;
        wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        wc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        wc.status = WifiConfiguration.Status.ENABLED;
        // addNetwork returns -1 on failure; then nothing is joined and the polling thread reports
        // failure after its timeout.
        netID = wifiManager.addNetwork(wc);
        wifiManager.enableNetwork(netID, true);
        feedBackConBYWifi(ssid);
        // Set after the polling thread starts; feedBackRecon reads it later.
        LANVERIA_WIFI_NAME = ssid;
    }
    
	/**
	 * Waits for the access point to come up, at most 31 checks about one second apart.
	 */
	private static void feedBackCheck() {
      new Thread(){
          public void run()
          {
              int waitTime = 0;
              int wait = NET_WAIT * 5;
              // Post-decrement means wait starts at 30 and the test sees 30, 29 … 0 before failing
              // at -1.
              while ((wait--) >= waitTime && !isHotpotOpen()) {
                  try {
                      sleep(1000);
                  } catch (Exception e) {
                  }
              }
              
              // Checked again because the loop also ends on timeout.
              if (isHotpotOpen()) {
				int resId = AppGame.GetString("hot_open");
				String message = UtilTool.getMsg(resId);
				showMessageOnUi(message);
                  AppActivity.getInstance().runOnLuaThread(new Runnable(){
                      public void run() {
                          Sys.callLua("NativeEvent.createWifiServer");
                      }
                  });
              } else {
                  AppActivity.getInstance().runOnLuaThread(new Runnable(){
                      public void run() {
                          Sys.callLua("NativeEvent.closeLoadingDialog");
                      }
                  });
                  //失败不处理
              }
          }
      }.start();
    }

	private static void feedBackConBYWifi(final String wifiName) {
            new Thread() {
            public void run() {
                final int waitTime = 0;
                // Up to 7 one-second waits for the connected SSID to equal wifiName.
                int wait = NET_WAIT;
                ISNETCONNING = true;
                while ((wait--) >= waitTime && !isWifiConnected(wifiName)) {
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
                // As in feedBackCheck, the loading dialog closes either way and Lua hears
                // hotConnected only when the network was joined.
                final boolean connected = isWifiConnected(wifiName);
                AppActivity.getInstance().runOnLuaThread(new Runnable() {
                    public void run() {
                        Sys.callLua("NativeEvent.closeLoadingDialog");
                        if (connected) {
                            Sys.callLua("NativeEvent.hotConnected");
                        }
                    }
                });
                if (connected) {
                    int resId = AppGame.GetString("wifi_open");
                    String message = UtilTool.getMsg(resId)
                            + "网络名：" + wifiName;
                    showMessageOnUi(message);
                } else {
                    int resId = AppGame.GetString("wifi_disopen");
                    String message = UtilTool.getMsg(resId);
                    showMessageOnUi(message);
                }
                // Cleared only after the toast is queued; from here conLanveriaWifi accepts new
                // joins.
                ISNETCONNING = false;
            }
        }.start();
    }
	
	private static void feedBackRecon()
	{
		new Thread(){
			public void run()
			{
				final int waitTime = 0;
				int wait = NET_WAIT;
				try {
					// Any joined network ends the wait early; getConWifiName returns the string
					// "null" while disconnected.
					while ((wait--) >= waitTime && "null".equals(getConWifiName())) {
						sleep(1000);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// In finally so the dialog closes even if the sleep is interrupted.
					AppActivity.getInstance().runOnLuaThread(new Runnable(){
	                    public void run() {
	                        Sys.callLua("NativeEvent.closeLoadingDialog");
	                    }
	                });
				}
				String name = getConWifiName();
				// Reconnecting to LANVERIA_WIFI_NAME counts as failure, because the aim is to leave
				// that network.
				if(!"null".equals(name) && !LANVERIA_WIFI_NAME.equals(name))
				{
					int resId = AppGame.GetString("wifi_recon");
					String message = UtilTool.getMsg(resId)  + "网络名：" + name;
					showMessageOnUi(message);
				}
				else
				{
					int resId = AppGame.GetString("wifi_disrecon");
					String message = UtilTool.getMsg(resId);
					showMessageOnUi(message);
				}
			}
		}.start();
	}

	private static void feedBackDataRecon() {
		new Thread() {
			public void run() {
				final int waitTime = 0;
				// A fixed pause of three one-second sleeps (2, 1, 0) with no early exit, then the
				// data state is read once.
				int wait = NET_WAIT / 3;
				try{
					while ((wait--) >= waitTime) {
						sleep(1000);
					}
				}catch(Exception e){
					e.printStackTrace();
				}finally{
					AppActivity.getInstance().runOnLuaThread(new Runnable(){
	                    public void run() {
	                        Sys.callLua("NativeEvent.closeLoadingDialog");
	                    }
	                });
				}
				if (getDataConStatus()) {
					int resId = AppGame.GetString("data_recon");
					String message = UtilTool.getMsg(resId);
					showMessageOnUi(message);
				} else {
					int resId = AppGame.GetString("data_disrecon");
					String message = UtilTool.getMsg(resId);
					showMessageOnUi(message);
				}
			}
		}.start();
	}
	
	public static boolean isConnectedOrConnecting() {
		ConnectivityManager cm = (ConnectivityManager) AppActivity.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the Wi-Fi network type is checked; connecting counts as true.
        NetworkInfo wifiInfos = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiInfos.isConnectedOrConnecting();
    }

	/**
	 * Returns the current SSID, or the literal string "null" when Wi-Fi is off, not connected, or
	 * Utility reports no network.
	 */
	public static String getConWifiName() {
		if (wifiManager.isWifiEnabled() && isConnectedOrConnecting()
				&& Utility.instance.isNetworkAvailable()) {
			WifiInfo info = wifiManager.getConnectionInfo();
			if (info != null && info.getSSID() != null) {
				// Quotes are stripped so the name compares equal to the bare ssid passed to
				// conLanveriaWifi.
				return info.getSSID().replaceAll("\"", "");
			}
		}
		return "null";
	}

	public static void setMobileDataStatus(boolean enabled) {
		ConnectivityManager conMgr = (ConnectivityManager) AppActivity
				.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			// Reaches the manager's private mService object and calls its setMobileDataEnabled;
			// any failing step is printed and feedBackDataRecon still runs.
			Class<?> conMgrClass = Class.forName(conMgr.getClass().getName());
			Field iConMgrField = conMgrClass.getDeclaredField("mService");
			iConMgrField.setAccessible(true);
			Object iConMgr = iConMgrField.get(conMgr);
			Class<?> iConMgrClass = Class.forName(iConMgr.getClass().getName());
			Method setMobileDataEnabledMethod = iConMgrClass
					.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
			setMobileDataEnabledMethod.setAccessible(true);
			setMobileDataEnabledMethod.invoke(iConMgr, enabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
		feedBackDataRecon();
	}

	public static boolean getDataConStatus() {
		boolean mobileDataEnabled = false;
		ConnectivityManager cm = (ConnectivityManager) AppActivity
				.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Same reflective path as setMobileDataStatus; if any step throws, the result stays false,
		// so failure reads as data disabled.
		try {
			Class<?> cmClass = Class.forName(cm.getClass().getName());
			Field iConMgrField = cmClass.getDeclaredField("mService");
			iConMgrField.setAccessible(true);
			Object iConMgr = iConMgrField.get(cm);
			Class<?> iConMgrClass = Class.forName(iConMgr.getClass().getName());
			Method getMobileDataEnabledMethod = (iConMgrClass
					.getDeclaredMethod("getMobileDataEnabled"));
			getMobileDataEnabledMethod.setAccessible(true);
			mobileDataEnabled = (Boolean) getMobileDataEnabledMethod
					.invoke(iConMgr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mobileDataEnabled;
	}

	public static boolean isWifiConnected(String wifiName) {
		String name = getConWifiName();
		// Exact, case-sensitive match against the quote-stripped SSID.
		return (name != null && name.equals(wifiName)) ? true : false;
	}

	public static void openWifi() {
		try {
			// 先关闭热点，不提示
			wifiManager.getClass()
					.getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class)
					.invoke(wifiManager, new WifiConfiguration(), false);
			// Skipped if the reflective call throws, but setWifiEnabled below still runs.
			Thread.sleep(500);
		} catch (Exception e) {
			e.printStackTrace();
		}
		wifiManager.setWifiEnabled(true);		
	}

    public static void closeWifi() {
		// Only switches off when currently on.
		if (wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(false);
		}
	}
    public static int getRssi()
    {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();       
        // Signal strength in dBm of the current connection.
        return wifiInfo.getRssi();
    }

	public static boolean isHotpotOpen() {
		try {
			// Hidden API looked up by reflection; any error yields false.
			Method method = WifiManager.class.getMethod("isWifiApEnabled");
			method.setAccessible(true);
			return (Boolean) method.invoke(wifiManager);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}

    public static boolean hasLanveriaWifi(String name) {
    	// Wi-Fi must be on for a scan, so it is enabled first.
    	wifiManager.setWifiEnabled(true);
    	boolean result = false;

		// startScan is asynchronous, so getScanResults returns whatever results exist at this
		// moment; false if the scan request is refused.
		if (wifiManager.startScan()) {
			List<ScanResult> scanResults = wifiManager.getScanResults();
			for (int i = 0; i < scanResults.size(); i++) {
				// Case-insensitive match on the broadcast SSID; the first hit ends the loop.
				if (scanResults.get(i).SSID.equalsIgnoreCase(name)) {
					result = true;
					break;
				}
           }
        }
           
        return result;
    }
  
    public static boolean isWifiConnectedOrHotOpen() {
        // Hosting a hotspot counts as connected; mobile data is not considered.
        return (isHotpotOpen()) ? true : isConnectedOrConnecting();
    }
}
