/*
 * Sets up the huge gauge. Its configureScale override is called by the DashGauge constructor, so
 * the dp sizes and drawables it stores are in place before bindGauge lays out the value text and
 * needle.
 */
package com.norledor.forscancore.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.norledor.forscancore.R;

/**
 * Huge dashboard gauge.
 */
public class DashGaugeHuge extends DashGauge {

    /**
     * Dashboard Constructor
     *
     * @param context Current
     * @param attrs Attributes
     */
    public DashGaugeHuge(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void configureScale() {
        this.largeTextSize = 55.0f;
        this.sideInset = 21.0f;
        this.topOffset = 128.0f;
        this.mediumTextSize = 49.0f;
        this.mediumSideInset = 86.0f;
        this.mediumTopOffset = 222.0f;
        this.backgroundResId = R.drawable.gauge_background_huge;
        this.needleResId = R.drawable.gauge_needle_huge;
        // Scale type 5 makes DashBack.setupScale pick its SCALE_HUGE values and the scale_huge
        // drawable.
        this.scaleType = 5;
        // isInEditMode is true in the layout editor, where inflation is skipped.
        if (!isInEditMode()) {
        	LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	inflate.inflate(R.layout.dash_gauge, this);
        }
    }
}
