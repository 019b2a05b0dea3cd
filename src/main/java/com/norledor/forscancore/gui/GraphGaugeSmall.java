/*
 * Smallest graph gauge, which changes only the layout constants (stroke 1, width 74, top offset
 * 16, label height 14, padding 3) and inflates its own layout. The base constructor calls this
 * override before setSeries can use them.
 */
package com.norledor.forscancore.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.norledor.forscancore.R;

public class GraphGaugeSmall extends GraphGauge {

	public GraphGaugeSmall(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void initLayout(Context context) {
		strokeWidth=1.0f;
		gaugeWidth = 74;
		topOffset = 16;
		labelHeight = 14;
		padding = 3;
		if (!this.isInEditMode()) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.graph_gauge_small, this);
		}
	}

}
