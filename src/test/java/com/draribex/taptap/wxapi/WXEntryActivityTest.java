package com.draribex.taptap.wxapi;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.draribex.taptap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
	@Test
	public void loadingViewTurnsWhileResumed() {
		ActivityController<WXEntryActivity> controller = Robolectric.buildActivity(WXEntryActivity.class).setup();
		CircleProgress progress = controller.get().findViewById(R.id.wechat_loading);
		assertNotNull(progress.getAnimation());
		controller.pause();
		assertNull(progress.getAnimation());
	}
}
