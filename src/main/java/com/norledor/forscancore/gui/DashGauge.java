package com.norledor.forscancore.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norledor.forscancore.R;
import com.norledor.forscancore.model.PidModel;
import com.norledor.forscancore.model.PidModel.PidItem;

/**
 * All dashboard gauges will use this layout
 */
public class DashGauge extends LinearLayout {

	/**
	 * Shared by every gauge, as is its backgroundSize. Each constructor clears it, and the next bind
	 * reloads both.
	 */
	protected static Bitmap backgroundBitmap = null;
	
	/** PID descriptor */
	protected PidItem key = null;
    /** data model */
    protected PidModel dataSource;
    /** parent context */
    protected Context context;
    /** layout for scale */
    protected AbsoluteLayout gaugeLayout;
    /** layout for needle */
    private LinearLayout needleLayout;
    /** text view for current value */
    protected TextView valueView;
    /** Dashboard. Base for scale and needle */
    protected DashBack dashBack;
    /** previous received value */
    Double lastValue = null;

    /** display density */
    protected static float displayDensity;

    float largeTextSize;
    float sideInset;
    float topOffset;
    float mediumTextSize;
    float mediumSideInset;
    float mediumTopOffset;
    int backgroundResId;
    int needleResId;
    int gaugeType;
    int textColor;
    int scaleType;
    private static int backgroundSize;
    private int needlePivotX;
    private int needleOffsetY;

