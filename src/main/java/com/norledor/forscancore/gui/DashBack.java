package com.norledor.forscancore.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.norledor.forscancore.AppUtils;
import com.norledor.forscancore.R;
import com.norledor.forscancore.model.PidModel;
import com.norledor.forscancore.model.PidModel.PidItem;

/**
 * Draws a gauge face: background bitmap, tick ring, scale labels, value text and unit label. Sizes
 * from setupScale are in dp and are multiplied by density when drawn.
 */
public class DashBack extends View {

	/**
	 * These caches are shared by every DashBack. The constructor clears them, so the next draw
	 * reloads them from that view's resource and bounds. A later size change does not rebuild
	 * them.
	 */
	private static Bitmap backgroundBitmap = null;
	private static Path outerClipPath = null;
	private static Path innerClipPath = null;

	/**
	 * Intrinsic width of the cached background bitmap, used to centre it.
	 */
	static int backgroundWidth = 0;
	/** current mode */
	int mode;
	/** display density */
	float density;
	/** number of big division on the scale */
	public double divisions;

	/** base value for scale */
	double baseValue;
	/** value step between big divisions */
	public double stepValue;
	/** maximum value for scale */
	double maxValue;
	public double exponent;
	public double multiplier;
	/** scale background drawable */
	int backgroundResource;
	float rimInset;
	float smallTickLength;
	float bigTickLength;
	int tickGroup;
	int precision;
	
	float strokeWidth;
	float scaleTextSize;
	float horizontalLabelRadius;
	float verticalLabelRadius;

	float unitTextSize;
	float valueTextSize;
	float valueInset;
	float valueYOffset;

	float bigValueTextSize;
	float bigValueInset;
	float bigValueYOffset;

	// paint object
	Paint paint = null;
	// PID descriptor
	PidItem key = null;
	// value text
	String valueText = null;

	// view bounds
	Rect bounds = new Rect();
	// output format for labels
	String labelFormat;
	// color of displayed value
	int valueColor;

	public DashBack(Context context, AttributeSet attrs) {
		super(context, attrs);
		resetCache();
	}

	private double toRadians(double deg) {
		return deg / 180.0 * Math.PI;
	}

	/**
	 * Draws the PID name centred at the bottom, 2 dp above the edge and ellipsized to fit. When
	 * the tick labels are divided by multiplier, the name is prefixed with it, e.g. "×1000
	 * <name>".
	 */
	private void drawUnitLabel(Canvas canvas) {
		String unitText;
		if (multiplier != 1) {
			unitText = String.format("\u00D7%.0f %s", multiplier, key.name);
		} else {
			unitText = key.name;
		}
		paint.setTextSize(unitTextSize * density);
		paint.setFakeBoldText(true);
		paint.setColor(0xFFC7C7CC);
		final float PADDING = 2f * density;
		TextPaint tp = new TextPaint(paint);
		String text = TextUtils.ellipsize(unitText, tp, bounds.width() - (PADDING * 2), TextUtils.TruncateAt.END)
				.toString();
		float width = paint.measureText(text);
		canvas.drawText(text, (bounds.width() - width) / 2, bounds.height() - paint.descent() - PADDING, paint);
	}

	/**
	 * Draw value labels at the big ticks around the scale
	 * 
	 * @param canvas current canvas
	 * @param steps unused
	 * @param divisions number of big divisions on the scale
	 */
	private void drawTicks(Canvas canvas, double steps, int divisions) {

		paint.setTextSize(scaleTextSize * density);
		paint.setFakeBoldText(true);
		paint.setColor(0xFFC6CEC3);
		// One label per big division
		double bigTickAngle = 240.0D / divisions;// big tick size in degrees
		double angle = 60;
		int index = 0;
		// Rounding keeps the last label at 300 despite floating-point error that builds up from
		// the repeated additions.
		while (Math.round(angle) <= 300) {
			// Scale angles run 60..300. Adding 90 turns them into canvas angles (0 along +x, y
			// pointing down), so the sweep covers 150..390.
			double val = 90 + angle;
			double s;// cathetus direction
			double z;// cathetus length
			// Angles 135..225 place the label at a vertical distance |z| from the centre; the rest
			// place it at a horizontal distance |z|. Labels therefore follow a rounded rectangle,
			// not a circle. In both ranges |s| is at least about 0.707, so r never divides by
			// zero.
			if ((angle >= 135 && angle < 225)) {
				// bottom labels are limited vertically
				z = verticalLabelRadius * density - bounds.centerY();
				s = Math.sin(toRadians(val));
			} else {
				// side labels are limited horizontally
				z = horizontalLabelRadius * density - bounds.centerX();
				s = Math.cos(toRadians(val));
			}
			double r = Math.abs(z / s);
			// Divided by multiplier to match the unit label, e.g. base 0, step 2000, multiplier
			// 1000, index 3 gives 6.0.
			double tickValue = (baseValue + stepValue * index) / multiplier;
			String label = String.format(labelFormat, tickValue);

			// justify text center align
			double width = paint.measureText(label);// string width

			double x = bounds.centerX() + Math.cos(toRadians(val)) * r;
			double y = bounds.centerY() + Math.sin(toRadians(val)) * r;

			// Centred horizontally. Subtracting a quarter of the (negative) ascent moves the
			// baseline down.
			canvas.drawText(label, (float) (x - width / 2.0),
					(float) (y - paint.ascent() / 4.0), paint);
			// Advance to the next big tick
			angle += bigTickAngle;
			index++;
		}
	}

