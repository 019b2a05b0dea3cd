/*
 * Draws one line of bold text, right-aligned and vertically centred in its clip bounds, over an
 * optional solid fill. A fixed text size of 0 makes the text as tall as the clip height.
 */
package com.norledor.forscancore.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

public class TextLabel extends View {

	private int fillColor = 0x00000000;
	private int textColor = 0xff000000;
	private int fixedTextSize = 0;
	private int textPadding = 2;
	private String text = " - ";
	private Rect clipRect = new Rect();
	TextPaint paint = null;
	
	public TextLabel(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (paint == null) {
			paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		}
	}

	/**
	 * Takes effect on the next draw, because it does not invalidate the view.
	 */
	public void setLabelStyle(int backgroundColor, int textColor, int fixedTextSize, int textPadding) {
		this.fillColor  = backgroundColor;
		this.textColor = textColor;
		this.fixedTextSize = fixedTextSize;
		this.textPadding = textPadding;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.getClipBounds(clipRect);
		if (fillColor != Color.TRANSPARENT) {
			paint.setColor(fillColor);
			paint.setStyle(Paint.Style.FILL);		
			canvas.drawRect(clipRect, paint);
		}
		paint.setColor(textColor);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setFakeBoldText(true);
		if (fixedTextSize==0) {
			paint.setTextSize(clipRect.height());
		} else {
			paint.setTextSize(fixedTextSize);
		}
		float left = 0;
		// Text wider than the width minus the padding on both sides is cut with an ellipsis.
		String label = TextUtils.ellipsize(text, paint, clipRect.width()- 2 * textPadding, TextUtils.TruncateAt.END).toString();
		// Right-aligned: left is the width minus the measured width of the text.
		left = clipRect.width()- paint.measureText(label);
		// ascent is negative, so this centres the glyph box on the baseline. Example: height 40,
		// ascent -30 and descent 8 give 20 + 11 = 31.
		final float verticalCenter = clipRect.height() / 2 - (paint.descent() + paint.ascent()) / 2;
		canvas.drawText(label, left, verticalCenter, paint);
	}
	
	public void setText(String value) {
		// null shows the same dash as the initial text.
		if (value==null) {
			value = " - ";
		}
		this.text = value;
		invalidate();
	}
}
