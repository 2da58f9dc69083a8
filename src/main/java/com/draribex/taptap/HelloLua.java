/*
 * Registers the app with the WeChat open SDK when the activity is created, starts WeChat Pay
 * requests, and forwards login, share and pay results to global Lua functions of the game through
 * Cocos2dxLuaJavaBridge. All members are static, so onCreate must have run before buyTypeWX can
 * send anything. buyTypeWX keeps the purchase's payId and out_trade_no in public static fields so
 * that a later pay result can be matched to it.
 */
package com.draribex.taptap;

import android.os.Bundle;

import com.draribex.taptap.util.Mylog;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class HelloLua extends Cocos2dxActivity {
	private static final String TAG = "HelloLua";

	public static String WeChat_APP_ID = "YOUR_WECHAT_APP_ID";
	public static String lastTransaction_payId = null;
	public static String lastTransaction_out_trade_no = null;
	/**
	 * Assigned only in onCreate, so buyTypeWX needs an activity to have been created first.
	 */
	private static IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, WeChat_APP_ID, false);
		api.registerApp(WeChat_APP_ID);
	}

	/**
	 * Builds a PayReq from the server-signed order fields; packageValue is fixed at Sign=WXPay,
	 * the value the WeChat open SDK uses for app payments.
	 */
	public static void buyTypeWX(String payId, String out_trade_no, String partnerId, String prepayId, String nonceStr, String timeStamp, String sign) {
		// Recorded before sending; a second call overwrites them, so only the latest purchase is
		// remembered.
		lastTransaction_payId = payId;
		lastTransaction_out_trade_no = out_trade_no;
		PayReq req = new PayReq();
		req.appId = WeChat_APP_ID;
		req.partnerId = partnerId;
		req.prepayId = prepayId;
		req.packageValue = "Sign=WXPay";
		req.nonceStr = nonceStr;
		req.timeStamp = timeStamp;
		req.sign = sign;
		api.sendReq(req);
	}

	public static void callNativeLoginToWeChatCallback(String bindId, String nickname, String headimgurl, String sex) {
		callLuaWithJson("LoginToWeChatCallback", "bind_id", bindId, "nick_name", nickname, "head_img_url", headimgurl, "sex", sex);
	}

	public static void callNativeLoginToWeChatFailedCallback(int result) {
		Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("LoginToWeChatFailedCallback", Integer.toString(result));
	}

	public static void callNativeOnShareCallback(int result) {
		Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("OnShareCallback", Integer.toString(result));
	}

	public static void callNativeBuyTypeWXCallback(String resultNumber, String productId, int statusCode) {
		// statusCode is an int, so it becomes a JSON number: the pay test expects "status_code":8,
		// not "8".
		callLuaWithJson("BuyTypeWXCallback", "result_number", resultNumber, "product_id", productId, "status_code", statusCode);
	}

	/**
	 * keys_values must alternate key and value: ("a", x, "b", y) gives {"a":x,"b":y}.
	 */
	private static void callLuaWithJson(String function, Object... keys_values) {
		JSONObject json = new JSONObject();
		try {
			for (int i = 0; i < keys_values.length; i += 2) {
				json.put((String) keys_values[i], keys_values[i + 1]);
			}
		} catch (JSONException e) {
			// A JSONException is only logged, and Lua is still called with whatever pairs were put
			// before it.
			Mylog.e(TAG, function + " " + e);
		}
		Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(function, json.toString());
	}
}