	/**
	 * Draws valueText centred, with its top offset dp from the top. Null or empty text draws
	 * nothing. Mode 2 always uses the scale-label colour instead of valueColor.
	 */
	private void drawValueText(Canvas canvas, float size, float inset, float offset) {
		if (valueText != null && !valueText.isEmpty()) {
			paint.setTextSize(size * density);
			paint.setFakeBoldText(true);
			// fixed color for mode 2
			paint.setColor(mode == 2 ? 0xFFC6CEC3 : valueColor);
			TextPaint tp = new TextPaint(paint);
			// strip long text, such as lists
			String text = TextUtils.ellipsize(valueText, tp, bounds.width() - (inset * density * 2), TextUtils.TruncateAt.END).toString();
			float width = paint.measureText(text);
			canvas.drawText(text, (bounds.width() - width) / 2, offset * density - paint.ascent(), paint);
		}
	}

	/**
	 * Build a clip path from given rectangle by inset value
	 * 
	 * @param rect
	 *            Source rectangle
	 * @param inset
	 *            Inset value in dp
	 * @return Path that is clip path
	 */
	private Path buildClipPath(Rect rect, float inset) {
		// Rings are built from the current bounds; corner radius is 10 dp for both rects.
		RectF r = new RectF(rect);
		final float CLIP_ROUND = 10 * density;
		final float INNER_CLIP_ROUND = 10 * density;
		final float RIM_INSET = rimInset * density;
		r.inset(RIM_INSET, RIM_INSET);// frame rim
		Path clipPath = new Path();
		clipPath.addRoundRect(r, CLIP_ROUND, CLIP_ROUND, Path.Direction.CW);

		r.inset(inset * density, inset * density);// shift for DPI
		// The outer rect is wound clockwise and the inner one counter-clockwise, so the inner area
		// is a hole and the path clips to the ring between them.
		clipPath.addRoundRect(r, INNER_CLIP_ROUND, INNER_CLIP_ROUND, Path.Direction.CCW);
		return clipPath;
	}

	/**
	 * Reset static cache
	 */
	private void resetCache() {
		backgroundBitmap = null;
		outerClipPath = null;
		innerClipPath = null;
	}

	/**
	 * Draw background using bitmap.
	 * 
	 * @param canvas
	 *            Current canvas
	 */
	void drawBackground(Canvas canvas) {
		// Loaded once for all instances; the backgroundResource of whichever view draws first
		// after resetCache is used.
		if (backgroundBitmap == null) {
			BitmapDrawable ld = (BitmapDrawable) getResources().getDrawable(backgroundResource);
			backgroundBitmap = ld.getBitmap();
			backgroundWidth = ld.getIntrinsicWidth();
		}
		canvas.drawBitmap(backgroundBitmap, (bounds.width() - backgroundWidth) / 2, (bounds.height() - backgroundWidth) / 2, paint);
	}

