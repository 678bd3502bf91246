/*
 * Draws one string turned a quarter turn counter-clockwise, sizing itself from the text bounds
 * with width and height swapped. Text, color and size come from XML attributes, and default to
 * empty, white and 16 sp.
 */
package com.callelin.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.callelin.feeds.R;

/**
 * A label whose text reads from bottom to top, used for the pivot name at the start of a row.
 */
public class VerticalLabelView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Rect bounds = new Rect();
	private String text = "";

	public VerticalLabelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VerticalLabelView);
		if (a.getString(R.styleable.VerticalLabelView_text) != null)
			text = a.getString(R.styleable.VerticalLabelView_text);
		paint.setColor(a.getColor(R.styleable.VerticalLabelView_textColor, Color.WHITE));
		// Falls back to 16 sp in pixels, for example 32 at a scaled density of 2.0.
		paint.setTextSize(a.getDimension(R.styleable.VerticalLabelView_textSize, 16 * getResources().getDisplayMetrics().scaledDensity));
		a.recycle();
	}

	public void setText(String text) {
		// Null becomes empty so measuring and drawing always have a string. requestLayout is
		// needed because the measured size depends on the text.
		this.text = text == null ? "" : text;
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		paint.getTextBounds(text, 0, text.length(), bounds);
		// Turned text is as wide as its unrotated height and as tall as its unrotated length.
		int w = bounds.height() + getPaddingLeft() + getPaddingRight();
		int h = bounds.width() + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint.getTextBounds(text, 0, text.length(), bounds);
		canvas.save();
		// Rotating by -90 about (x, y) makes the string start there and run upward. This point
		// centres the turned bounds: the text spans y minus its length up to y, whose middle is
		// half the height.
		float x = (getWidth() + bounds.height()) / 2f;
		float y = (getHeight() + bounds.width()) / 2f;
		canvas.rotate(-90, x, y);
		canvas.drawText(text, x, y, paint);
		canvas.restore();
	}
}
