/*
 * Tests WeChat Pay from HelloLua.buyTypeWX to WXPayEntryActivity's handling of the result. Each
 * result must show a toast and finish the activity; only a success after a purchase was started
 * reaches Lua, carrying the recorded out_trade_no and payId. The WeChatApp stub delivers every
 * result, and calls and HelloLua's static purchase fields are reset before each test.
 */
package com.draribex.taptap.wxapi;

import static org.cocos2dx.lib.Cocos2dxLuaJavaBridge.calls;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.draribex.taptap.HelloLua;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import wechat.WeChatApp;

@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {
	@Before
	public void newGame() {
		calls.clear();
		HelloLua.lastTransaction_payId = null;
		HelloLua.lastTransaction_out_trade_no = null;
	}

	@Test
	public void payResultsReachPlayerAndGame() {
		// With WeChat installed, sendReq starts an activity whose intent the test can capture.
		WeChatApp.install(0x21020001);
		HelloLua game = Robolectric.buildActivity(HelloLua.class).setup().get();
		HelloLua.buyTypeWX("gem-100", "T2026", "1900000109", "wx201", "n0nce", "1700000000", "s1gn");
		PayReq req = new PayReq();
		// The PayReq is rebuilt from that intent's extras to check what was sent to WeChat.
		req.fromBundle(shadowOf(game).getNextStartedActivity().getExtras());
		assertEquals("Sign=WXPay wx201 s1gn", req.packageValue + " " + req.prepayId + " " + req.sign);
		// Error results only toast; later results go to the same activity as new intents.
		ActivityController<WXPayEntryActivity> controller = pay(null, BaseResp.ErrCode.ERR_COMM, "支付失败");
		pay(controller, BaseResp.ErrCode.ERR_USER_CANCEL, "取消支付");
		pay(controller, BaseResp.ErrCode.ERR_SENT_FAILED, "支付错误");
		assertTrue(calls.isEmpty());
		pay(controller, BaseResp.ErrCode.ERR_OK, "支付成功");
		// Success maps out_trade_no T2026 to result_number and payId gem-100 to product_id, with
		// status_code 8.
		String paid = "{\"result_number\":\"T2026\",\"product_id\":\"gem-100\",\"status_code\":8}";
		assertArrayEquals(new String[] {"BuyTypeWXCallback", paid}, calls.get(0));
	}

	@Test
	public void paidWithNoPayStartedGivesGameNothing() {
		// With no purchase recorded, success still toasts but calls no Lua function.
		pay(null, BaseResp.ErrCode.ERR_OK, "支付成功");
		assertTrue(calls.isEmpty());
	}

	/**
	 * Builds the activity on first use, otherwise delivers the result to the existing one as a new
	 * intent, then checks the latest toast and that the activity finished.
	 */
	private ActivityController<WXPayEntryActivity> pay(ActivityController<WXPayEntryActivity> controller, int errCode, String toast) {
		PayResp resp = new PayResp();
		resp.errCode = errCode;
		Intent intent = WeChatApp.send(WXPayEntryActivity.class, resp);
		if (controller == null) {
			controller = Robolectric.buildActivity(WXPayEntryActivity.class, intent).setup();
		} else {
			controller.newIntent(intent);
		}
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertTrue(controller.get().isFinishing());
		return controller;
	}
}
