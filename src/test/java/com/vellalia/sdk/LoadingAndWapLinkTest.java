/*
 * Runs two screens under Robolectric. It checks that the loading dialogs are showing once created
 * and close through closeDialog. It also checks that the WAP pay page loads its payUrl extra,
 * sends pay-app links out as intents, and starts nothing for ordinary links.
 */
package com.vellalia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import com.vellalia.sdk.activity.WapWebViewActivity;
import com.vellalia.sdk.utils.LoadingDialogUtil;
import com.vellalia.sdk.utils.ResourceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LoadingAndWapLinkTest {

	@Test
	public void loadingDialogsShowAndClose() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Dialog text = LoadingDialogUtil.createTextLoadingDialog(activity, "支付中...");
		assertTrue(text.isShowing());
		// The tip view is found by resource name, so a layout without tipTextView gives id 0, a
		// null view and a failure on the next line.
		TextView tip = text.findViewById(ResourceUtil.getId(activity, "tipTextView"));
		assertEquals("支付中...", tip.getText().toString());
		LoadingDialogUtil.closeDialog(text);
		assertFalse(text.isShowing());

		Dialog plain = LoadingDialogUtil.createLoadingDialog(activity);
		assertTrue(plain.isShowing());
		LoadingDialogUtil.closeDialog(plain);
		assertFalse(plain.isShowing());
		// Closing null must not throw.
		LoadingDialogUtil.closeDialog(null);
	}

	@Test
	public void wapPageLoadsPayUrlAndOpensPayLinks() {
		// The page takes its URL and order id from these two extras.
		Intent start = new Intent().putExtra("payUrl", "https://pay.example/wap?o=w1").putExtra("payOrderId", "w1");
		WapWebViewActivity activity = Robolectric.buildActivity(WapWebViewActivity.class, start).setup().get();
		WebView webView = activity.findViewById(ResourceUtil.getId(activity, "webview"));
		ShadowWebView shadowWebView = shadowOf(webView);
		assertEquals("https://pay.example/wap?o=w1", shadowWebView.getLastLoadedUrl());
		ShadowActivity shadowActivity = shadowOf(activity);

		// A pay-app scheme link becomes an ACTION_VIEW intent that carries the link unchanged as
		// its data.
		shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, "weixin://wap/pay?prepayid=p1");
		Intent weixin = shadowActivity.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, weixin.getAction());
		assertEquals(Uri.parse("weixin://wap/pay?prepayid=p1"), weixin.getData());

		// An intent: link is parsed, so the started intent has the scheme and package named inside
		// the link plus the BROWSABLE category.
		shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView,
				"intent://platformapi/startApp?appId=20000067#Intent;scheme=alipays;package=com.eg.android.AlipayGphone;end");
		Intent app = shadowActivity.getNextStartedActivity();
		assertEquals("alipays", app.getData().getScheme());
		assertEquals("com.eg.android.AlipayGphone", app.getPackage());
		assertTrue(app.hasCategory(Intent.CATEGORY_BROWSABLE));

		// An ordinary https link starts no activity.
		shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, "https://pay.example/next");
		assertNull(shadowActivity.getNextStartedActivity());
	}
}
