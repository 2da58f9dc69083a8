/*
 * Smoke test: setup() drives HelloLua to resumed, including WeChat registration in onCreate, and
 * the activity must not be finishing.
 */
package com.draribex.taptap;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelloLuaTest {
	@Test
	public void launcherStarts() {
		HelloLua activity = Robolectric.buildActivity(HelloLua.class).setup().get();
		assertFalse(activity.isFinishing());
	}
}
