/*
 * Tests SockJsClient under Robolectric. Before each test a listener activity is built, the client
 * is constructed with it, and the private webView field is read by reflection so its shadow can be
 * inspected. The tests check the page and settings applied at construction, the javascript: URLs
 * sent by connect and disconnect, how text given to the "Android" bridge's msg method reaches
 * listener callbacks, and the JSON check.
 */
package com.melvevan.sockjsandroidclient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SockJsClientTest {
	/**
	 * Records each callback as "<kind> <argument>" in call order, so a whole sequence can be
	 * compared with one list.
	 */
	public static class ListenerActivity extends Activity implements SockJsClientListener {
		final List<String> calls = new ArrayList<>();
		public void onOpen(String status) { calls.add("open " + status); }
		public void onMessage(String message) { calls.add("message " + message); }
		public void onError(String error) { calls.add("error " + error); }
		public void onClose(String close) { calls.add("close " + close); }
	}

	private ListenerActivity activity;
	private SockJsClient client;
	private WebView webView;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(ListenerActivity.class).get();
		client = new SockJsClient(activity);
		// Reading the field by name ties these tests to the client's private field being called
		// webView.
		Field field = SockJsClient.class.getDeclaredField("webView");
		field.setAccessible(true);
		webView = (WebView) field.get(client);
	}

	@Test
	public void createLoadsPageWithBridge() {
		assertEquals("file:///android_asset/www/template.html", shadowOf(webView).getLastLoadedUrl());
		assertNotNull(shadowOf(webView).getJavascriptInterface("Android"));
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertTrue(webView.getSettings().getAllowFileAccessFromFileURLs());
		assertTrue(shadowOf(webView).wasClearCacheCalled());
		// A context that does not implement SockJsClientListener, such as the application, is
		// expected to make the constructor throw ClassCastException.
		try {
			new SockJsClient(RuntimeEnvironment.getApplication());
			fail();
		} catch (ClassCastException expected) {
		}
	}

	@Test
	public void connectsDisconnects() {
		client.connectSockJs("http://h/s", "a'b\\c");
		// The second argument is single-quoted with quote and backslash escaped: a'b\c becomes
		// 'a\'b\\c'.
		assertEquals("javascript:connectToSocket('http://h/s','a\\'b\\\\c')", shadowOf(webView).getLastLoadedUrl());
		client.connectSockJs("http://h/s");
		// The one-argument overload sends the literal text null as the second argument.
		assertEquals("javascript:connectToSocket('http://h/s','null')", shadowOf(webView).getLastLoadedUrl());
		client.disconnectSockJs();
		assertEquals("javascript:closeConnection()", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void bridgeMessagesReachListener() throws Exception {
		Object bridge = shadowOf(webView).getJavascriptInterface("Android");
		Method msg = bridge.getClass().getDeclaredMethod("msg", String.class);
		msg.setAccessible(true);
		// Nine inputs yield eight calls because "hello" reaches no callback, while JSON texts that
		// contain open, close or error still arrive as messages.
		for (String text : new String[] { "open", "{\"a\":1}", "[1]", "close", "error: x", "hello",
				"[\"open\"]", "[\"close\"]", "{\"s\":\"error\"}" }) {
			msg.invoke(bridge, text);
		}
		assertEquals(Arrays.asList("open open", "message {\"a\":1}", "message [1]",
				"close SockJs Connection Closed!", "error error: x",
				"message [\"open\"]", "message [\"close\"]", "message {\"s\":\"error\"}"), activity.calls);
	}

	@Test
	public void isJSONValid() {
		assertTrue(client.isJSONValid("{\"a\":1}"));
		assertTrue(client.isJSONValid("[1,2]"));
		assertFalse(client.isJSONValid("hello"));
		assertFalse(client.isJSONValid(""));
	}
}
