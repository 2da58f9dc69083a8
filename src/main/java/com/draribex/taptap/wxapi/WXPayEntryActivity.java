/*
 * Receives WeChat payment results through the open SDK, reports a successful payment to HelloLua
 * and shows a toast for each outcome. onCreate and onNewIntent both pass their intent to
 * handleIntent, which calls onResp, and onResp finishes the activity for every payment response.
 */
package com.draribex.taptap.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.draribex.taptap.HelloLua;
import com.draribex.taptap.R;
import com.draribex.taptap.util.Mylog;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	
	private static final String TAG = "WXPayEntryActivity";
	
    private IWXAPI api;
	/**
	 * Set in onCreate and cleared in onDestroy, so it is null when no instance is alive.
	 */
	static WXPayEntryActivity this_activity_ = null;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
    	setContentView(R.layout.pay_result);

    	api = WXAPIFactory.createWXAPI(this, HelloLua.WeChat_APP_ID);
        api.handleIntent(getIntent(), this);
        this_activity_ = this;
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent instead of the one that first started
        // the activity.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this_activity_ = null;
    }

	@Override
	public void onReq(BaseReq baseReq) {
	}
	@Override
	public void onResp(BaseResp resp) {
		Mylog.e(TAG, "onResp");
		Mylog.e(TAG, "resp.errCode : " + resp.errCode);
		Mylog.e(TAG, "resp.errStr : " + resp.errStr);
		Mylog.e(TAG, "resp.transaction : " + resp.transaction);
		Mylog.e(TAG, "resp.getType() : " + resp.getType());

		// A response of any other type is only logged and leaves the activity open.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			if ( resp.errCode == BaseResp.ErrCode.ERR_OK) {
				
				Mylog.d(TAG, "onResp 用户支付成功");	
				int statusCode = 8;
				// The pending purchase ids are read from HelloLua's last transaction; the callback
				// is skipped if either id is null, although the activity still finishes.
				String productId = HelloLua.lastTransaction_payId;
				String resultNumber = HelloLua.lastTransaction_out_trade_no;
				if ( productId != null && resultNumber != null ) {		
					HelloLua.callNativeBuyTypeWXCallback(resultNumber,productId, statusCode);
				}
				finish();
				Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT).show();
			} else if ( resp.errCode == BaseResp.ErrCode.ERR_COMM) {
				Mylog.d(TAG, "onResp 用户支付失败");
				finish();
				Toast.makeText(this, "支付失败", Toast.LENGTH_SHORT).show();
			}
			else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
				Mylog.d(TAG, "onResp 用户取消支付");
				finish();
				Toast.makeText(this, "取消支付", Toast.LENGTH_SHORT).show();
			}else{
				Mylog.d(TAG, "onResp 未知支付错误");
				finish();
				Toast.makeText(this, "支付错误", Toast.LENGTH_SHORT).show();
			}
		} else {
			Mylog.e(TAG, "onResp 返回resp.getType() 错误");
		}
		
	}	
}
