/*
 * Draws the normal text first and then a stroked rectangle over it. The rectangle uses the current
 * text colour, so the frame follows changes such as a pressed state.
 */
package com.syvaro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 带边框的文本: a TextView with a one-pixel-wide frame around it, drawn in the text colour.
 */
public class BorderTextView extends TextView {

	private Paint paint = new Paint();

	public BorderTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint.setColor(getCurrentTextColor());
		// A stroke is centred on its path, so with a width of 2 an inset of 1 keeps it inside the
		// view: on a 100-pixel-wide view it covers pixels 0 to 2 and 98 to 100.
		canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, paint);
	}
}
