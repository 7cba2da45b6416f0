/*
 * Runs the pay flow end to end against local HTTP servers. Setup points the SDK at a SdkServerStub
 * and loads the pay settings from it. Each test then pays or opens a pay screen and checks what
 * reaches the PCallback, which appends the code and then the order id, so each outcome adds two
 * entries to results. Replies arrive on background threads, so tests alternate between advancing
 * the paused main looper and sleeping until a condition holds.
 */
package com.vellalia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.vellalia.sdk.activity.WapWebViewActivity;
import com.vellalia.sdk.activity.WxWebViewActivity;
import com.vellalia.sdk.bean.PayInfo;
import com.vellalia.sdk.interfaces.PCallback;
import com.vellalia.sdk.stubs.SdkServerStub;
import com.vellalia.sdk.utils.Contants;
import com.vellalia.sdk.utils.LEYOPay;
import com.vellalia.sdk.utils.LoadingDialogUtil;
import com.vellalia.sdk.utils.ResourceUtil;
import com.vellalia.sdk.wxpay.AESUtils;
import com.vellalia.sdk.wxpay.MyWChatPayUtils;
import com.vellalia.sdk.wxpay.WxConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
	/**
	 * 16 ASCII characters make a 16-byte AES key; the stub and the hand-built pay API below both
	 * encrypt with it.
	 */
	private static final String KEY = "0123456789abcdef";

	private SdkServerStub stub;
	private Activity game;
	private final List<Object> results = new ArrayList<>();
	private final PCallback callback = (code, orderId) -> {
		results.add(code);
		results.add(orderId);
	};

	/** The game's side: its meta-data, the servers' addresses, and the pay settings. */
	@Before
	public void loadPaySettings() throws Exception {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		// The stub answers the config request only for this package name, and returns the
		// merchant, key and salt given here.
		stub = new SdkServerStub(pkg, "wxapp1", "appkey1", "m1001", KEY, "salt1");
		// Setup reassigns both static URLs, so a test that points them elsewhere affects no later
		// test.
		Contants.SERVER_URL = stub.url();
		Contants.PAY_API_URL = stub.url() + "/order/add";
		Bundle metaData = new Bundle();
		metaData.putString("appid", "wxapp1");
		metaData.putString("appkey", "appkey1");
		metaData.putString("qd", "qd1");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(pkg).applicationInfo.metaData = metaData;
		game = Robolectric.buildActivity(Activity.class).setup().get();
		// Cleared first, so the wait below ends only when this fetch has stored the stub's key.
		WxConfig.mKey = null;
		WxConfig.getWxConfig(game);
		waitFor(() -> WxConfig.mKey != null);
		assertEquals("wxapp1", WxConfig.mAppid);
		assertEquals("m1001", WxConfig.mMerchant);
		assertEquals(KEY, WxConfig.mKey);
		assertEquals("salt1", WxConfig.mSalt);
	}

	@After
	public void stopStub() {
		stub.stop();
	}

	@Test
	public void wxPayCreatesOrderPaysAndHandsOnResult() throws Exception {
		pay("g1", "6.00");
		// toWXPay returns before the order reply arrives, so the test waits until the pay screen
		// has been started.
		waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals("g1", intent.getStringExtra("payOrderId"));
		assertEquals("6.00", stub.orders.get("g1"));

		// Marked paid before the screen opens, so the later order query answers code 0.
		stub.paid.add("g1");
		WxWebViewActivity activity = Robolectric.buildActivity(WxWebViewActivity.class, intent).setup().get();
		idleFor(3);
		activity.findViewById(ResourceUtil.getId(activity, "rl_close")).performClick();
		activity.findViewById(ResourceUtil.getId(activity, "rl_close")).performClick();
		awaitOrderResult(activity);
		// Code 0 with g1 shows that the paid answer reached the callback, after which the screen
		// finishes.
		assertEquals(List.of(0, "g1"), results);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void wapBackHandsOnOrderResult() throws Exception {
		WapWebViewActivity.doCallBackMethod(callback);
		Intent start = new Intent(game, WapWebViewActivity.class)
				.putExtra("payUrl", stub.url() + "/wap").putExtra("payOrderId", "w1");
		WapWebViewActivity activity = Robolectric.buildActivity(WapWebViewActivity.class, start).setup().get();
		// w1 is not in paid, so the stub answers unpaid and code 1 arrives.
		activity.onBackPressed();
		activity.onBackPressed();
		awaitOrderResult(activity);
		assertEquals(List.of(1, "w1"), results);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void failedOrderQueryReportsUnpaid() throws Exception {
		// Port 0 lets the system pick a free port; this server fails every get_order with status
		// 500.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/home/api/get_order", ex -> {
			ex.sendResponseHeaders(500, -1);
			ex.close();
		});
		server.start();
		Contants.SERVER_URL = "http://127.0.0.1:" + server.getAddress().getPort();
		WxWebViewActivity.doCallBackMethod(callback);
		// A PayInfo whose fields are all null is still present, so the screen stays open and
		// queries the order, unlike the null case below.
		WxWebViewActivity.setPayInfo(new PayInfo());
		WxWebViewActivity wx = Robolectric.buildActivity(WxWebViewActivity.class,
				new Intent().putExtra("payOrderId", "g6")).setup().get();
		wx.onBackPressed();
		awaitOrderResult(wx);
		WapWebViewActivity.doCallBackMethod(callback);
		WapWebViewActivity wap = Robolectric.buildActivity(WapWebViewActivity.class,
				new Intent().putExtra("payUrl", stub.url() + "/wap").putExtra("payOrderId", "w2")).setup().get();
		wap.onBackPressed();
		awaitOrderResult(wap);
		server.stop(0);
		// A 500 reply is reported as code 1 on both screens.
		assertEquals(List.of(1, "g6", 1, "w2"), results);
	}

	@Test
	public void wxScreenWithoutPayInfoCloses() {
		WxWebViewActivity.setPayInfo(null);
		assertTrue(Robolectric.buildActivity(WxWebViewActivity.class).setup().get().isFinishing());
	}

	@Test
	public void wxPayRejectedOrderReportsFailure() throws Exception {
		// The stub refuses an amount of 0 with resultCode 4001, and its resultMsg reaches the
		// toast.
		pay("g4", "0");
		waitFor(() -> !results.isEmpty());
		assertEquals("orderAmount must be a positive number", ShadowToast.getTextOfLatestToast());
		// A merchant other than the stub's m1001 makes the stub answer code 2001, which also ends
		// as code 1.
		WxConfig.mMerchant = "m9";
		pay("g5", "6.00");
		waitFor(() -> results.size() == 4);
		assertEquals(List.of(1, "g4", 1, "g5"), results);
	}

	@Test
	public void wxPayWithoutReplyToastsAndReportsFailure() throws Exception {
		// With the stub stopped the POST fails, which gives the timeout toast and code 1.
		stub.stop();
		pay("g2", "6.00");
		waitFor(() -> !results.isEmpty());
		assertEquals("网络请求超时,请稍后再试!", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of(1, "g2"), results);
	}

	@Test
	public void wxPayReplyWithWrongSignOpensNothing() throws Exception {
		HttpServer payApi = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		payApi.createContext("/order/add", ex -> {
			// The data decrypts to a success result, but the signData "0" cannot equal a
			// 32-character MD5, so no pay screen opens.
			String data = AESUtils.encrypt("{\"resultCode\":\"4000\",\"payInfo\":\"{}\"}", KEY);
			byte[] reply = ("{\"code\":\"1000\",\"data\":\"" + data + "\",\"signData\":\"0\"}")
					.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		payApi.start();
		Contants.PAY_API_URL = "http://127.0.0.1:" + payApi.getAddress().getPort() + "/order/add";
		// Set here so the test can wait for the SDK to close this dialog once the reply is
		// handled.
		LEYOPay.mLoadingDialog = LoadingDialogUtil.createTextLoadingDialog(game, "下单中");
		pay("g3", "6.00");
		waitFor(() -> !LEYOPay.mLoadingDialog.isShowing());
		payApi.stop(0);
		assertNull(shadowOf(game).getNextStartedActivity());
		assertEquals(List.of(1, "g3"), results);
	}

	private void pay(String orderId, String fee) throws Exception {
		new MyWChatPayUtils.WChatPayBuilder().setOrderid(orderId).setDesc("60 gems").setTotalfee(fee)
				.build().toWXPay(game, callback);
	}

	/** Confirm or Back: 3 s to get_order, then its reply to the callback. */
	private void awaitOrderResult(Activity activity) throws Exception {
		idleFor(3);
		waitFor(activity::isFinishing);
	}

	/**
	 * Advances the paused main looper's clock and runs the tasks that fall due.
	 */
	private static void idleFor(long seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
	}

	/** Replies arrive on other threads and post to the paused main looper, whose clock keeps pace. */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 500 rounds, each advancing the looper 20 ms and sleeping 20 ms, so about 10 s of
		// real time; the final assert fails the test if the condition never held.
		for (int i = 0; i < 500 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
		assertTrue(condition.call());
	}
}
