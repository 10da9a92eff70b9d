/*
 * Maps the view's height onto 27 equal rows, one for each entry in letters. onDraw centres each
 * letter in its row and colours the one at index choose differently. dispatchTouchEvent turns the
 * touch's y position into a row index, tells the listener when the index changes and clears the
 * choice when the finger lifts. Both the listener and the TextView are optional, and each is
 * checked for null before use.
 */
package com.syvaro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.syvaro.activity.R;

/**
 * 字母索引条: the letters A-Z and #, one above the other. Touching a letter tells the listener
 * and shows the letter in the given TextView until the touch ends.
 */
public class SideBar extends View {

	public static String[] letters = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
			"M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	private OnTouchingLetterChangedListener listener;
	private TextView textView;
	private int choose = -1;
	private Paint paint = new Paint();

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTextView(TextView textView) {
		this.textView = textView;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// This is integer division: at 550 px each row is 20 px high, and the 10 leftover pixels
		// stay empty at the bottom.
		int singleHeight = getHeight() / letters.length;
		paint.setAntiAlias(true);
		paint.setTextSize(singleHeight * 0.8f);
		for (int i = 0; i < letters.length; i++) {
			paint.setColor(getResources().getColor(i == choose ? R.color.cr_catalog_chose : R.color.cr_catalog_unchose));
			float x = getWidth() / 2 - paint.measureText(letters[i]) / 2;
			// The baseline sits at the bottom of row i, and the text is 0.8 of the row's height.
			canvas.drawText(letters[i], x, singleHeight * (i + 1), paint);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The row comes from the touch's share of the height: y = 300 on a 540-pixel view gives
		// 300 / 540 * 27 = 15, which is "P".
		int index = (int) (event.getY() / getHeight() * letters.length);
		if (event.getAction() == MotionEvent.ACTION_UP) {
			choose = -1;
			setBackgroundColor(0);
			if (textView != null) {
				textView.setVisibility(View.INVISIBLE);
			}
		} else if (index != choose && index >= 0 && index < letters.length) {
			choose = index;
			setBackgroundResource(R.drawable.sidebar_background);
			if (listener != null) {
				listener.onTouchingLetterChanged(letters[index]);
			}
			if (textView != null) {
				textView.setText(letters[index]);
				textView.setVisibility(View.VISIBLE);
			}
		}
		invalidate();
		// Returning true keeps the whole gesture here, so the moves and the final lift also reach
		// this method.
		return true;
	}
}
