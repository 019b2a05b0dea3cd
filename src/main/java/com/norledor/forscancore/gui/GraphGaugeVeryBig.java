/*
 * Graph gauge sized between the big and huge ones, which changes only the layout constants (stroke
 * 2, width 219, top offset 47, label height 40, padding 6) and inflates its own layout. The base
 * constructor calls this override before setSeries.
 */
package com.norledor.forscancore.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.norledor.forscancore.R;

public class GraphGaugeVeryBig extends GraphGauge {

	public GraphGaugeVeryBig(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void initLayout(Context context) {
		strokeWidth=2;
		gaugeWidth = 219;
		topOffset = 47;
		labelHeight = 40;
		padding = 6;
		if (!this.isInEditMode()) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.graph_gauge_very_big, this);
		}
	}
}
