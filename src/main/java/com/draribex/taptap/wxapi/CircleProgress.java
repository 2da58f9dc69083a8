/*
 * Draws a loading ring: a green three-quarter arc that, after startAnim, spins once a second about
 * its centre, endlessly and at constant speed, until stopAnim clears the animation.
 */
package com.draribex.taptap.wxapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

public class CircleProgress extends View {
	private final Paint paint_ = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval_ = new RectF();

	public CircleProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint_.setStyle(Paint.Style.STROKE);
		// The stroke is 4 dp converted to pixels; at density 2 it is 8 px.
		paint_.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
		paint_.setColor(0xFF1AAD19);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The oval is inset by half the stroke so the stroke's outer edge stays inside the view:
		// an 8 px stroke in a 100 px view gives an oval from 4 to 96.
		float inset = paint_.getStrokeWidth() / 2;
		oval_.set(inset, inset, getWidth() - inset, getHeight() - inset);
		// 270 degrees clockwise from 3 o'clock, leaving a quarter gap that makes the rotation
		// visible.
		canvas.drawArc(oval_, 0, 270, false, paint_);
	}

	public void startAnim() {
		RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(1000);
		rotate.setRepeatCount(Animation.INFINITE);
		rotate.setInterpolator(new LinearInterpolator());
		startAnimation(rotate);
	}

	public void stopAnim() {
		clearAnimation();
	}
}
