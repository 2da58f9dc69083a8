/*
 * Receives WeChat login and share results through the open SDK and turns them into native
 * callbacks on HelloLua. onCreate creates the SDK handle and passes the launching intent to
 * handleIntent, which routes it to onReq or onResp. For a successful login, onResp starts a worker
 * thread that exchanges the authorization code for an openid and access token, then fetches the
 * user profile. The thread posts those fields to the static handler_, which reports to HelloLua
 * and finishes the activity. Every other response is reported at once and the activity finishes,
 * while the progress view animates for as long as the activity stays in the foreground.
 */
package com.draribex.taptap.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.draribex.taptap.HelloLua;
import com.draribex.taptap.R;
import com.draribex.taptap.util.Mylog;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	private static final String TAG = "WXEntryActivity";

	private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
	/**
	 * Static so that isSupportTimeline can use it without an instance; it is assigned only in
	 * onCreate, so that method needs an instance to have been created first, and each new instance
	 * replaces the handle.
	 */
	private static IWXAPI api;
	public static String WeChat_AppSecret = "YOUR_WECHAT_APP_SECRET";
	public static String WeChat_ApiUrl = "https://api.weixin.qq.com";
	
	private CircleProgress progress_view_;
	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever no instance has been
	 * created or the last one was destroyed.
	 */
	static WXEntryActivity this_activity_ = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Mylog.d(TAG, "WXEntryActivity onCreate方法");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wechat_loading);
		
		api = WXAPIFactory.createWXAPI(this, HelloLua.WeChat_APP_ID, false);
		// handleIntent reads the request or response carried by the launching intent and routes it
		// to onReq or onResp of this activity.
		api.handleIntent(getIntent(), this);
		
		progress_view_ = findViewById(R.id.wechat_loading);
		this_activity_ = this;
	}

	public static boolean isSupportTimeline() {
		// Compares the API level reported by the installed client with the fixed threshold; a
		// level equal to or above it returns true.
		return api.getWXAppSupportAPI() >= TIMELINE_SUPPORTED_VERSION;
	}

	@Override
	public void onReq(BaseReq req) {
		Mylog.e(TAG, " WXEntryActivity onReq ");
		switch (req.getType()) {
		case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
			goToGetMsg();
			break;
		case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
			goToShowMsg((ShowMessageFromWX.Req) req);
			break;
		default:
			break;
		}
		// Every request closes the activity, including request types that have no case of their
		// own.
		finish();
	}

	@Override
	public void onResp(final BaseResp resp) {
		Mylog.e(TAG, "onResp");
		Mylog.e(TAG, "resp.errCode : " + resp.errCode);
		Mylog.e(TAG, "resp.errStr : " + resp.errStr);
		Mylog.e(TAG, "resp.transaction : " + resp.transaction);
		Mylog.e(TAG, "resp.getType() : " + resp.getType());
		
		// Maps the SDK error code to the small code passed to HelloLua: 0 for success, 1 for user
		// cancel, 2 for auth denied, and 3 for every other code, including the ones listed
		// explicitly.
		int result = 3;
		switch(resp.errCode)
		{
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			result = 2;
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = 1;
			break;
		case BaseResp.ErrCode.ERR_OK:
			result = 0;
			break;
		case BaseResp.ErrCode.ERR_BAN:
		case BaseResp.ErrCode.ERR_COMM:
		case BaseResp.ErrCode.ERR_SENT_FAILED:
		case BaseResp.ErrCode.ERR_UNSUPPORT:
		default:
			result = 3;
			break;
		}
		Mylog.e(TAG, "result : " + result);
		
		// Only login responses take the network path; any other type, such as a share, is reported
		// through the share callback with the mapped result.
		if(resp.getType() == ConstantsAPI.COMMAND_SENDAUTH)
		{
			if(resp.errCode == BaseResp.ErrCode.ERR_OK) {
				// Network requests must run off the main thread; the result is posted back via handler_
				Runnable back_run = new Runnable() {
					
					@Override
					public void run() {
						// Fields start empty so that a failed lookup still posts a message; the
						// handler treats an empty bindId as a failure.
						String bindId = "";
						String nickname="";
						String headimgurl = "";
						String sex = "";
						// The cast holds because the enclosing branch only runs when getType is
						// COMMAND_SENDAUTH.
						SendAuth.Resp sendResp = (SendAuth.Resp)resp;
						String code = sendResp.code;
						String[] openid = getOpenId(code);
						if (openid != null) {
							// Stable bind id derived from the openid
							UUID binduuid = UUID.nameUUIDFromBytes(openid[0].getBytes());
							bindId = binduuid.toString();
							// getUserInfo returns openid, nickname, headimgurl and sex at indices
							// 0 to 3; if it returns null, the login still succeeds with an empty
							// nickname, avatar and sex.
							String[] userInfo = getUserInfo(openid[0], openid[1]);
							if (userInfo != null) {
								nickname = userInfo[1];
								headimgurl = userInfo[2];
								sex = userInfo[3];
							}
						}
						Bundle my_bundle = new Bundle();
						my_bundle.putString("bind_id", bindId);
						my_bundle.putString("nick_name", nickname);
						my_bundle.putString("head_img_url", headimgurl);
						my_bundle.putString("sex", sex);
						Message msg=new Message();
						msg.what=R.string.WECHAT_BACK;
						// The activity travels in msg.obj so that the static handler can finish
						// the instance that started this thread.
						msg.obj=WXEntryActivity.this;
						msg.setData(my_bundle);
						handler_.sendMessage(msg);
					}
				};
				Thread loginThread = new Thread(back_run);
				loginThread.start();
			}else {
				Mylog.d(TAG, "LoginToWeChatFailedCallback 微信登录失败回调");
				HelloLua.callNativeLoginToWeChatFailedCallback(result);
				finish();
			}
		}
		else
		{
			Mylog.d(TAG, "OnShareCallback 微信分享回调");
			HelloLua.callNativeOnShareCallback(result);
		    finish();
		}
	}

	private void goToGetMsg() {
		Mylog.d(TAG, "goToGetMsg");

	}
	/**
	 * A static handler shared by all instances; it acts only on WECHAT_BACK messages, so the
	 * HelloLua login callbacks run on the handler's looper rather than on the worker thread.
	 */
	public static Handler handler_ = new Handler()
	{
	    public void handleMessage(Message msg) 
	    {
	           switch(msg.what)
		        {
		        	case R.string.WECHAT_BACK:
		        	{
		        		Bundle my_bundle = msg.getData();
		        		String bindId = my_bundle.getString("bind_id");
		        		String nickname = my_bundle.getString("nick_name");
		        		String headimgurl = my_bundle.getString("head_img_url");
		        		String sex = my_bundle.getString("sex");
		        		Mylog.e(TAG, "微信登录回调 LoginToWeChatCallback bindId : " + bindId + "nickname : " + nickname + "headimgurl : " + headimgurl);
		        		// An empty bindId means getOpenId returned null, which is reported with
		        		// the generic code 3, the same code used for an unknown SDK error.
		        		if (bindId.isEmpty())
		        			HelloLua.callNativeLoginToWeChatFailedCallback(3);
		        		else
		        			HelloLua.callNativeLoginToWeChatCallback(bindId, nickname, headimgurl, sex);
		        		((Activity)msg.obj).finish();
		        		break;
		        	}
		        	default:
		        		break;
		        }
	    }
	};

	private void goToShowMsg(ShowMessageFromWX.Req showReq) {
		Mylog.d(TAG, "goToShowMsg");
		WXMediaMessage wxMsg = showReq.message;		
		// The cast assumes the shown message carries a WXAppExtendObject; its extInfo and filePath
		// are forwarded to HelloLua as intent extras.
		WXAppExtendObject obj = (WXAppExtendObject) wxMsg.mediaObject;
		 Intent intent = new Intent(this,HelloLua.class);
		 intent.putExtra("WECHAT_APPDATA_EXTINFO", obj.extInfo);
		 intent.putExtra("WECHAT_APPDATA_FILEPATH", obj.filePath);
		 intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		 startActivity(intent);
		 finish();
	}
	
	/**
	 * Exchanges the login code for an openid and access token with a GET request, returning them
	 * as [openid, token], or null on a non-200 reply, an errcode in the JSON, a missing field or
	 * any exception.
	 */
	private String[] getOpenId(String code) {
		try {
			String path = WeChat_ApiUrl + "/sns/oauth2/access_token?appid=" + HelloLua.WeChat_APP_ID + "&secret=" + WeChat_AppSecret + "&code=" + code + "&grant_type=authorization_code";
			URL wx_url = new URL(path);
			HttpURLConnection wx_http_connection = (HttpURLConnection)wx_url.openConnection();
			wx_http_connection.setConnectTimeout(5 * 1000);
			wx_http_connection.setRequestMethod("GET");
			wx_http_connection.connect();
			
			DataInputStream  wx_connection_input_stream = new DataInputStream(wx_http_connection.getInputStream());
			if(wx_http_connection.getResponseCode() == 200) {
				// The body is collected into one fixed 2048-byte buffer; wx_start counts the
				// filled bytes and serves as the offset for the next read.
				byte[] wx_cache = new byte[2048];
				int wx_start = 0;
				while(true) {
					try {
						int wx_count = wx_connection_input_stream.read(wx_cache, wx_start, wx_cache.length-wx_start);
						if(wx_count == -1)
							break;
						
						wx_start += wx_count;
					} catch(IOException wx_ioe) {
						// A read error ends the response; whatever was read so far is parsed
						break;
					}
				}
				wx_connection_input_stream.close();
				String wx_response_msg = new String(wx_cache, 0, wx_start);
				
				JSONObject jsonObject = new JSONObject( wx_response_msg );
				if ( jsonObject.has("errcode") ) {
					return null;
				}
				String access_token = jsonObject.getString("access_token");
				// expires_in and refresh_token must be present because getInt and getString throw
				// when a field is missing, which ends in the catch and a null return, even though
				// only the openid and token are returned.
				int expires_in = jsonObject.getInt("expires_in");
				String refresh_token = jsonObject.getString("refresh_token");
				String openid = jsonObject.getString("openid");
				Mylog.e(TAG, "expires_in : " + expires_in);
				Mylog.e(TAG, "openid : " + openid);
				
				String[] id = new String[2];
				id[0] = openid;
				id[1] = access_token;

				return id; 
			} else {
				Mylog.e(TAG, String.format("获取微信openid, 失败:%s", wx_http_connection.getResponseMessage()));
			}
		} catch( Exception e ) {
			Mylog.e(TAG, "微信登录:获取open id失败" + e);
		}
		return null;
	}
	
	/**
	 * Fetches the profile for an openid using the access token from getOpenId, returning [openid,
	 * nickname, headimgurl, sex], or null on an errcode, a non-200 reply or any exception.
	 */
	private String[] getUserInfo(String openid, String token)
	{
		Mylog.e(TAG, "getUserInfo openid : " + openid);
		try 
		{
			String path = WeChat_ApiUrl + "/sns/userinfo?access_token=" + token + "&openid=" + openid;
			URL wx_url = new URL(path);
			HttpURLConnection wx_http_connection = (HttpURLConnection)wx_url.openConnection();
			wx_http_connection.setConnectTimeout(5 * 1000);
			wx_http_connection.setRequestMethod("GET");
			wx_http_connection.connect();
			
			DataInputStream  wx_connection_input_stream = new DataInputStream(wx_http_connection.getInputStream());
			if(wx_http_connection.getResponseCode() == 200) 
			{
				byte[] wx_cache = new byte[2048];
				int wx_start = 0;
				while(true) 
				{
					try {
						int wx_count = wx_connection_input_stream.read(wx_cache, wx_start, wx_cache.length-wx_start);
						if(wx_count == -1)
							break;
						wx_start += wx_count;
					} catch(IOException wx_ioe) {
						// A read error ends the response; whatever was read so far is parsed
						break;
					}
				}
				wx_connection_input_stream.close();
				String wx_response_msg = new String(wx_cache, 0, wx_start);
				Mylog.d(TAG, String.format("微信getopenid返回:%s", wx_response_msg));
				
				JSONObject jsonObject = new JSONObject( wx_response_msg );
				if ( jsonObject.has("errcode") ) {
					return null;
				}
				String nickname = jsonObject.getString("nickname");
				int sex = jsonObject.getInt("sex");
				String headimgurl = jsonObject.getString("headimgurl");
				String openid_back = jsonObject.getString("openid");
				Mylog.e(TAG, "nickname : " + nickname);
				Mylog.e(TAG, "sex : " + sex);
				Mylog.e(TAG, "headimgurl : " + headimgurl);
				Mylog.e(TAG, "openid Back : " + openid_back);
				

				String[] users_info = new String[4];
				users_info[0] = openid_back;
				users_info[1] = nickname;
				users_info[2] = headimgurl;
				// sex arrives as a JSON number and is stored as text, so 1 becomes "1" in the
				// bundle.
				users_info[3] = Integer.toString(sex);

				return users_info; 
			}
		} catch ( Exception e ) {
			Mylog.e(TAG, "微信：获取用户信息"+ e);
		}
		return null;
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with stopAnim in onPause, so the loading animation runs only while the activity
        // is in the foreground.
        progress_view_.startAnim();
    }

    @Override
    protected void onPause() {
        super.onPause();
        progress_view_.stopAnim();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this_activity_ = null;
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Sends a returned result intent through the same SDK dispatch as the launching intent.
		api.handleIntent(data, this);
	}
}