	void drawScaleArcs(Canvas canvas) {

		if (outerClipPath == null) {
			outerClipPath = buildClipPath(bounds, smallTickLength);
		}

		if (innerClipPath == null) {
			innerClipPath = buildClipPath(bounds, bigTickLength);
		}

		int series;// index
		// Sub-ticks
		paint.setColor(0xFF888888);
		canvas.save();
		// clip small ticks by the outer path
		canvas.clipPath(outerClipPath);
		// five sub-divisions per big division
		float smallTicks[] = new float[(int) (5 * divisions - divisions) * 4 + 4];
		float bigTicks[] = new float[(int) divisions * 4 + 4];
		double subTickAngle = 240.0D / (5 * divisions);
		series = 0;// Sub-tick series
		int series2 = 0;// big tick series
		int tick = 0;
		for (double i = 60; Math.round(i) <= 300; i += subTickAngle) {
			double canvasAngle = 90 + i;
			if (tick == 0 || tick % 5 == 0) {
				// big tick
				bigTicks[series2++] = bounds.centerX() + (float) (Math.cos(toRadians(canvasAngle))) * bounds.width();
				bigTicks[series2++] = bounds.centerY() + (float) (Math.sin(toRadians(canvasAngle))) * bounds.width();
				bigTicks[series2++] = bounds.centerX();
				bigTicks[series2++] = bounds.centerY();
			} else {
				// small tick
				smallTicks[series++] = bounds.centerX() + (float) (Math.cos(toRadians(canvasAngle))) * bounds.width();
				smallTicks[series++] = bounds.centerY() + (float) (Math.sin(toRadians(canvasAngle))) * bounds.width();
				smallTicks[series++] = bounds.centerX();
				smallTicks[series++] = bounds.centerY();
			}
			tick++;
		}
		// Below density 1.5 the stroke is widened by half, e.g. strokeWidth 1 at density 1 gives
		// 1.5 px.
		float tickWidth = (density < 1.5f) ? strokeWidth * density * 1.5f : strokeWidth * density;
		paint.setStrokeWidth(tickWidth);// tick width
		canvas.drawLines(smallTicks, paint);
		canvas.restore();
		
		// White ticks
		canvas.save();
		paint.setColor(0xFFFFFFFF);
		// innerClipPath's ring is wider (bigTickLength > smallTickLength in every setupScale
		// branch), so big ticks come out longer than small ones.
		canvas.clipPath(innerClipPath);
		canvas.drawLines(bigTicks, paint);
		// Restores the width set in bind for later drawing with this paint.
		paint.setStrokeWidth(1 * density);// default width
		canvas.restore();
	}

	/**
	 * Mode 1 returns early, leaving divisions, stepValue and exponent at 0 and multiplier at 1.
	 * onDraw draws the scale only for modes 2 and 3. The paint is created once, so its default
	 * width uses the first bind's density.
	 */
	void bind(PidItem mKey, PidModel mData, int gaugeType, float dispDensity, int textcolor) {
		key = mKey;
		mode = gaugeType;
		density = dispDensity;
		valueColor = textcolor;
		valueText = mData.getPidUnit(mKey);
		if (paint == null) {
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(0xFF888888);
			paint.setStrokeWidth(1 * density);// default width
		}
		exponent = 0.0;
		divisions = 0.0;
		stepValue = 0.0;
		multiplier = 1;

		if (mode == 1)
			return;

		baseValue = mData.getPidMin(mKey);
		maxValue = mData.getPidMax(mKey);
		final AppUtils.AxisScale scale = AppUtils.computeAxisScale(baseValue, maxValue, tickGroup, precision, false);
		// The span covered by the scale is stepValue × divisions; DashGauge maps needle angles
		// over that span.
		stepValue = scale.stepValue;
		divisions = scale.divisions;
		exponent = scale.magnitude;

		// Exponent 3 or more divides labels by 10^exponent and shows one decimal. Exponent 0 gives
		// "%.1f", -1 gives "%.2f", and 1 or 2 give whole numbers.
		if (exponent > 2) {
			multiplier = Math.pow(10, exponent);
			labelFormat = "%.1f";
		} else if (exponent <= 0) {
			labelFormat = "%." + String.format("%.0ff", Math.abs(exponent - 1));
		} else {
			labelFormat = "%.0f";
		}

		// Software layer so the clipPath calls in drawScaleArcs are honoured on older
		// hardware-accelerated canvases.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);// software layer
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.getClipBounds(bounds);
		
		float size;
		float inset;
		float offset;

		if (mode == 3 || mode == 2) {
			drawBackground(canvas);
			drawScaleArcs(canvas);
			// The 8 is ignored by drawTicks; divisions sets the number of big divisions.
			drawTicks(canvas, 8, (int) divisions);
			offset = bigValueYOffset;
			size = bigValueTextSize;
			inset = bigValueInset;
		} else {
			offset = valueYOffset;
			size = valueTextSize;
			inset = valueInset;
		}
		drawValueText(canvas, size, inset, offset);
		drawUnitLabel(canvas);
	}
	
