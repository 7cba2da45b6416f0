/*
 * Shows a payment page in a WebView, hands app-launch links found there to other apps, and on back
 * or close asks the server for the order's status. The page comes from the "payUrl" intent extra,
 * and the order id comes from "payOrderId". Pressing back or the close area opens a loading dialog
 * and posts message 0 to mHandler three seconds later, which runs getOrderResult. The HTTP
 * callback's onFinish posts message 1, which closes the dialog, reports mCode and mOrder to the
 * static PCallback and finishes the activity. doCallBackMethod must therefore have been called
 * before message 1 is handled.
 */
package com.vellalia.sdk.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellalia.sdk.interfaces.PCallback;
import com.vellalia.sdk.utils.Contants;
import com.vellalia.sdk.utils.DateUtil;
import com.vellalia.sdk.utils.LoadingDialogUtil;
import com.vellalia.sdk.utils.Md5Util;
import com.vellalia.sdk.utils.ResourceUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class WapWebViewActivity extends Activity{
	
	private WebView mWebView;
	private String mPayUrl;
	private WebSettings webSettings;
	private Dialog mLoadingDialog;
	/**
	 * These hold the status sent to the callback. getOrderResult first sets them to "1" and the
	 * queried order id, and a fully parsed server reply overwrites them.
	 */
	private String mCode, mOrder;
	private static String mCode_msg;
	private String mOrderId;
	private static PCallback mCallBack;
	/**
	 * This handler is created with the activity on the main thread, so both steps of the status
	 * check (message 0 then message 1) run on the UI thread.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				try {
					getOrderResult(mOrderId);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				break;
			// Message 1 comes only from onFinish, after either success or failure, so it runs once
			// per request.
			case 1:
				LoadingDialogUtil.closeDialog(mLoadingDialog);
				if(mCode.equals("0")){
				}else if(mCode.equals("1")){
				}else{
				}
				Log.e("leyosdk", "mCode= "+mCode);
				Log.e("leyosdk", "mOrder= "+mOrder);
				// mCode must be numeric: a reply code "0" gives payResult(0, orderId), and a
				// non-numeric code throws NumberFormatException here.
				mCallBack.payResult(Integer.parseInt(mCode), mOrder);
				finish();
				break;
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(this, "activity_wap_webview"));
		mPayUrl = getIntent().getStringExtra("payUrl");
		mOrderId = getIntent().getStringExtra("payOrderId");
		Log.e("leyosdk", "mPayUrl:" + mPayUrl);
		initView();
		initEvent();
	}
	
	/**
	 * The callback is static, so it can be set before any instance exists and stays set for later
	 * instances.
	 */
	public static void doCallBackMethod(PCallback pCallback) {
		mCallBack = pCallback;
	}
	
	/**
	 * This opens payUrl outside the WebView by firing an ACTION_VIEW intent for whatever app
	 * handles that URI.
	 */
	private void initData(){
		Intent intent = new Intent();        
        intent.setAction(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse(mPayUrl);   
        intent.setData(content_url);  
        startActivity(intent);
	}

	@SuppressLint("NewApi")
	private void initEvent() {
        webSettings = mWebView.getSettings();
		webSettings.setLoadWithOverviewMode(true);//缩放至屏幕的大小
        
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);//支持js自动开窗
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);//是否显示放大缩小按钮
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);//支持内容重新布局：SINGLE_COLUMN:单列  NORMAL:正常  NARROW_COLUMNS:窄列
        //加载URL 
		mWebView.loadUrl(mPayUrl);
        mWebView.setWebViewClient(new WebViewClient(){
        	
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
        		Log.e("leyosdk", "=====url===="+url);
        		// Returning true stops the WebView from loading a URL that startPay already sent
        		// to another app. Otherwise the default result lets the WebView load it.
        		return startPay(url) || super.shouldOverrideUrlLoading(view, url);
        	}
        	
        	@Override
        	public void onPageFinished(WebView view, String url) {
        		super.onPageFinished(view, url);
        	}
        	
        	@Override
        	public void onReceivedError(WebView view, int errorCode,
        			String description, String failingUrl) {
        		super.onReceivedError(view, errorCode, description, failingUrl);
        	}
        });
	}

	@SuppressLint("NewApi")
	private boolean startPay(String reUrl) {
		try {
			if (reUrl.startsWith("weixin://")) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(reUrl));
				startActivity(intent);
				return true;
			} else if (parseScheme(reUrl)) {
				Intent intent = Intent.parseUri(reUrl,
						Intent.URI_INTENT_SCHEME);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				// Clearing the component and selector and adding BROWSABLE means only activities
				// that accept browsable links can be started, not a component named inside the
				// URL.
				intent.setComponent(null);
				intent.setSelector(null);
				startActivity(intent);
				return true;
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	@SuppressLint("NewApi")
	public boolean parseScheme(String url) {
		// 判断 URL 是否为 platformapi/startApp 类型的拉起链接
		return url.contains("platformapi/startApp")
				|| url.contains("platformapi/startapp")
				|| (Build.VERSION.SDK_INT > Build.VERSION_CODES.M
						&& url.contains("platformapi") && (url
						.contains("startApp") || url.contains("startpp")));
	}
	
	/**
	 * This reads appid and appkey from the manifest meta-data. It signs with md5(appkey + orderId
	 * + time) and posts orderId, time, appid and sign with a 10 s timeout. For example, appkey
	 * "k", order "42" and time "t" give md5("k42t"). The appkey itself is never sent.
	 */
	private void getOrderResult(final String orderID) throws PackageManager.NameNotFoundException {
		String urlOrder = Contants.SERVER_URL + "/home/api/get_order";
		String time = DateUtil.getCurrTimes();
		ApplicationInfo appInfo = this.getPackageManager()
				.getApplicationInfo(getPackageName(),
						PackageManager.GET_META_DATA);
		// APP ID 和 Key
		String appid = appInfo.metaData.getString("appid");
		String appkey = appInfo.metaData.getString("appkey");
		String signOrder = appkey + orderID + time;
		// 查询失败时按未支付返回
		mCode = "1";
		mOrder = orderID;
		try {
			AsyncHttpClient client = new AsyncHttpClient();
			AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(String resp) {
					Log.e("LEYOSDK", "result onSuccess=" + resp);
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(resp);
						Log.e("LEYOSDK", "result jsonObject=" + jsonObject);
						mCode_msg = jsonObject.getString("code_msg");
						mOrder = jsonObject.getString("orderId");
						mCode = jsonObject.getString("code");
						Log.e("LEYOSDK", "result mCode_msg=" + mCode_msg);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(Throwable error) {
					Log.e("LEYOSDK", "ondeliver onFailure=" + error.getMessage());
				}

				@Override
				public void onFinish() {
					mHandler.sendEmptyMessage(1);
				}

			};
			client.setTimeout(10000);
			RequestParams params = new RequestParams();

			params.put("orderId", orderID);
			params.put("time", time);
			params.put("appid", appid);
			params.put("sign", Md5Util.md5(signOrder));
			Log.e("LEYOSDK", "params=" + params.toString());
			client.post(urlOrder, params, responseHandler);
		} catch (Exception e) {
			Log.e("LEYOSDK", "ondeliver Exception");
			e.printStackTrace();
		}
	} 

	private void initView() {
		mWebView = findViewById(ResourceUtil.getId(this, "webview"));
		
		// The result panel is wired one second after creation.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				showResultView();
			}
		}, 1000);
	}
	
	/**
	 * The panel becomes visible two seconds after this runs, which is about three seconds after
	 * onCreate.
	 */
	public void showResultView(){
		final LinearLayout llResultShow = findViewById(ResourceUtil.getId(this, "ll_result_show"));
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				llResultShow.setVisibility(View.VISIBLE);
			}
		}, 2000); 
		RelativeLayout rlClose = findViewById(ResourceUtil.getId(this, "rl_close"));
		TextView tv_sure = findViewById(ResourceUtil.getId(this, "tv_sure"));
		tv_sure.setText("确定");
		
		rlClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// mLoadingDialog is never reset to null, so only the first press starts a status
				// check.
				if (mLoadingDialog != null) {
					return;
				}
				mLoadingDialog = LoadingDialogUtil
						.createLoadingDialog(WapWebViewActivity.this);
				mHandler.sendEmptyMessageDelayed(0, 3000);
			}
		});
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onBackPressed() {
		// super is not called, so back never closes the page directly; it starts the same single
		// status check as the close area.
		if (mLoadingDialog != null) {
			return;
		}
		mLoadingDialog = LoadingDialogUtil
				.createLoadingDialog(WapWebViewActivity.this);
		mHandler.sendEmptyMessageDelayed(0, 3000);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (mWebView != null) {
			mWebView.resumeTimers();
			mWebView.onResume();
		}

		// JavaScript is switched back on here because onStop turns it off.
		if (webSettings != null) {
			webSettings.setJavaScriptEnabled(true);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mWebView != null) {
			// pauseTimers pauses JavaScript timers for every WebView in the process, not just this
			// one, and onResume undoes it.
			mWebView.pauseTimers();
			mWebView.onPause();
		}

	}

	@Override
	public void onStop() {
		super.onStop();
		if (webSettings != null) {
			webSettings.setJavaScriptEnabled(false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mWebView != null) {
			mWebView.stopLoading();
			// Child views are removed before destroy so the WebView holds none of them when it is
			// torn down.
			mWebView.removeAllViews();
			mWebView.destroy();
			mWebView = null;
		}
	}
}
