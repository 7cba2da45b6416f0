/*
 * Starts a WeChat app payment from a statically supplied PayInfo, then lets the user confirm and
 * asks the server for the order status. setPayInfo must be called before the activity starts,
 * because onCreate finishes at once when no PayInfo is set. doCallBackMethod must also be called
 * first, because the status is delivered through that callback. Back or the close area opens a
 * loading dialog and posts message 0 three seconds later, which runs getOrderResult. The HTTP
 * onFinish posts message 1, which reports mCode and mOrder and finishes the activity.
 */
package com.vellalia.sdk.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellalia.sdk.bean.PayInfo;
import com.vellalia.sdk.interfaces.PCallback;
import com.vellalia.sdk.utils.Contants;
import com.vellalia.sdk.utils.DateUtil;
import com.vellalia.sdk.utils.LoadingDialogUtil;
import com.vellalia.sdk.utils.Md5Util;
import com.vellalia.sdk.utils.ResourceUtil;
import com.vellalia.sdk.wxpay.MyWChatPayUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WxWebViewActivity extends Activity{
	
	private WebView mWebView; 
	private Dialog mLoadingDialog;
	/**
	 * mCode starts as "" and becomes numeric before any message 1, because getOrderResult sets it
	 * to "1" before sending its request.
	 */
	private String mCode = "",mOrder;
	private static String mCode_msg;
	private String mOrderId;
	private static PCallback mCallBack;
	/**
	 * The PayInfo is static and never cleared, so a later start reuses the last one unless
	 * setPayInfo replaces it.
	 */
	private static PayInfo mPayInfo;
	private String mPayinfo;
	private IWXAPI api;
	private String APP_ID = MyWChatPayUtils.APP_ID;
	
	private Handler mHandler = new Handler() {
		@Override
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
			case 1:
				LoadingDialogUtil.closeDialog(mLoadingDialog);
				if (mCode.equals("0")) {
				} else if (mCode.equals("1")) {
				}
					// The call runs whatever branch matched. For example, code "1" gives
					// payResult(1, orderId), and a non-numeric code throws NumberFormatException.
					mCallBack.payResult(Integer.parseInt(mCode), mOrder);
					finish();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(this, "activity_wx_webview"));
		mOrderId = getIntent().getStringExtra("payOrderId");
		// Without a PayInfo there is nothing to pay, so the activity closes before any view or
		// handler work is scheduled.
		if (mPayInfo == null) {
			finish();
			return;
		}
		initView();
		pay(mPayInfo);
	}
	
	public static void doCallBackMethod(PCallback pCallback) {
		mCallBack = pCallback;
	}
	
	public static void setPayInfo(PayInfo payInfo) {
		mPayInfo = payInfo;
		Log.e("leyosdk", "mPayInfo: "+mPayInfo);
	}
	
	/**
	 * appId comes from APP_ID, while the other PayReq fields are copied from the PayInfo.
	 * registerApp runs before sendReq, and the boolean result of sendReq is ignored. This class
	 * learns the outcome only through getOrderResult.
	 */
	private void pay(PayInfo payInfo) {
		Log.e("LEYOSDK", "拉起微信支付!!!");
		api = WXAPIFactory.createWXAPI(WxWebViewActivity.this, APP_ID, true);
		PayReq request = new PayReq();
		request.appId = APP_ID;
		request.partnerId = payInfo.getPartnerId();
		request.prepayId = payInfo.getPrepayId();
		request.packageValue = payInfo.getPackageName();
		request.nonceStr = payInfo.getNonceStr();
		request.timeStamp = payInfo.getTimeStamp();
		request.sign = payInfo.getPaySign();
		api.registerApp(APP_ID);
		api.sendReq(request);
	}
	
	/**
	 * This signs and posts exactly as in WapWebViewActivity: md5(appkey + orderId + time) goes
	 * with orderId, time and appid, with a 10 s timeout.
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
						// getString throws on a missing key before code is read, so a partial
						// reply leaves the preset "1" in place.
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
		// The result panel is wired one second after creation, and it becomes visible two seconds
		// after that.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				showResultView();
			}
		}, 1000);
	}
	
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
				// The dialog is never cleared, so repeated presses cannot start a second query.
				if (mLoadingDialog != null) {
					return;
				}
				mLoadingDialog = LoadingDialogUtil
						.createLoadingDialog(WxWebViewActivity.this);
				mHandler.sendEmptyMessageDelayed(0, 3000);
			}
		});
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onBackPressed() {
		// Back is swallowed here and used to start the status check instead of closing the
		// activity.
		if (mLoadingDialog != null) {
			return;
		}
		mLoadingDialog = LoadingDialogUtil
				.createLoadingDialog(WxWebViewActivity.this);
		mHandler.sendEmptyMessageDelayed(0, 3000);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mWebView != null) {
			mWebView.stopLoading();
			mWebView.removeAllViews();
			mWebView.destroy();
			mWebView = null;
		}
	}

}
