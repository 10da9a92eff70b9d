/*
 * A ScrollView that keeps intercepting a touch gesture only while the movement stays mostly
 * vertical. Once any scroll step is more horizontal than vertical, interception stays off until
 * the finger is lifted.
 */
package com.syvaro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class ScrollViewLayout extends ScrollView {

	View.OnTouchListener mGestureListener;
	private GestureDetector mGestureDetector;
	private boolean canScroll;

	public ScrollViewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestureDetector = new GestureDetector(new YScrollDetector());
		canScroll = true;
	}

	class YScrollDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// Latching: once canScroll is false it stays false, e.g. dx 10, dy 4 gives false even
			// if later steps are vertical.
			if (canScroll) {
				if (Math.abs(distanceY) >= Math.abs(distanceX)) {
					canScroll = true;
				} else {
					canScroll = false;
				}
			}
			return canScroll;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			canScroll = true;
		}
		// Short-circuit: the detector only receives events for which the ScrollView itself would
		// intercept.
		return super.onInterceptTouchEvent(ev)
				&& mGestureDetector.onTouchEvent(ev);
	}
}
