/*
 * Runs a SockJS connection through JavaScript in a WebView created here, and relays its events to
 * Java. The constructor loads a bundled HTML page and registers an object named Android, which the
 * page calls with status and data strings. connectSockJs and disconnectSockJs drive page functions
 * through javascript: URLs. Incoming strings go to the listener, which is the Context passed in,
 * so that Context must implement SockJsClientListener.
 */
package com.melvevan.sockjsandroidclient;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SockJsClient {
	private WebView webView;
	private SockJsClientListener sockJsClientListener;

	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	public SockJsClient(Context context){
		webView = new WebView(context);
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setAllowFileAccessFromFileURLs(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.clearCache(true); 
		// This is registered before loadUrl because an added interface only reaches pages loaded
		// after registration.
		webView.addJavascriptInterface(new WebAppInterface(context), "Android");
		try{ 
			webView.loadUrl("file:///android_asset/www/template.html");
		}catch(Exception ex){ 
			ex.printStackTrace();
			webView.loadUrl("file:///android_asset/www/template.html");
		}
		// A Context that does not implement SockJsClientListener throws ClassCastException here,
		// after the page load has already started.
		sockJsClientListener = (SockJsClientListener) context;
	}

	/* Setting js interface */
	private class WebAppInterface {
		Context mContext;

		/** Instantiate the interface and set the context */
		WebAppInterface(Context c) {
			mContext = c;
		}

		/** Receives status and message strings from the web page and forwards them to the listener */
		@JavascriptInterface
		public void msg(String msg) {
			// The page sends exactly "open" or "close", or "error: " and a message; data frames
			// holding these words go on to onMessage.
			if(msg.equals("open")){
				sockJsClientListener.onOpen("open");
			}
			else if(msg.equals("close")){
				sockJsClientListener.onClose("SockJs Connection Closed!");
			}
			else if(msg.startsWith("error: ")){
				sockJsClientListener.onError(msg);
			}
			else{
				// Any other string is forwarded only if it parses as a JSON object or array; other
				// strings are dropped without notice.
				if(isJSONValid(msg)){
					sockJsClientListener.onMessage(msg);
				}
			}

		}
	}

	/**
	 * Tries JSONObject first, then JSONArray: "[1,2]" fails the first but passes the second and
	 * returns true, while "hello" fails both and returns false.
	 */
	public boolean isJSONValid(String test) {
		try  
		{  
			new JSONObject(test);  
		}  
		catch(JSONException ex)  {  
			try  
			{  
				new JSONArray(test);  
			}  
			catch(JSONException ex1)  
			{  
				return false;  
			}  
		}  
		return true;  
	}

	/* Escapes a value for use inside a single-quoted JavaScript string literal */
	private static String escapeJs(String value){
		if(value == null){
			return null;
		}
		// Backslashes are doubled before quotes are escaped, so the added escape backslashes are
		// not doubled again; for example, it's becomes it\'s.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	public void connectSockJs(String serverUrl, String accessKey){
		// Builds javascript:connectToSocket('url','key') so that both arguments reach the page as
		// string literals.
		StringBuilder buf=new StringBuilder("javascript:connectToSocket(");
		buf.append("'");
		buf.append(escapeJs(serverUrl));
		buf.append("'");
		buf.append(",");
		buf.append("'");
		buf.append(escapeJs(accessKey));
		buf.append("'");
		buf.append(")");
		Log.e("url: ", String.valueOf(serverUrl));
		try{
			webView.loadUrl(buf.toString());
		}catch(Exception ex){
			ex.printStackTrace();	
			webView.loadUrl(buf.toString());
		}
	}

	public void connectSockJs(String serverUrl){
		String accessKey = "null";
		StringBuilder buf=new StringBuilder("javascript:connectToSocket(");
		buf.append("'");
		buf.append(escapeJs(serverUrl));
		buf.append("'");
		buf.append(",");
		buf.append("'");
		// The key is appended without escaping, so the page receives the four-letter string null,
		// not a JavaScript null.
		buf.append(accessKey);
		buf.append("'");
		buf.append(")");
		Log.e("url: ", buf.toString());
		try{
			webView.loadUrl(buf.toString());
		}catch(Exception ex){
			ex.printStackTrace();	
			webView.loadUrl(buf.toString());
		}
	}

	public void disconnectSockJs(){
		// The listener's onClose fires only when msg later receives "close" from the page.
		webView.loadUrl("javascript:closeConnection()");
	}
}
