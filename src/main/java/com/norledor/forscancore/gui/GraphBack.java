/*
 * Draws a graph panel's backdrop: a dark header strip with a centred title that is cut short with
 * an ellipsis when too long, a black plot area below it, and evenly spaced horizontal grid lines.
 * configure must run before the first draw, because it creates the TextPaint that onDraw and
 * drawGridLines share.
 */
package com.norledor.forscancore.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

public class GraphBack extends View {

	TextPaint textPaint;
	/** Top padding for the panel */
	int topEdge;
	/** label text size */
	int labelSize;
	/** number of divisions in graph */
	int divisions;
	/** main label on the top */
	String label;
	/**
	 * Label scale factor. Reduces the width available for the label
	 */
	float labelScale = 0;

	Rect bounds = new Rect();

	public GraphBack(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Draws horizontal grid lines
	 * 
	 * @param canvas current canvas
	 */
	void drawGridLines(Canvas canvas) {
		textPaint.setColor(0xFF888888);
		textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		// Integer division happens before the float conversion. With height 230, topEdge 30 and
		// divisions 3, each segment is 200 / 4 = 50 px, so lines fall at 30, 80, 130, 180 and 230.
		// That gives divisions + 2 lines in all.
		float segmentHeight = (bounds.height() - topEdge) / (divisions + 1);
		for (int x = 0; x <= divisions+1; x++) {
			final float line = x * segmentHeight + topEdge;
			canvas.drawLine(0, line, bounds.width(), line, textPaint);
		}
	}

	public void configure(int topEdge, int labelSize, int segments, String graphLabel, float labelScale) {
		this.topEdge = topEdge;
		this.labelSize = labelSize;
		this.label = graphLabel;
		this.labelScale = labelScale;
		this.divisions = segments;
		if (textPaint == null) {
			textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.getClipBounds(bounds);
		// Paint background
		textPaint.setColor(0xFF24252D);
		textPaint.setStyle(Paint.Style.FILL);
		canvas.drawRect(0, 0, bounds.right, topEdge-1, textPaint);
		textPaint.setColor(0xFF000000);
		canvas.drawRect(0, topEdge, bounds.right, bounds.bottom, textPaint);

		textPaint.setColor(0xFFC7C7CC);
		textPaint.setTextSize(labelSize);// pixels
		textPaint.setFakeBoldText(true);
		textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		// The title may use the full width minus labelScale × 160 px. The default labelScale of 0
		// leaves the whole width.
		String text = TextUtils.ellipsize(label, textPaint, bounds.width() - labelScale * 160,
				TextUtils.TruncateAt.END).toString();
		float width = textPaint.measureText(text);
		canvas.drawText(text, (bounds.width() - width) / 2, (topEdge/2)
				- ((textPaint.descent() + textPaint.ascent()) / 2), textPaint);

		drawGridLines(canvas);
	}
}
