/*
 * Largest graph gauge, which changes only the layout constants (stroke 3, width 312, top offset
 * 68, label height 56, padding 7) and inflates its own layout. The base constructor calls this
 * override before setSeries can use them.
 */
package com.norledor.forscancore.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.norledor.forscancore.R;

public class GraphGaugeHuge extends GraphGauge {

	public GraphGaugeHuge(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void initLayout(Context context) {
		strokeWidth=3;
		gaugeWidth = 312;
		topOffset = 68;
		labelHeight = 56;
		padding = 7;
		if (!this.isInEditMode()) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.graph_gauge_huge, this);
		}	}
}
