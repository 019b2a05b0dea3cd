/*
 * Sets up the small gauge. Its configureScale override runs inside the DashGauge constructor, sets
 * the dp sizes and drawables that bindGauge uses, and inflates the shared dash_gauge layout.
 */
package com.norledor.forscancore.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.norledor.forscancore.R;

/**
 * Small dashboard gauge.
 */
public class DashGaugeSmall extends DashGauge {

    /**
     * Dashboard Constructor
     *
     * @param context Current
     * @param attrs Attributes
     */
    public DashGaugeSmall(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void configureScale() {
        this.largeTextSize = 14.0f;
        this.sideInset = 4.0f;
        this.topOffset = 32.0f;
        this.mediumTextSize = 12.5f;
        this.mediumSideInset = 25.0f;
        this.mediumTopOffset = 54.0f;
        this.backgroundResId = R.drawable.gauge_background_small;
        this.needleResId = R.drawable.gauge_needle_small;
        // Scale type 1 selects DashBack's SCALE_SMALL values, which use tickGroup 3 and precision
        // 7 instead of 5 and 8.
        this.scaleType = 1;
        if (!isInEditMode()) {
        	LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	inflate.inflate(R.layout.dash_gauge, this);
        }
    }
}
