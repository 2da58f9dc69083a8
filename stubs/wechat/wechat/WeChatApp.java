// Stand-in for the WeChat app, which can't run here: it installs package com.tencent.mm in Robolectric's package manager
// with the open SDK level that a run gives, and sends a result or request to one of the app's activities as WeChat does,
// through the SDK's own channel. It answers nothing by itself: each result is the one that a run builds.
package wechat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.robolectric.RuntimeEnvironment;

public class WeChatApp {
	public static final String PACKAGE = "com.tencent.mm";

	public static void install(int openSdkVersion) {
		PackageInfo info = new PackageInfo();
		info.packageName = PACKAGE;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = PACKAGE;
		info.applicationInfo.metaData = new Bundle();
		info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", openSdkVersion);
		info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", PACKAGE + ".PayEntry");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	public static Intent send(Class<?> activity, BaseResp resp) {
		Bundle bundle = new Bundle();
		resp.toBundle(bundle);
		return send(activity, bundle);
	}

	public static Intent send(Class<?> activity, BaseReq req) {
		Bundle bundle = new Bundle();
		req.toBundle(bundle);
		return send(activity, bundle);
	}

	private static Intent send(Class<?> activity, Bundle bundle) {
		Application app = RuntimeEnvironment.getApplication();
		bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
		MMessageActV2.Args args = new MMessageActV2.Args();
		args.targetPkgName = app.getPackageName();
		args.targetClassName = activity.getName();
		args.content = "weixin://" + args.targetPkgName;
		args.bundle = bundle;
		MMessageActV2.send(new ContextWrapper(app) {
			@Override
			public String getPackageName() {
				return PACKAGE;
			}
		}, args);
		return shadowOf(app).getNextStartedActivity();
	}
}
