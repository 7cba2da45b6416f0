/*
 * Creates a payment order on the pay server for the fields collected by WChatPayBuilder, then
 * opens WxWebViewActivity to carry out the payment. toWXPay stores the activity and callback and
 * runs createOrder on a new thread. That thread AES-encrypts the order JSON with the merchant key,
 * signs it with an MD5 of the JSON plus salt and posts it, then moves to the UI thread to close
 * the shared loading dialog and to decrypt and verify the reply. On success the parsed PayInfo is
 * handed to WxWebViewActivity. A failed request, a rejected code, a bad signature or a non-success
 * result code reports payResult(1, orderid). WxConfig must be loaded first, because its values are
 * copied in when this class loads and when an instance is created.
 */
package com.vellalia.sdk.wxpay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.vellalia.sdk.activity.WxWebViewActivity;
import com.vellalia.sdk.bean.PayInfo;
import com.vellalia.sdk.bean.RequestParam;
import com.vellalia.sdk.bean.ReturnParam;
import com.vellalia.sdk.bean.WxOrderParam;
import com.vellalia.sdk.bean.WxRespParam;
import com.vellalia.sdk.interfaces.PCallback;
import com.vellalia.sdk.utils.Contants;
import com.vellalia.sdk.utils.DateUtil;
import com.vellalia.sdk.utils.LEYOPay;
import com.vellalia.sdk.utils.LoadingDialogUtil;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.UUID;

public class MyWChatPayUtils{
	/**
	 * Copied from WxConfig.mAppid only once, when this class is initialized, so
	 * WxConfig.getWxConfig must have finished before then; later changes to WxConfig do not reach
	 * this field.
	 */
	public static String APP_ID = WxConfig.mAppid; //微信分配的公众平台ID
	private WChatPayBuilder wChatPayBuilder;

	private Activity mActivity;
	private Dialog mLoadingDialog;

	private String mOrder;
	private String mCode;
	private static String mCode_msg;
	private String payOrderId;
	private String serialNumber;

	private PCallback mPCallback;

	/**
	 * These three are read from WxConfig when the instance is constructed, so an instance built
	 * before the config response arrives keeps whatever values were there at that moment.
	 */
	private String merchant = WxConfig.mMerchant;
	private String key = WxConfig.mKey;
	private String saltValue = WxConfig.mSalt;
	private String payUrl = Contants.PAY_API_URL;

