/*
 * Fetches the payment settings from the server and keeps them in four static fields, which
 * MyWChatPayUtils reads. getWxConfig takes the qd value from the app's manifest meta-data and
 * posts it to get_pay_config, along with the package name and version name. onSuccess then parses
 * the JSON reply into the fields. The request is asynchronous, so the fields keep their earlier
 * values until the reply arrives, and it must arrive before MyWChatPayUtils is loaded or built.
 */
package com.vellalia.sdk.wxpay;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.vellalia.sdk.utils.BasicInfo;
import com.vellalia.sdk.utils.Contants;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * These fields are written only by onSuccess below and read elsewhere without synchronization.
 */
public class WxConfig {
    public static String mAppid;      //微信AppID
    public static String mMerchant;   //商户号
    public static String mKey;        //商户号对应的密钥
    public static String mSalt;       //盐值

    public static void getWxConfig(Activity act) {
        try {
            AsyncHttpClient client = new AsyncHttpClient();
            AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(String resp) {
                    try {
                        JSONObject json = new JSONObject(resp);
                        // optString turns a missing key into an empty string rather than an error.
                        // A body that is not JSON throws, and then all four fields keep their
                        // earlier values.
                        mAppid = json.optString("appid");
                        mMerchant = json.optString("merchant");
                        mKey = json.optString("key");
                        mSalt = json.optString("salt");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // the response carries the key and salt, so it is not logged
                    Log.e("LEYOSDK", "getWxConfig onSuccess");
                }

                @Override
                public void onFailure(Throwable error) {
                    // On failure nothing is retried, and the fields keep their earlier values.
                    Log.e("LEYOSDK", "getWxConfig onFailure=" + error.getMessage());
                }
            };

            // Without a meta-data block in the manifest, metaData is null and the next line
            // throws; the outer catch only logs this, and no request is sent.
            ApplicationInfo appInfo = act.getPackageManager().getApplicationInfo(act.getPackageName(), PackageManager.GET_META_DATA);
            String appkey = appInfo.metaData.getString("appkey");
            String appid = appInfo.metaData.getString("appid");
            // Of the meta-data read here, only qd goes into the request.
            String qd = appInfo.metaData.getString("qd");

            // 10000 ms gives the request a 10-second timeout.
            client.setTimeout(10000);
            String url = Contants.SERVER_URL + "/Home/Api/get_pay_config";

            RequestParams params = new RequestParams();
            params.put("packName", act.getPackageName());
            params.put("ver", BasicInfo.getVersionName());
            params.put("qd", qd);
            Log.e("LEYOSDK", "getWxConfig params: " + params);
            // post returns at once and the reply arrives through the handler, so the fields cannot
            // be read as soon as this method returns.
            client.post(url, params, responseHandler);
        } catch (Exception e) {
            Log.e("LEYOSDK", "getWxConfig Exception: " + e.toString());
            e.printStackTrace();
        }
    }
}
