/*
 * Sends HTTP requests through HttpURLConnection and returns the outcome as a PHPResult, a
 * temporary file or a Bitmap. Both POST methods use getProxy, write a form body and read a 200
 * reply line by line into retStr with code 0; other statuses or -1 stay in code. httpGetFile
 * retries itself recursively and reaches an APN proxy by rewriting the URL, while httpGetPic
 * connects directly. The static counters link httpGetFile, loadPic and httpGetPic, so the order of
 * calls decides whether any attempts are left.
 */
package com.lanveria.net.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.lanveria.common.Log;
import com.lanveria.engine.made.AppActivity;
import com.lanveria.util.APNUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PHPPost {
	private static String TAG = PHPPost.class.getSimpleName();
	/**
	 * Ten seconds, in the milliseconds that setConnectTimeout and setReadTimeout take.
	 */
	public static final int TIMEOUT = 10*1000;
	
	/**
	 * Returns an HTTP proxy for the current APN, or null when the APN has none or its host is
	 * empty, and callers then connect directly.
	 */
	private static Proxy getProxy(Context context) {
		Proxy proxy = null;
		if (APNUtil.hasProxy(context)) {
			String proxyStr = APNUtil.getApnProxy(context);
			int proxyPort = APNUtil.getApnPortInt(context);
			if (!TextUtils.isEmpty(proxyStr)) {
				proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyStr, proxyPort));
			}
		}
		return proxy;
	}	
	/**
	 * Returns a PHPResult on every path. A 200 reply gives code 0 and the body in retStr. Another
	 * status, say 404, stays in code with retStr "PHPPost request failed ret = 404". Any exception
	 * gives -1. Keys are appended unencoded and only values pass through URLEncoder.
	 */
	public static PHPResult postUrl(Context context, String urlPath, HashMap<String, String> params, int timeout) {
		PHPResult phpresult = new PHPResult();
		HttpURLConnection urlConnection = null;
		java.io.BufferedReader l_reader = null;
		try {
			URL url = new URL(urlPath);
			Proxy proxy = getProxy(context);
			if (proxy != null) {
				urlConnection = (HttpURLConnection) url.openConnection(proxy);
			} else {
				urlConnection = (HttpURLConnection) url.openConnection();
			}			
			// No method is set here, and HttpURLConnection sends POST once getOutputStream is
			// called with output enabled.
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			urlConnection.setConnectTimeout(timeout);
			urlConnection.setReadTimeout(timeout);
			urlConnection.setUseCaches(false);
			// Redirects are not followed, so a 301 or 302 lands in the non-200 branch with that
			// status as code.
			urlConnection.setInstanceFollowRedirects(false);
			urlConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
			StringBuffer data = new StringBuffer();
			for(Iterator iter = params.entrySet().iterator(); iter.hasNext();) {
				Map.Entry element = (Map.Entry) iter.next();
				data.append(element.getKey() + "=" + URLEncoder.encode(String.valueOf(element.getValue()), "UTF-8") + "&");
			}
			// Drops the trailing '&': {a=1, b=x y} becomes a=1&b=x+y in HashMap order. With empty
			// params, deleteCharAt(-1) throws and the generic catch leaves code -1 with no error
			// text.
			data.deleteCharAt(data.length() - 1);
			OutputStream out = urlConnection.getOutputStream();
			out.write(data.toString().getBytes());
			out.flush();
			out.close();
			int responseCode = urlConnection.getResponseCode();
			phpresult.code = responseCode;
			if (responseCode == HttpURLConnection.HTTP_OK) {
				String sCurrentLine = "";
				String sTotalString = "";
				java.io.InputStream l_urlStream = urlConnection.getInputStream();
				l_reader = new java.io.BufferedReader(new java.io.InputStreamReader(l_urlStream));
				// Each line gets "\n" appended, so the text always ends in a newline and CR-LF
				// endings come back as "\n".
				while ((sCurrentLine = l_reader.readLine()) != null) {
					sTotalString += sCurrentLine + "\n";
				}
				l_reader.close();
				phpresult.retStr = sTotalString;
				phpresult.code = 0;
			} else {
				String sTotalString = "PHPPost request failed ret = " + responseCode;
				phpresult.retStr = sTotalString;
			}		
			urlConnection.disconnect();
		} catch (MalformedURLException e) {		
			Log.e(TAG, e);
			phpresult.code = -1;
			phpresult.setError("MalformedURLException");
		} catch (ProtocolException e) {
			Log.e(TAG, e);
			phpresult.code = -1;
			phpresult.setError("ProtocolException");
		} catch (SocketTimeoutException e) {
			Log.e(TAG, e);
			phpresult.code = -1;
			phpresult.setError("SocketTimeoutException");
		} catch (IOException e) {
			Log.e(TAG, e);
			phpresult.code = -1;
			phpresult.setError("IOException");
		} catch (Exception e) {
			Log.e(TAG, e);
			phpresult.code = -1;
		} finally {
			// Closes the reader only if reading threw midway, because on the normal path it is
			// already closed.
			closeQuietly(l_reader);
			if (urlConnection != null) urlConnection.disconnect();
		}
		return phpresult;
	}	
	

	/**
	 * Same flow and result rules as postUrl, but data is written exactly as given, so the caller
	 * must build and encode the form string. A null data throws inside the try and gives code -1.
	 */
	public static PHPResult post(Context context, String urlPath, String data, int timeout) {
		PHPResult phpresult = new PHPResult();
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(urlPath);
			Proxy proxy = getProxy(context);
			if (proxy != null) {
				urlConnection = (HttpURLConnection) url.openConnection(proxy);
			} else {
				urlConnection = (HttpURLConnection) url.openConnection();
			}			
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			urlConnection.setConnectTimeout(timeout);
			urlConnection.setReadTimeout(timeout);
			urlConnection.setUseCaches(false);
			urlConnection.setInstanceFollowRedirects(false);
			urlConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
			OutputStream out = urlConnection.getOutputStream();
			out.write(data.getBytes());
			out.flush();
			out.close();
			int responseCode = urlConnection.getResponseCode();
			phpresult.code = responseCode;
			if (responseCode == HttpURLConnection.HTTP_OK) {
				String sCurrentLine = "";
				String sTotalString = "";
				java.io.InputStream l_urlStream = urlConnection.getInputStream();
				java.io.BufferedReader l_reader = new java.io.BufferedReader(new java.io.InputStreamReader(l_urlStream));
				while ((sCurrentLine = l_reader.readLine()) != null) {
					sTotalString += sCurrentLine + "\n";
				}
				l_reader.close();				
				phpresult.retStr = sTotalString;
				phpresult.code = 0;
			} else {
				String sTotalString = "PHPPost request failed ret = " + responseCode;
				phpresult.retStr = sTotalString;
			}		
			urlConnection.disconnect();			
		} catch (MalformedURLException e) {		
			Log.e(TAG, e);
			phpresult.code = -1;
			phpresult.setError("MalformedURLException");
		} catch (ProtocolException e) {
			Log.e(TAG, e);
			phpresult.code = -1;
			phpresult.setError("ProtocolException");
		} catch (SocketTimeoutException e) {
			Log.e(TAG, e);
			phpresult.code = -1;
			phpresult.setError("SocketTimeoutException");
		} catch (IOException e) {
			Log.e(TAG, e);
			phpresult.code = -1;
			phpresult.setError("IOException");
		} catch (Exception e) {
			Log.e(TAG, e);
			phpresult.code = -1;
		} finally {
			if (urlConnection != null) urlConnection.disconnect();
		}
		return phpresult;
	}	
	/**
	 * These counters are shared by every call. loadPic resets them, and so does httpGetFile's
	 * first try (tryType 1); once either passes 1, the retries of that call stop.
	 */
	private static int countTry502 = 0;
	private static int countTryOther = 0;
	/**
	 * Downloads urlPath into a new temp file and returns it. It returns null for an empty URL, on
	 * any exception, or once the counters are used up. The caller owns the file, and nothing here
	 * deletes it on success. tryType 2 skips the request settings below.
	 */
	public static File httpGetFile(String urlPath, int tryType) {
		if (tryType == 1) {
			countTry502 = 0;
			countTryOther = 0;
		}
		// Trace: a 502 on tryType 1 makes countTry502 1 and retries with 0. A second 502 counts as
		// other (1) and retries with 2. A third failure makes countTryOther 2, and the next call
		// stops here, so there are at most three requests. A first non-502 failure allows two.
		if (urlPath == null || urlPath.length() == 0 || countTry502 > 1 || countTryOther > 1) return null;
		HttpURLConnection urlConnection = null;
		AppActivity activity = AppActivity.getInstance();
		boolean hasProxy = APNUtil.hasProxy(activity);
		try {
			if (hasProxy) {
				String proxyStr = APNUtil.getApnProxy(activity);
				String proxyPort = APNUtil.getApnPort(activity);
				int off = urlPath.indexOf("://") + 3; // skips the scheme, "http://" or "https://"
				int i = urlPath.indexOf('/', off);
				String host, path;
				if (i < 0) {
					host = urlPath.substring(off);
					path = "";
				} else {
					host = urlPath.substring(off, i);
					path = urlPath.substring(i);
				}
				String proxyUrlPath = "http://"+proxyStr+":"+proxyPort+path;
				URL url = new URL(proxyUrlPath);
				urlConnection = (HttpURLConnection)url.openConnection();
				urlConnection.setRequestProperty("X-Online-Host", host);
			} else {
				URL url = new URL(urlPath);
				urlConnection = (HttpURLConnection)url.openConnection();
			}				
			if (tryType != 2) {
				urlConnection.setDoOutput(false);
				urlConnection.setDoInput(true);
				urlConnection.setUseCaches(false);
				urlConnection.setAllowUserInteraction(false);
				urlConnection.setRequestMethod("GET");
			}
			urlConnection.connect();

			final int responseCode = urlConnection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {

				File tempFile = File.createTempFile("httpGetFile", "");
				InputStream inputStream = null;
				FileOutputStream fos = null;
				boolean done = false;
				try {
					inputStream = urlConnection.getInputStream();
					fos = new FileOutputStream(tempFile);
					byte[] buffer = new byte[512];
					int bytesread = 0;

					while ((bytesread = inputStream.read(buffer)) != -1) {
						fos.write(buffer, 0, bytesread);
					}
					//close the input stream and output stream
					fos.close();
					inputStream.close();
					done = true;
				} finally {
					// If copying threw, both streams are closed and the partial file deleted
					// before the exception reaches the outer catch, which returns null.
					if (!done) {
						closeQuietly(fos);
						closeQuietly(inputStream);
						tempFile.delete();
					}
				}
				return tempFile;
			} else {
				Log.e(TAG, "responseCode="+responseCode);
				// Only a 502 on the first try counts as 502; every other failing status, including
				// a 502 on a retry, counts as other and retries with tryType 2.
				if (502==responseCode && 1==tryType) {
					countTry502++;
					return httpGetFile(urlPath, 0);
				} else {
					countTryOther++;
					return httpGetFile(urlPath, 2);
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
			Log.e(TAG,urlPath);
		} finally {
			if (urlConnection!=null) urlConnection.disconnect();
		}
		return null;
	}
	
	/**
	 * Closes c when non-null and logs an IOException instead of throwing it, so cleanup cannot
	 * replace an earlier exception.
	 */
	private static void closeQuietly(java.io.Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (IOException e) {
			Log.e(TAG, e);
		}
	}

	/**
	 * Resets the shared counters so that the single httpGetPic call is not refused by counts left
	 * from httpGetFile.
	 */
	public static Bitmap loadPic(String urlPath) {
		countTry502 = 0;
		countTryOther = 0;
		Bitmap bitmap=httpGetPic(urlPath, 1);
		if(bitmap!=null){
			return bitmap;
		}
		return null;
	}
	/**
	 * Buffers the whole reply in memory and decodes it. It returns null on any exception or when
	 * BitmapFactory cannot decode the bytes. tryType is ignored, no proxy is used and the counters
	 * are only read, so counts left at 2 make it return null at once.
	 */
	public static Bitmap httpGetPic(String urlPath, int tryType){
		if (urlPath == null || urlPath.length() == 0 || countTry502 > 1 || countTryOther > 1) return null;
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(urlPath);
			urlConnection = (HttpURLConnection)url.openConnection();
			urlConnection.connect();
			// For statuses of 400 and above getInputStream throws, so those replies end in the
			// catch and return null.
			InputStream inputStream = urlConnection.getInputStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			int bytesread = 0;
			while ((bytesread = inputStream.read(buffer)) != -1) {
				baos.write(buffer, 0, bytesread);
			}
			byte[] data =  baos.toByteArray();
			baos.close();
			//close the input stream and output stream
			inputStream.close();
			Bitmap bitmap=BitmapFactory.decodeByteArray(data, 0, data.length);
			return bitmap;
		} catch (Exception ex) {
			Log.e(TAG,urlPath);
			Log.e(TAG, ex);
		} finally {
			if (urlConnection!=null) urlConnection.disconnect();
		}
		return null;
	}
}