    //主要是基本参数，下单生成SIGN，拉起微信支付
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Message codes: 12 launches the payment from a PayInfo, 0 opens WxWebViewActivity for
			// this order, and 13 shows msg.obj as a toast and reports failure.
			switch (msg.what) {
				case 12: {
					PayInfo payInfo = (PayInfo) msg.obj;
	        		Log.e("LEYOSDK", "payInfo=" + payInfo);
	        		pay(payInfo);
					break;
				}

	        	case 0:{
	        		Intent intent = new Intent(mActivity, WxWebViewActivity.class);
	        		intent.putExtra("payOrderId", wChatPayBuilder.getOrderid());
	        		mActivity.startActivity(intent);
	        		break;
	        	}

				// createOrder calls handleMessage directly on the UI thread for this code, with
				// the server's result message in msg.obj.
				case 13: {
					Toast.makeText(mActivity, (String) msg.obj, Toast.LENGTH_SHORT).show();
					mPCallback.payResult(1, wChatPayBuilder.getOrderid());
					break;
				}

				default: {
					break;
				}
			}
		}
	};
	
	/**
	 * Collects the order fields. build() passes the builder itself, so setter calls made after
	 * build() still change the order that the built instance sends.
	 */
	public static class WChatPayBuilder { 
		private String desc;            //商品描述
		private String orderid;         //游戏内订单号
		private String totalfee;        //商品金额
		private String userdata;  		//游戏自定义字段
		private int payType;            //支付方式

        /**
         * Callers finish with build() and then call toWXPay on the result.
         */
        public MyWChatPayUtils build() {
            return new MyWChatPayUtils(this);
        }
        
		public int getPayType() {
			return payType;
		}

		public WChatPayBuilder setPayType(int payType) {
			this.payType = payType;
			return this;
		}

		public String getUserdata() {
			return userdata;
		}

		public WChatPayBuilder setUserdata(String userdata) {
			this.userdata = userdata;
			return this;
		}
		
		public String getDesc() {
			return desc;
		}

		public WChatPayBuilder setDesc(String desc) {
			this.desc = desc;
			return this;
		}

		public String getOrderid() {
			return orderid;
		}

		public WChatPayBuilder setOrderid(String orderid) {
			this.orderid = orderid;
			return this;
		}

		public String getTotalfee() {
			return totalfee;
		}

		public WChatPayBuilder setTotalfee(String totalfee) {
			this.totalfee = totalfee;
			return this;
		}

	}
	   
	public MyWChatPayUtils (WChatPayBuilder wChatPayBuilder){
		this.wChatPayBuilder = wChatPayBuilder;
	}
	
	private IWXAPI api;

	/**
	 * Fills a PayReq entirely from the server-issued PayInfo plus APP_ID, registers APP_ID with
	 * the API and sends the request, then opens WxWebViewActivity with the order id.
	 */
	private void pay(PayInfo payInfo) {
		Log.e("LEYOSDK", "拉起微信支付!!!");
		api = WXAPIFactory.createWXAPI(mActivity, APP_ID, true);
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
		
		Intent intent = new Intent(mActivity, WxWebViewActivity.class);
		intent.putExtra("payOrderId", wChatPayBuilder.getOrderid());
		mActivity.startActivity(intent);
	}

	@SuppressLint("NewApi")
	public void toWXPay(Activity activity, PCallback pCallback) throws PackageManager.NameNotFoundException {
		// These two are stored first, because the worker thread and the UI callbacks read them
		// later.
		mActivity = activity;
		mPCallback = pCallback;

		Log.e("LEYOSDK", "toWXPay orderid=" + wChatPayBuilder.getOrderid());
		// createOrder blocks on the HTTP post, so it runs on its own thread, and its results
		// return through runOnUiThread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				createOrder();
			}
		}).start();

		// This runs right after the thread starts, so the callback reaches WxWebViewActivity
		// before the order request has finished.
		WxWebViewActivity.doCallBackMethod(mPCallback);
	}

	
	//创建W支付订单
	private void createOrder() {
		Log.e("LEYOSDK", "APP_ID= " + APP_ID);
		Log.e("LEYOSDK", "PackageName= " + mActivity.getPackageName());

		RequestParam requestParam = new RequestParam();
		requestParam.setVersion("1.0");
		requestParam.setMerchant(merchant);
		// Each call gets a fresh random trace id; the version and merchant number stay fixed.
		requestParam.setTraceId(UUID.randomUUID().toString());

		//对json数据进行AES加密
		String data = createOrderParam();
    	String dataAes = AESUtils.encrypt(data, key);
    	requestParam.setData(dataAes);

    	//对json字符串加盐，并进行md5加密
    	String signData = data + saltValue;
    	// The signature is taken over the plaintext JSON, not the encrypted text, so the receiver
    	// must decrypt before it can check it.
    	signData = MD5Utils.MD5(signData);
		requestParam.setSignData(signData);

		String postParam = JsonUtil.serialize(requestParam);
		Log.e("LEYOSDK", "postParam= " + postParam);

		String sendPost = HttpURLConnectionUtil.sendPost(payUrl, postParam);
		Log.e("LEYOSDK", "返回的数据:" + sendPost); //json

		// A null returnParam is handled below as a network timeout.
		final ReturnParam returnParam = JsonUtil.deserialize(sendPost, ReturnParam.class);
		Log.e("LEYOSDK", "returnParam:" + returnParam);
		// Toasts, dialog dismissal and startActivity must happen on the main thread. The loading
		// dialog is closed in both branches before any result is reported.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (returnParam != null) {
					LoadingDialogUtil.closeDialog(LEYOPay.mLoadingDialog);
					// Only code "1000" goes on to decryption; any other code reports payResult(1).
					if(returnParam.getCode().equals("1000")){
			            String returnData = AESUtils.decrypt(returnParam.getData(), key);
			    		String returnSign = returnData + saltValue;
			    		String returnSignData = MD5Utils.MD5(returnSign);
			    		// The reply is checked the way the request was signed: decrypt data with
			    		// key, append the salt, take the MD5, and compare it with signData.
			    		if(returnSignData.equals(returnParam.getSignData())) {
			    			Log.e("LEYOSDK", "验签通过!!!");
			    			WxRespParam respParam = JsonUtil.deserialize(
			    					returnData, WxRespParam.class);
			    			Log.e("LEYOSDK", "respParam:" + respParam);
			    			// When respParam is null, nothing more happens: the dialog is already
			    			// closed and no callback is made.
			    			if(respParam != null){
			    				Message message = new Message();

			    				// On result code "4000", the nested payInfo string is parsed a
			    				// second time into PayInfo and stored with setPayInfo before the
			    				// activity is started.
			    				if(respParam.getResultCode().equals("4000")) {
			    					PayInfo payInfo = JsonUtil.deserialize(
					    					respParam.getPayInfo(),
					    					PayInfo.class);
			    					WxWebViewActivity.setPayInfo(payInfo);
			    					Intent intent = new Intent(mActivity, WxWebViewActivity.class);
			    	        		intent.putExtra("payOrderId", wChatPayBuilder.getOrderid());
			    	        		mActivity.startActivity(intent);
			    				} else {
			    					message.what = 13;
									message.obj = respParam.getResultMsg();
									// Any other result code goes through case 13: a toast of the
									// result message and then payResult(1).
									mHandler.handleMessage(message);
			    				}
			    			}
			    		}else{
			    			Log.e("LEYOSDK", "验签不通过!!!");
			    			mPCallback.payResult(1, wChatPayBuilder.getOrderid());
			    		}        	
				}else{
					mPCallback.payResult(1, wChatPayBuilder.getOrderid());
				}
				}else{
					LoadingDialogUtil.closeDialog(LEYOPay.mLoadingDialog);
					Toast.makeText(mActivity, "网络请求超时,请稍后再试!", Toast.LENGTH_SHORT).show();
					mPCallback.payResult(1, wChatPayBuilder.getOrderid());
				}
				
			}
		});
	}
	
	private String createOrderParam(){
		WxOrderParam orderParam = new WxOrderParam();
		orderParam.setDevice("WEB");
		// orderid serves as both the order number and the attach field, and desc fills both the
		// product name and the description.
		orderParam.setOrderSn(wChatPayBuilder.getOrderid());
		orderParam.setPrdName(wChatPayBuilder.getDesc());
		orderParam.setPrdDesc(wChatPayBuilder.getDesc());
		orderParam.setOrderTime(DateUtil.getCurrTimes());
		orderParam.setOrderAmount(wChatPayBuilder.getTotalfee());
		// The order expires after 300, in whatever unit the server applies.
		orderParam.setExpireTime(300);
		orderParam.setCallbackUrl("https://www.baidu.com");
		orderParam.setRetUrl(Contants.SERVER_URL + "/index.php/Home/Api/notify_wechat_v4");
		orderParam.setUserId(Contants.getUserId());
		// APP_ID is sent as both the app id and the sub app id.
		orderParam.setAppId(APP_ID);
		orderParam.setSubAppId(APP_ID);
		orderParam.setAttach(wChatPayBuilder.getOrderid());
		String orderJson = JsonUtil.serialize(orderParam);
		Log.e("LEYOSDK", "---orderJson---" + orderJson);
		return orderJson;
	}

}
