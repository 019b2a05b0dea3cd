/*
 * Sets up the very big gauge. Its configureScale override runs from the DashGauge constructor,
 * sets the dp sizes, background and needle drawables that bindGauge reads, and inflates the shared
 * dash_gauge layout.
 */
package com.norledor.forscancore.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.norledor.forscancore.R;

/**
 * Very big sized dashboard gauge.
 */
public class DashGaugeVeryBig extends DashGauge {

    /**
     * Dashboard Constructor
     *
     * @param context Current
     * @param attrs Attributes
     */
    public DashGaugeVeryBig(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void configureScale() {
        this.largeTextSize = 37.0f;
        this.sideInset = 14.0f;
        this.topOffset = 83.0f;
        this.mediumTextSize = 32.5f;
        this.mediumSideInset = 64.0f;
        // bindGauge multiplies these dp values by the display density before positioning the value
        // text.
        this.mediumTopOffset = 144.0f;
        this.backgroundResId = R.drawable.gauge_background_very_big;
        this.needleResId = R.drawable.gauge_needle_very_big;
        // Scale type 4 matches SCALE_LARGE in DashBack.setupScale, so the scale uses the
        // scale_very_big drawable.
        this.scaleType = 4;
        if (!isInEditMode()) {
        	LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	inflate.inflate(R.layout.dash_gauge, this);
        }
    }
}
