/*
 * Sets up the big gauge. Its configureScale override runs from the DashGauge constructor and sets
 * the dp text sizes, insets, drawables and scale type that bindGauge reads later. It then inflates
 * the shared dash_gauge layout.
 */
package com.norledor.forscancore.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.norledor.forscancore.R;

/**
 * Big dashboard gauge.
 */
public class DashGaugeBig extends DashGauge {

    /**
     * Dashboard Constructor
     *
     * @param context Current
     * @param attrs Attributes
     */
    public DashGaugeBig(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void configureScale() {
        this.largeTextSize = 27.5f;
        this.sideInset = 10.0f;
        this.topOffset = 68.0f;
        // The medium values place the value text for the needle modes 2 and 3. The large ones are
        // used for every other mode.
        this.mediumTextSize = 24.0f;
        this.mediumSideInset = 50.0f;
        this.mediumTopOffset = 110.0f;
        this.backgroundResId = R.drawable.gauge_background_big;
        this.needleResId = R.drawable.gauge_needle_big;
        this.scaleType = 3;
        if (!isInEditMode()) {
        	LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	inflate.inflate(R.layout.dash_gauge, this);
        }
    }
}
