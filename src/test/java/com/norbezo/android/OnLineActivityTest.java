/*
 * Checks the online screen opened from the grid's menu. A probe of url_online chooses between that
 * page and url_404. The WebView's clients show progress, keep links inside the view and turn page
 * alerts into native dialogs. The bottom controls and the Back key walk the history, share and
 * close the screen. An HttpServer on loopback answers the probe: serve starts it with a fixed
 * status, the answer latch can hold its reply, and stopServer frees the port. open only reaches
 * the screen, while online also waits through loaded for a page.
 */
package com.norbezo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.norbezo.android.GridViewActivityTest.follow;
import static com.norbezo.android.GridViewActivityTest.grid;
import static com.norbezo.android.GridViewActivityTest.pick;
import static com.norbezo.android.GridViewActivityTest.select;
import static com.norbezo.android.ShareTest.PICTURE_SHARED;
import static com.norbezo.android.ShareTest.pickFirstPicture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OnLineActivityTest {
	/**
	 * Null when a test serves nothing or has stopped the server itself.
	 */
	private HttpServer server;
	/** The server answers once this is counted down. */
	private CountDownLatch answer = new CountDownLatch(0);

	@After
	public void stopServer() {
		// Stopping with no delay frees the port for the next test.
		if (server != null) {
			server.stop(0);
		}
	}

	/** Serves every path of url_online's host and port on loopback with the given status. */
	private void serve(final int status) throws Exception {
		// Only the port comes from url_online, and the server always binds 127.0.0.1. A url_online
		// without an explicit port gives -1, which InetSocketAddress rejects.
		URL online = new URL(RuntimeEnvironment.getApplication().getString(R.string.url_online));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", online.getPort()), 0);
		// The "/" context catches every path. A backlog of 0 leaves the queue length to the system
		// default.
		server.createContext("/", exchange -> {
			try {
				// The default zero latch returns at once. A latch of one holds the reply until
				// countDown or for five seconds, then answers anyway. An interrupt just ends the
				// wait.
				answer.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			// A length of -1 sends the status with no body.
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
	}

	/** Opens the online screen from the grid's menu. */
	private static OnLineActivity open() throws Exception {
		GridViewActivity grid = grid();
		select(grid, R.string.menu_online);
		return follow(grid, OnLineActivity.class);
	}

	/** Opens the online screen and waits until the probe's answer has loaded a page. */
	private static OnLineActivity online() throws Exception {
		return loaded(open());
	}

	private static OnLineActivity loaded(OnLineActivity activity) throws Exception {
		// Polls up to 500 times at 10 ms each, about five seconds. Each round idles the main
		// looper so the probe's posted result can load a page. At the limit it returns anyway and
		// the caller's assertion fails.
		for (int i = 0; i < 500 && shadowOf(web(activity)).getLastLoadedUrl() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return activity;
	}

	private static WebView web(Activity activity) {
		return (WebView) activity.findViewById(R.id.online_webView);
	}

	@Test
	public void loadsTheOnlinePageWhenItAnswers200() throws Exception {
		serve(200);
		OnLineActivity activity = online();
		assertEquals(activity.getString(R.string.url_online), shadowOf(web(activity)).getLastLoadedUrl());
	}

	@Test
	public void aSlowServerDoesNotHoldUpTheScreen() throws Exception {
		// A held reply with nothing loaded after open shows the probe does not block the screen
		// while it waits.
		answer = new CountDownLatch(1);
		serve(200);
		OnLineActivity activity = open();
		assertNull(shadowOf(web(activity)).getLastLoadedUrl());
		answer.countDown();
		assertEquals(activity.getString(R.string.url_online), shadowOf(web(loaded(activity))).getLastLoadedUrl());
	}

	@Test
	public void loadsThe404PageWhenTheProbeFails() throws Exception {
		// A 500 answer counts as a failed probe.
		serve(500);
		OnLineActivity activity = online();
		assertEquals(activity.getString(R.string.url_404), shadowOf(web(activity)).getLastLoadedUrl());
		// With the server stopped and the field cleared, the probe's connection is refused, and
		// stopServer skips the stop.
		server.stop(0);
		server = null;
		activity = online();
		assertEquals(activity.getString(R.string.url_404), shadowOf(web(activity)).getLastLoadedUrl());
	}

	@Test
	public void pageLoadsShowProgressKeepLinksInsideAndFallBackTo404() throws Exception {
		// No server is running, so this waits for url_404. The client callbacks are then driven by
		// hand.
		OnLineActivity activity = online();
		WebView web = web(activity);
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageStarted(web, "http://127.0.0.1/", null);
		assertTrue(activity.progressDialog.isShowing());
		List<String> lines = Arrays.asList(activity.getResources().getStringArray(R.array.weibo_entrence));
		// The progress message is one line of R.array.weibo_entrence, so only membership is
		// checked.
		assertTrue(lines.contains(shadowOf(activity.progressDialog).getMessage().toString()));
		client.onPageFinished(web, "http://127.0.0.1/");
		assertFalse(activity.progressDialog.isShowing());
		String link = "http://127.0.0.1/more.html";
		// true means the client loads the link into this same view itself.
		assertTrue(client.shouldOverrideUrlLoading(web, link));
		assertEquals(link, shadowOf(web).getLastLoadedUrl());
		client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", link);
		assertEquals(activity.getString(R.string.url_404), shadowOf(web).getLastLoadedUrl());
		SslErrorHandler handler = new SslErrorHandler();
		client.onReceivedSslError(web, handler, null);
		assertTrue(shadowOf(handler).wasCancelCalled());
	}

	@Test
	public void pageAlertAndConfirmBecomeNativeDialogs() throws Exception {
		WebView web = web(online());
		WebChromeClient chrome = shadowOf(web).getWebChromeClient();
		// A result lands in this list only when confirm reaches its receiver. Cancels are read
		// from the shadow instead.
		List<JsResult> confirmed = new ArrayList<JsResult>();
		JsResult alert = new JsResult(confirmed::add);
		// Returning true tells the WebView that the app shows the alert itself.
		assertTrue(chrome.onJsAlert(web, "http://127.0.0.1/", "Hello", alert));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Hello", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		JsResult confirm = new JsResult(confirmed::add);
		assertTrue(chrome.onJsConfirm(web, "http://127.0.0.1/", "Sure?", confirm));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling runs what the dialog clicks posted to the main looper before the results are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		JsResult alertBack = new JsResult(confirmed::add);
		chrome.onJsAlert(web, "http://127.0.0.1/", "Hello", alertBack);
		// Back on either dialog cancels its result.
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		JsResult confirmBack = new JsResult(confirmed::add);
		chrome.onJsConfirm(web, "http://127.0.0.1/", "Sure?", confirmBack);
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		// Only the alert's OK confirmed, so the other three results report cancelled.
		assertEquals(Arrays.asList(alert), confirmed);
		assertFalse(shadowOf(alert).wasCancelled());
		assertTrue(shadowOf(confirm).wasCancelled());
		assertTrue(shadowOf(alertBack).wasCancelled());
		assertTrue(shadowOf(confirmBack).wasCancelled());
	}

	@Test
	public void beforeNextAndBackKeyWalkThePageHistory() throws Exception {
		OnLineActivity activity = online();
		ShadowWebView web = shadowOf(web(activity));
		web.pushEntryToHistory("http://127.0.0.1/index.html");
		web.pushEntryToHistory("http://127.0.0.1/more.html");
		// With nothing ahead yet, Next does not go forward.
		activity.findViewById(R.id.online_rl_next).performClick();
		assertEquals(0, web.getGoForwardInvocations());
		activity.findViewById(R.id.online_rl_before).performClick();
		assertEquals(1, web.getGoBackInvocations());
		activity.findViewById(R.id.online_rl_next).performClick();
		assertEquals(1, web.getGoForwardInvocations());
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Back steps back while the WebView can go back and returns true. The next Back, with
		// nothing left, finishes the screen.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(2, web.getGoBackInvocations());
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void beforeWithNoHistoryClosesTheScreen() throws Exception {
		OnLineActivity activity = online();
		// With no history entries added, Before finishes the screen.
		activity.findViewById(R.id.online_rl_before).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void shareControlSharesTheOnlineTextAndAPicture() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		OnLineActivity activity = online();
		activity.findViewById(R.id.online_rl_share).performClick();
		// Mail goes through a chooser, and its EXTRA_INTENT carries the subject and text.
		pick(R.id.mail);
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(activity.getString(R.string.mail_title), mail.getCharSequenceExtra(Intent.EXTRA_SUBJECT).toString());
		assertEquals(activity.getString(R.string.share_anything), mail.getStringExtra(Intent.EXTRA_TEXT));
		activity.findViewById(R.id.online_rl_share).performClick();
		pick(R.id.sinaTxt);
		assertEquals(activity.getString(R.string.share_anything), ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.online_rl_share).performClick();
		pick(R.id.sinaImg);
		Intent picked = pickFirstPicture(activity);
		// The picker's result is handed back by hand. The toast is the empty-text picture form
		// matched by PICTURE_SHARED.
		shadowOf(activity).receiveResult(new Intent(activity, SharePicActivity.class), Activity.RESULT_OK, picked);
		assertTrue(ShadowToast.getTextOfLatestToast().matches(PICTURE_SHARED));
	}

	@Test
	public void menuHelpOpensAboutAndBackClosesTheScreen() throws Exception {
		OnLineActivity activity = online();
		select(activity, R.string.menu_help);
		follow(activity, AboutActivity.class);
		// The menu's back item finishes the online screen.
		select(activity, R.string.menu_back);
		assertTrue(activity.isFinishing());
	}
}
