package com.draribex.taptap;

import com.draribex.taptap.util.Mylog;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class HelloLua extends Cocos2dxActivity {
	private static final String TAG = "HelloLua";

	public static String WeChat_APP_ID = "YOUR_WECHAT_APP_ID";
	public static String lastTransaction_payId = null;
	public static String lastTransaction_out_trade_no = null;

	public static void callNativeLoginToWeChatCallback(String bindId, String nickname, String headimgurl, String sex) {
		JSONObject json = new JSONObject();
		try {
			json.put("bind_id", bindId);
			json.put("nick_name", nickname);
			json.put("head_img_url", headimgurl);
			json.put("sex", sex);
		} catch (JSONException e) {
			Mylog.e(TAG, "LoginToWeChatCallback " + e);
		}
		Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("LoginToWeChatCallback", json.toString());
	}

	public static void callNativeLoginToWeChatFailedCallback(int result) {
		Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("LoginToWeChatFailedCallback", Integer.toString(result));
	}

	public static void callNativeOnShareCallback(int result) {
		Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("OnShareCallback", Integer.toString(result));
	}

	public static void callNativeBuyTypeWXCallback(String resultNumber, String productId, int statusCode) {
		JSONObject json = new JSONObject();
		try {
			json.put("result_number", resultNumber);
			json.put("product_id", productId);
			json.put("status_code", statusCode);
		} catch (JSONException e) {
			Mylog.e(TAG, "BuyTypeWXCallback " + e);
		}
		Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("BuyTypeWXCallback", json.toString());
	}
}
