/*
 * Robolectric tests for WXEntryActivity, which receives WeChat SDK results and requests. The
 * WeChatApp stub wraps each result as WeChat would deliver it, and the Lua bridge stub records
 * every call in the static calls list, which the tests read. Login runs against a local
 * WeChatApiServer and is awaited by polling the main looper; other cases check error-code mapping,
 * launching the game from a WeChat message and the SDK level needed for timeline sharing.
 */
package com.draribex.taptap.wxapi;

import static org.cocos2dx.lib.Cocos2dxLuaJavaBridge.calls;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.draribex.taptap.HelloLua;
import com.draribex.taptap.R;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import wechat.WeChatApiServer;
import wechat.WeChatApp;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
	@Before
	public void clearGame() {
		// calls is a static list shared by all tests, so it is emptied before each one.
		calls.clear();
	}

	@Test
	public void loadingViewTurnsWhileResumed() {
		ActivityController<WXEntryActivity> controller = Robolectric.buildActivity(WXEntryActivity.class).setup();
		CircleProgress progress = controller.get().findViewById(R.id.wechat_loading);
		// setup() runs through resume, so the spinner must be animating; after pause its animation
		// must be gone.
		assertNotNull(progress.getAnimation());
		controller.pause();
		assertNull(progress.getAnimation());
	}

	@Test
	public void loginHandsApiAnswerToGame() throws Exception {
		WeChatApiServer server = new WeChatApiServer();
		// WeChat_ApiUrl is static; pointing it at the local server makes the activity's login
		// lookups reach it.
		WXEntryActivity.WeChat_ApiUrl = server.url();
		server.addUser("code-1", "openid-1", "小明", 1, "http://127.0.0.1/1.png");
		server.addUser("code-2", "openid-2", "Anna", 2, "http://127.0.0.1/2.png");
		try {
			// The expected bind_id is a name-based UUID of the openid bytes, so one openid always
			// gives the same id; sex 1 from the server must arrive as the string "1".
			assertLogin("code-1", UUID.nameUUIDFromBytes("openid-1".getBytes()).toString(), "小明", "http://127.0.0.1/1.png", "1");
			assertLogin("code-2", UUID.nameUUIDFromBytes("openid-2".getBytes()).toString(), "Anna", "http://127.0.0.1/2.png", "2");
			// The server answers an unknown code with errcode 40029, which the activity must
			// report as failed login code 3.
			assertArrayEquals(new String[] {"LoginToWeChatFailedCallback", "3"}, login("refused"));
		} finally {
			server.stop();
		}
	}

	private void assertLogin(String code, String bindId, String nickname, String headimgurl, String sex) throws Exception {
		String[] call = login(code);
		assertEquals("LoginToWeChatCallback", call[0]);
		JSONObject user = new JSONObject(call[1]);
		assertEquals(bindId, user.getString("bind_id"));
		assertEquals(nickname, user.getString("nick_name"));
		assertEquals(headimgurl, user.getString("head_img_url"));
		assertEquals(sex, user.getString("sex"));
	}

	/**
	 * Sends an ERR_OK auth result with the given code, then polls up to 500 times 10 ms apart,
	 * about 5 s, running pending main-looper tasks each round, because the Lua callback does not
	 * arrive synchronously.
	 */
	private String[] login(String code) throws Exception {
		calls.clear();
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.errCode = BaseResp.ErrCode.ERR_OK;
		resp.code = code;
		WXEntryActivity activity = start(resp);
		for (int i = 0; i < 500 && calls.isEmpty(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(activity.isFinishing());
		// If no call arrived within the limit, get(0) throws and the test fails.
		return calls.get(0);
	}

	@Test
	public void failedLoginAndShareResultsReachGame() {
		// Traced through expected below: ERR_AUTH_DENIED gives 2, ERR_USER_CANCEL gives 1,
		// ERR_COMM gives 3.
		int[] codes = {BaseResp.ErrCode.ERR_AUTH_DENIED, BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_COMM};
		for (int code : codes) {
			SendAuth.Resp resp = new SendAuth.Resp();
			resp.errCode = code;
			assertTrue(start(resp).isFinishing());
		}
		SendMessageToWX.Resp shared = new SendMessageToWX.Resp();
		// A fresh Resp has errCode 0 (ERR_OK) and must reach Lua as share result 0.
		start(shared);
		// Changing the reused Resp only affects the next start, because send copies it into a new
		// Bundle.
		shared.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
		start(shared);
		String[][] expected = {{"LoginToWeChatFailedCallback", "2"}, {"LoginToWeChatFailedCallback", "1"},
				{"LoginToWeChatFailedCallback", "3"}, {"OnShareCallback", "0"}, {"OnShareCallback", "1"}};
		assertArrayEquals(expected, calls.toArray());
	}

	@Test
	public void messageFromWeChatOpensGame() {
		ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
		// extInfo and filePath of the app message must reach HelloLua as the two WECHAT_APPDATA_
		// extras checked below.
		req.message = new WXMediaMessage(new WXAppExtendObject("room=7", "/data/local/tmp/app.dat"));
		WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, WeChatApp.send(WXEntryActivity.class, req)).setup().get();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(HelloLua.class.getName(), intent.getComponent().getClassName());
		assertEquals("room=7", intent.getStringExtra("WECHAT_APPDATA_EXTINFO"));
		assertEquals("/data/local/tmp/app.dat", intent.getStringExtra("WECHAT_APPDATA_FILEPATH"));
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void timelineNeedsWeChatLevel() {
		// isSupportTimeline is static but is called only after an activity has been set up.
		Robolectric.buildActivity(WXEntryActivity.class).setup();
		WeChatApp.install(0x21020001);
		// Level 0x21020001 passes and the next lower value fails, so the check needs at least
		// 0x21020001.
		assertTrue(WXEntryActivity.isSupportTimeline());
		WeChatApp.install(0x21020000);
		assertFalse(WXEntryActivity.isSupportTimeline());
	}

	/**
	 * Delivers the result as WeChat would and runs the activity to resumed; callers read its
	 * finishing state and the recorded calls.
	 */
	private WXEntryActivity start(BaseResp resp) {
		return Robolectric.buildActivity(WXEntryActivity.class, WeChatApp.send(WXEntryActivity.class, resp)).setup().get();
	}
}
