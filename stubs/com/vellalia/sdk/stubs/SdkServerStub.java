/*
 * Stand-in for the maker's servers, which can't be had here: the SDK's server
 * (/Home/Api/get_pay_config, /home/api/get_order) and the pay API (/order/add),
 * served on 127.0.0.1 for one game package. It is a billing stand-in: every order
 * is unpaid (code "1") unless a test puts its id in {@link #paid}.
 */
package com.vellalia.sdk.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.vellalia.sdk.wxpay.AESUtils;
import com.vellalia.sdk.wxpay.MD5Utils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SdkServerStub {
	/** orderSn -> orderAmount of the orders made at /order/add */
	public final Map<String, String> orders = new ConcurrentHashMap<>();
	/** ids of the orders that count as paid */
	public final Set<String> paid = ConcurrentHashMap.newKeySet();

	private final String packName, appid, appkey, merchant, key, salt;
	private final HttpServer server;

	public SdkServerStub(String packName, String appid, String appkey, String merchant, String key, String salt)
			throws IOException {
		this.packName = packName;
		this.appid = appid;
		this.appkey = appkey;
		this.merchant = merchant;
		this.key = key;
		this.salt = salt;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/Home/Api/get_pay_config", ex -> reply(ex, () -> payConfig(form(ex))));
		server.createContext("/order/add", ex -> reply(ex, () -> addOrder(new JSONObject(body(ex)))));
		server.createContext("/home/api/get_order", ex -> reply(ex, () -> getOrder(form(ex))));
		server.start();
	}

	/** http://127.0.0.1:port, the base of all three paths */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private JSONObject payConfig(Map<String, String> form) throws Exception {
		if (!packName.equals(form.get("packName"))) {
			return null;
		}
		return new JSONObject().put("appid", appid).put("merchant", merchant).put("key", key).put("salt", salt);
	}

	private JSONObject addOrder(JSONObject request) throws Exception {
		String data = AESUtils.decrypt(request.optString("data"), key);
		if (data == null || !merchant.equals(request.optString("merchant"))
				|| !MD5Utils.MD5(data + salt).equals(request.optString("signData"))) {
			return new JSONObject().put("code", "2001");
		}
		JSONObject order = new JSONObject(data);
		String orderSn = order.optString("orderSn");
		String amount = order.optString("orderAmount");
		JSONObject resp = new JSONObject();
		if (!isPositive(amount)) {
			resp.put("resultCode", "4001").put("resultMsg", "orderAmount must be a positive number");
		} else {
			orders.put(orderSn, amount);
			String prepayId = "wx" + UUID.randomUUID().toString().replace("-", "");
			String nonceStr = UUID.randomUUID().toString().replace("-", "");
			String timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
			String paySign = MD5Utils.MD5(merchant + prepayId + "Sign=WXPay" + nonceStr + timeStamp + key);
			JSONObject payInfo = new JSONObject().put("partnerId", merchant).put("prepayId", prepayId)
					.put("packageName", "Sign=WXPay").put("nonceStr", nonceStr).put("timeStamp", timeStamp)
					.put("paySign", paySign);
			resp.put("resultCode", "4000").put("resultMsg", "success").put("payInfo", payInfo.toString());
		}
		String text = resp.toString();
		return new JSONObject().put("code", "1000").put("data", AESUtils.encrypt(text, key))
				.put("signData", MD5Utils.MD5(text + salt));
	}

	private JSONObject getOrder(Map<String, String> form) throws Exception {
		String orderId = form.get("orderId");
		String sign = MD5Utils.MD5(appkey + orderId + form.get("time"));
		JSONObject resp = new JSONObject().put("orderId", orderId);
		if (!appid.equals(form.get("appid")) || !sign.equals(form.get("sign"))) {
			return resp.put("code", "2").put("code_msg", "sign error");
		}
		return paid.contains(orderId) ? resp.put("code", "0").put("code_msg", "paid")
				: resp.put("code", "1").put("code_msg", "unpaid");
	}

	private static boolean isPositive(String amount) {
		try {
			return new BigDecimal(amount).signum() > 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private static String body(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1; ) {
			out.write(buf, 0, n);
		}
		return out.toString("UTF-8");
	}

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : body(ex).split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		return form;
	}

	private interface Handler {
		JSONObject handle() throws Exception;
	}

	private static void reply(HttpExchange ex, Handler handler) throws IOException {
		int status;
		String text;
		try {
			JSONObject json = handler.handle();
			status = json == null ? 404 : 200;
			text = json == null ? "{}" : json.toString();
		} catch (Exception e) {
			status = 400;
			text = "{}";
		}
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}
}