	/**
	 * Set different gauge scale params according to its type
	 *
	 * @param scaleType
	 *            gauge size type
	 */
    public void setupScale(int scaleType) {
		// Values 1, 3, 4 and 5 pick a size set; any other value, including DashGauge's 2, uses the
		// last branch. tickGroup and precision are read by bind, so this must run before bind.
		final int SCALE_SMALL = 1;
		final int SCALE_BIG = 3;
    	final int SCALE_HUGE = 5;
    	final int SCALE_LARGE = 4;
		int scaleResId;
		
    	if (scaleType == SCALE_HUGE) {
			this.rimInset = 13.5f;
			this.smallTickLength = 15.0f;
			this.bigTickLength = 22.0f;
			this.tickGroup = 5;
			this.precision = 8;
			this.strokeWidth = 3.0f;
			this.scaleTextSize = 39.0f;
			this.horizontalLabelRadius = 71.0f;
			this.verticalLabelRadius = 60.0f;
			this.unitTextSize = 42.0f;
			this.valueTextSize = 45.5f;
			this.valueInset = 20f;
			this.valueYOffset = 38.0f;
			this.bigValueTextSize = 39.0f;
			this.bigValueInset = 56.0f;
			this.bigValueYOffset = 82.0f;
			scaleResId = R.drawable.scale_huge;
		}
		else if (scaleType == SCALE_LARGE) {
			this.rimInset = 9.0f;
			this.smallTickLength = 10.0f;
			this.bigTickLength = 15.0f;
			this.tickGroup = 5;
			this.precision = 8;
			this.strokeWidth = 2.0f;
			this.scaleTextSize = 26.0f;
			this.horizontalLabelRadius = 50.0f;
			this.verticalLabelRadius = 41.0f;
			this.unitTextSize = 28.0f;
			this.valueTextSize = 30.0f;
			this.valueInset = 15f;
			this.valueYOffset = 25.0f;
			this.bigValueTextSize = 26.0f;
			this.bigValueInset = 46.0f;
			this.bigValueYOffset = 54.0f;
			scaleResId = R.drawable.scale_very_big;
		}
		else if (scaleType == SCALE_BIG) {
			this.rimInset = 7.0f;
			this.smallTickLength = 8.0f;
			this.bigTickLength = 12.0f;
			this.tickGroup = 5;
			this.precision = 8;
			this.strokeWidth = 1.5f;
			this.scaleTextSize = 19.5f;
			this.horizontalLabelRadius = 38.0f;
			this.verticalLabelRadius = 32.0f;
			this.unitTextSize = 21.0f;
			this.valueTextSize = 23.0f;
			this.valueInset = 10f;
			this.valueYOffset = 20.0f;
			this.bigValueTextSize = 19.5f;
			this.bigValueInset = 40.0f;
			this.bigValueYOffset = 43.0f;
			scaleResId = R.drawable.scale_big;
		}
    	else if (scaleType == SCALE_SMALL) {
			this.rimInset = 3.0f;
			this.smallTickLength = 4.0f;
			this.bigTickLength = 6.0f;
			this.tickGroup = 3;
			this.precision = 7;
			this.strokeWidth = 1.0f;
			this.scaleTextSize = 10.0f;
			this.horizontalLabelRadius = 19.0f;
			this.verticalLabelRadius = 17.0f;
			this.unitTextSize = 11.0f;
			this.valueTextSize = 12.0f;
			this.valueInset = 5f;
			this.valueYOffset = 10.0f;
			this.bigValueTextSize = 10.0f;
			this.bigValueInset = 25.0f;
			this.bigValueYOffset = 23.0f;
			scaleResId = R.drawable.scale_small;
		}
		else {
			this.rimInset = 5.0f;
			this.smallTickLength = 5.0f;
			this.bigTickLength = 8.0f;
			this.tickGroup = 3;
			this.precision = 7;
			this.strokeWidth = 1.0f;
			this.scaleTextSize = 13.0f;
			this.horizontalLabelRadius = 26.0f;
			this.verticalLabelRadius = 22.0f;
			this.unitTextSize = 14.0f;
			this.valueTextSize = 15.0f;
			this.valueInset = 5f;
			this.valueYOffset = 10.0f;
			this.bigValueTextSize = 13.0f;
			this.bigValueInset = 30.0f;
			this.bigValueYOffset = 29.0f;
			scaleResId = R.drawable.scale;
		}
    	
    	this.backgroundResource = scaleResId;
    }
}
