/*
 * Posts URL-encoded form data and fills a PHPResult supplied by the caller instead of returning
 * one. postURL and postXmlURL share the connection setup, the proxy lookup through the AppActivity
 * instance and the error mapping, where each failure sets code to -1 with an error text. Only
 * postURL then parses the body stored in json with JSONUtil, giving -2 when parsing fails and -3
 * when the reply carries an error. Each call starts with phpresult.reset(), so one PHPResult can
 * be reused.
 */
package com.lanveria.net.http;

import android.text.TextUtils;

import com.lanveria.common.Log;
import com.lanveria.engine.made.AppActivity;
import com.lanveria.util.APNUtil;
import com.lanveria.util.JSONUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

public class PHPRequest 
{
	private final static String TAG = PHPRequest.class.getSimpleName();

	/**
	 * Returns an HTTP proxy for the APN of the app-wide AppActivity, or null for a direct
	 * connection when there is none or its host is empty.
	 */
	private static Proxy getProxy() 
	{
		Proxy proxy = null;
		AppActivity context = AppActivity.getInstance();
		if (APNUtil.hasProxy(context)) 
		{
			String proxyStr = APNUtil.getApnProxy(context);
			int proxyPort = APNUtil.getApnPortInt(context);
			if (!TextUtils.isEmpty(proxyStr)) 
			{
				proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyStr, proxyPort));
			}
		}
		return proxy;
	}
	
	/**
	 * A null phpresult is only logged. timeout is in milliseconds, and zero or a negative value
	 * means 20 seconds.
	 */
	public void postURL(String urlPath, PHPResult phpresult, Map<String, String> params, int timeout) 
	{
		if(phpresult == null) 
		{
			Log.e(TAG, "null PHPResult");
			return;
		}
		phpresult.reset();
		HttpURLConnection urlConnection = null;
		try 
		{
			URL url = new URL(urlPath);
			Proxy proxy = getProxy();
			if (proxy != null) 
			{
				urlConnection = (HttpURLConnection) url.openConnection(proxy);
			} 
			else 
			{
				urlConnection = (HttpURLConnection) url.openConnection();
			}			
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			if(timeout > 0) {
				urlConnection.setConnectTimeout(timeout);
				urlConnection.setReadTimeout(timeout);
			} else {
				urlConnection.setConnectTimeout(20*1000);
				urlConnection.setReadTimeout(20*1000);
			}
			urlConnection.setUseCaches(false);
			urlConnection.setInstanceFollowRedirects(false);
			urlConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded");	
			// addRequestProperty keeps the form type set above and adds a second content-type
			// value, so the request carries both.
			urlConnection.addRequestProperty("content-type", "application/x-javascript->json");
			
			StringBuffer data = new StringBuffer();
			for(Iterator iter = params.entrySet().iterator(); iter.hasNext();) 
			{
				Map.Entry element = (Map.Entry) iter.next();
				data.append(URLEncoder.encode(String.valueOf(element.getKey()), "UTF-8") + "=" + URLEncoder.encode(String.valueOf(element.getValue()), "UTF-8") + "&");
			}
			// Keys and values are both URL-encoded, so {q=a b} sends q=a+b. Empty params make
			// deleteCharAt(-1) throw, and a null map throws earlier. Both end in the generic catch
			// with code -1 and error "IOException".
			data.deleteCharAt(data.length() - 1);
			
			OutputStream out = urlConnection.getOutputStream();
			out.write(data.toString().getBytes());
			out.flush();
			out.close();
			int responseCode = urlConnection.getResponseCode();
			String sTotalString = "";
			if (responseCode == HttpURLConnection.HTTP_OK) 
			{
				String sCurrentLine = "";				
				java.io.InputStream l_urlStream = urlConnection.getInputStream();
				java.io.BufferedReader l_reader = new java.io.BufferedReader(new java.io.InputStreamReader(l_urlStream));
				// The finally closes the reader even when a read fails midway.
				try
				{
					while ((sCurrentLine = l_reader.readLine()) != null) 
					{
						sTotalString += sCurrentLine + "\n";
					}
				}
				finally
				{
					l_reader.close();
				}
				phpresult.json = sTotalString;
				// Logs the whole response body at debug level.
				Log.d(TAG, "json=" + phpresult.json);
			}
			else
			{
				phpresult.code = -1;
				// The error text is only the status number, for example "404".
				phpresult.setError(""+responseCode);
			}
			urlConnection.disconnect();
		} 
		catch (MalformedURLException e) 
		{
			Log.e(TAG, e.getMessage());
			phpresult.code = -1;
			phpresult.setError("MalformedURLException");
		} 
		catch (ProtocolException e) 
		{
			Log.e(TAG, e.getMessage());
			phpresult.code = -1;
			phpresult.setError("ProtocolException");
		} 
		catch (SocketTimeoutException e) 
		{
			Log.e(TAG, e.getMessage());
			phpresult.code = -1;
			phpresult.setError("SocketTimeoutException");
		} 
		catch (IOException e) 
		{
			Log.e(TAG, e.getMessage());
			phpresult.code = -1;
			phpresult.setError("IOException");
		} 
		catch (Exception e) 
		{
			Log.e(TAG, e.getMessage());
			phpresult.code = -1;
			phpresult.setError("IOException");
		}
		finally
		{
			if (urlConnection != null)
			{
				urlConnection.disconnect();
			}
		}
		
		// The success branch never sets code, so parsing runs only while code still holds what
		// reset left and no failure has set -1. Then a null parse gives -2, and a non-blank string
		// from checkErrorType gives -3 with that string as the error.
		if(phpresult.code == 0)
		{
			phpresult.obj = JSONUtil.parse(phpresult.json);
			if(phpresult.obj == null)
			{
				phpresult.code = -2;
				phpresult.setError("parse json error");
			}
			else
			{
				String error = JSONUtil.checkErrorType(phpresult.obj);
				if(error != null && error.trim().length() > 0)
				{
					phpresult.code = -3;
					phpresult.setError(error);
				}
			}
		}
	}
	
	/**
	 * Same request and error handling as postURL with text/xml as the second content-type value.
	 * The reply stays raw text in json, since there is no parsing step and no -2 or -3 code.
	 */
	public void postXmlURL(String urlPath, PHPResult phpresult, Map<String, String> params, int timeout) 
	{
		if(phpresult == null) 
		{
			Log.e(TAG, "null PHPResult");
			return;
		}
		phpresult.reset();
		HttpURLConnection urlConnection = null;
		try 
		{
			URL url = new URL(urlPath);
			Proxy proxy = getProxy();
			if (proxy != null) 
			{
				urlConnection = (HttpURLConnection) url.openConnection(proxy);
			} 
			else 
			{
				urlConnection = (HttpURLConnection) url.openConnection();
			}			
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			if(timeout > 0) {
				urlConnection.setConnectTimeout(timeout);
				urlConnection.setReadTimeout(timeout);
			} else {
				urlConnection.setConnectTimeout(20*1000);
				urlConnection.setReadTimeout(20*1000);
			}
			urlConnection.setUseCaches(false);
			urlConnection.setInstanceFollowRedirects(false);
			urlConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded");	
			urlConnection.addRequestProperty("content-type", "text/xml; charset=UTF-8");
			
			StringBuffer data = new StringBuffer();
			for(Iterator iter = params.entrySet().iterator(); iter.hasNext();) 
			{
				Map.Entry element = (Map.Entry) iter.next();
				data.append(URLEncoder.encode(String.valueOf(element.getKey()), "UTF-8") + "=" + URLEncoder.encode(String.valueOf(element.getValue()), "UTF-8") + "&");
			}
			data.deleteCharAt(data.length() - 1);
			
			OutputStream out = urlConnection.getOutputStream();
			out.write(data.toString().getBytes());
			out.flush();
			out.close();
			int responseCode = urlConnection.getResponseCode();
			String sTotalString = "";
			if (responseCode == HttpURLConnection.HTTP_OK) 
			{
				String sCurrentLine = "";				
				java.io.InputStream l_urlStream = urlConnection.getInputStream();
				java.io.BufferedReader l_reader = new java.io.BufferedReader(new java.io.InputStreamReader(l_urlStream));
				try
				{
					while ((sCurrentLine = l_reader.readLine()) != null) 
					{
						sTotalString += sCurrentLine + "\n";
					}
				}
				finally
				{
					l_reader.close();
				}
				phpresult.json = sTotalString;
				Log.d(TAG, "json=" + phpresult.json);
			}
			else
			{
				phpresult.code = -1;
				phpresult.setError(""+responseCode);
			}
			urlConnection.disconnect();
		} 
		catch (MalformedURLException e) 
		{
			Log.e(TAG, e.getMessage());
			phpresult.code = -1;
			phpresult.setError("MalformedURLException");
		} 
		catch (ProtocolException e) 
		{
			Log.e(TAG, e.getMessage());
			phpresult.code = -1;
			phpresult.setError("ProtocolException");
		} 
		catch (SocketTimeoutException e) 
		{
			Log.e(TAG, e.getMessage());
			phpresult.code = -1;
			phpresult.setError("SocketTimeoutException");
		} 
		catch (IOException e) 
		{
			Log.e(TAG, e.getMessage());
			phpresult.code = -1;
			phpresult.setError("IOException");
		} 
		catch (Exception e) 
		{
			Log.e(TAG, e.getMessage());
			phpresult.code = -1;
			phpresult.setError("IOException");
		}
		finally
		{
			if (urlConnection != null)
			{
				urlConnection.disconnect();
			}
		}
	}
	
}