    /**
     * Constructor
     *
     * @param context Parent context
     * @param attrs Attributes
     */
    public DashGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Runs before any subclass field initializer, so overrides may only set inherited fields.
        configureScale();
        clearCache();
    }

    /**
     * Translates value to angle in relative coordinate system.
     */
    private double valueToAngle(Double value) {
        // Maps a value onto the 60..300 degree sweep, clamped to [min, min + stepValue ×
        // divisions]. Example: min 0 and range 8000 map 2000 to 2000/8000 × 240 + 60 = 120. Null
        // gives 0, which callers clamp to 60.
        if (value == null) {
            return 0;
        }
        double angle = value;
        double range = dashBack.stepValue * dashBack.divisions;
        double min = dataSource.getPidMin(key);
        double max = min + range;
        if (angle > max) {
            angle = max;
        }
        if (angle < min) {
            angle = min;
        }
        angle -= min;

        angle /= range;
        angle *= 240.0;
        angle += 60.0;
        return angle;
    }

    /**
     * Hide needle by collapsing its layout
     */
    private void hideNeedle() {
    	AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(0, 0, 0, 0);
        needleLayout.setLayoutParams(lp);
    }

    /**
     * Layout needle on Dashboard scale
     *
     * @param width       Needle Width
     * @param height      Needle Height
     * @param xPosition   x Position
     * @param yPosition   y Position
     */
    private void layoutNeedle(int width, int height, int xPosition, int yPosition) {
        int x = gaugeLayout.getLeft() + backgroundSize / 2 + xPosition;
        int y = gaugeLayout.getTop() + backgroundSize / 2 + yPosition;
        // The pivot sits at half the needle's width and |yPosition| below its top. With yPosition
        // -2 dp the needle's top is 2 dp above the gauge centre, so the pivot lands exactly on it.
        needlePivotX = width / 2;
        needleOffsetY = Math.abs(yPosition);
    	AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(width, height, x - needlePivotX, y);
        needleLayout.setLayoutParams(lp);
    }

    /**
     * Rotate needle by given angle
     * 
     * @param fromDegree Start rotation degree
     * @param toDegree Stop rotation degree
     * @param duration Rotation time in milliseconds
     */
    public void animateNeedle(double fromDegree, double toDegree, long duration) {
        // The cancelled animation's intermediate angle is lost; the new one starts from
        // fromDegree.
        RotateAnimation anim = (RotateAnimation) needleLayout.getAnimation();
        if (anim != null) {
            anim.cancel();
        }
        anim = new RotateAnimation((float) fromDegree, (float) toDegree, needlePivotX, needleOffsetY) {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);
            }
        };
        anim.setDuration(duration);
        // Keeps the end rotation, since the needle is positioned only by this animation.
        anim.setFillAfter(true);
        needleLayout.startAnimation(anim);
        needleLayout.refreshDrawableState();
    }
    
    /**
     * Set different params according to gauge scale
     *
     */
    protected void configureScale() {
    	// Default sizes, in dp. scaleType 2 matches no named constant in DashBack.setupScale and
    	// gets its fallback set. Inflation is skipped in the layout editor preview.
    	this.largeTextSize = 18.5f;
        this.sideInset = 10f;
        this.topOffset = 40.0f;
        this.mediumTextSize = 16.25f;
        this.mediumSideInset = 35.0f;
        this.mediumTopOffset = 72.0f;
        this.backgroundResId = R.drawable.gauge_background;
        this.needleResId = R.drawable.gauge_needle;
        this.scaleType = 2;
        if (!isInEditMode()) {
        	LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	inflate.inflate(R.layout.dash_gauge, this);
        }
    }

    public void bindGauge(PidItem key, PidModel data, int color, boolean tall, int index) {
    	this.key = key;
        dataSource = data;
        textColor = color;

        gaugeLayout = (AbsoluteLayout)findViewById(R.id.gaugeLayout);
        valueView = (TextView) findViewById(R.id.gaugeValue);
        dashBack = (DashBack)findViewById(R.id.gaugeDashBack);

        // Setup scale
        displayDensity = getResources().getDisplayMetrics().density;
        // Types 2 and 3 get the drawn scale and needle; other types show text only. Type 2 leaves
        // valueView empty.
        gaugeType = data.getPidColorType(key);
        AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(0, 0, 0, 0); 
        dashBack.setLayoutParams(lp);
        dashBack.setupScale(scaleType);
        dashBack.bind(key, data, gaugeType, displayDensity, color);
        
        needleLayout = (LinearLayout) findViewById(R.id.gaugeNeedle);
        gaugeLayout.setBackgroundResource(backgroundResId);
        
        if (backgroundBitmap == null) {
            BitmapDrawable ld = (BitmapDrawable) getResources().getDrawable(backgroundResId);
            backgroundBitmap = ld.getBitmap();
            backgroundSize = ld.getIntrinsicWidth();
        }

        // set background layout size
    	gaugeLayout.setLayoutParams(new LinearLayout.LayoutParams(backgroundSize, backgroundSize));

        // layout text view
        valueView.setTextColor(textColor);
        valueView.setText(null);
        
        AbsoluteLayout.LayoutParams lay;

        // Initial textview layout settings
        if (gaugeType == 3 || gaugeType == 2) {
            if (gaugeType == 3) {
                valueView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mediumTextSize);
                valueView.setTypeface(null, Typeface.BOLD);
            }
            // Width leaves the side inset on both sides, and height is 1.12 × the text size.
            // Example: mediumSideInset 35 at density 2 leaves 70 px on each side.
            lay = new AbsoluteLayout.LayoutParams((int) (backgroundSize - (mediumSideInset * displayDensity) * 2),
            		(int) ((mediumTextSize * 1.12) * displayDensity), (int) (mediumSideInset * displayDensity),
            		(int) (mediumTopOffset * displayDensity));
        } else {
            valueView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, largeTextSize);
            valueView.setTypeface(null, Typeface.BOLD);
            lay = new AbsoluteLayout.LayoutParams((int) (backgroundSize - (sideInset * displayDensity) * 2),
            		(int) ((largeTextSize * 1.12) * displayDensity), (int) (sideInset * displayDensity),
            		(int) (topOffset * displayDensity));
        }
        valueView.setLayoutParams(lay);

        // layout dashboard
        lp = new AbsoluteLayout.LayoutParams(backgroundSize, backgroundSize, 0, 0);
        dashBack.setLayoutParams(lp);
        dashBack.invalidate();

        // add needle
        if (gaugeType == 3 || gaugeType == 2) {
            BitmapDrawable ld = (BitmapDrawable) getResources().getDrawable(needleResId);
            int size = ld.getIntrinsicWidth();
            int height = ld.getIntrinsicHeight();

            layoutNeedle(size, height, 0, (int) (-2*displayDensity));
            needleLayout.setBackgroundResource(needleResId);
            needleLayout.bringToFront();
        } else {
        	hideNeedle();
        }
    }

    public void clearCache() {
    	backgroundBitmap = null;
    }

    /**
     * Set a new received value to the dashboard
     *
     * @param val new value, if null "-" will be shown
     * @param skipAnimation true to move the needle without animation
     */
    public void setValue(Integer val, boolean skipAnimation) {
        final int type = gaugeType;

        // Null shows "-" except for type 2 and turns the needle to 0 degrees, below the 60..300
        // sweep. It also clears lastValue, so the next reading animates up from 60.
        if (val == null) {
            if (type != 2) {
            	valueView.setText("-");
            }
            if (type == 3 || type == 2) {
                animateNeedle(0, 0, 0);
            }
            lastValue = null;
            return;
        }

        if (type != 2) {
        	valueView.setText(dataSource.calcPidString(key, val));
        }
        
        Double number = Double.valueOf(dataSource.calcPidFloat(key, val));

        if (type == 3 || type == 2) {
            final double hiAngle = 300.0D;
            final double loAngle = 60.0D;
            final long animationDuration = 200;

            double angle = valueToAngle(number);
            if (angle > hiAngle) {
                angle = hiAngle;
            } else if (angle < loAngle) {
                angle = loAngle;
            }
            // start from the previous value unless animation is skipped
            double fromAngle;
            // With skipAnimation the 200 ms animation still runs, but from and to are equal, so
            // the needle jumps.
            if (!skipAnimation) {
                fromAngle = valueToAngle(lastValue);
                if (fromAngle > hiAngle) {
                    fromAngle = hiAngle;
                } else if (fromAngle < loAngle) {
                    fromAngle = loAngle;
                }
            } else {
                fromAngle = angle;
            }
            animateNeedle(fromAngle, angle, animationDuration);
        }
        // Kept in calcPidFloat units, the same units valueToAngle maps.
        lastValue = number;
    }
}
