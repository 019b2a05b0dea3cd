/*
 * Larger graph gauge that changes only the layout constants (stroke 1.5, width 153, top offset 33,
 * label height 28, padding 5) and inflates its own layout. The base constructor calls this
 * override, so the constants are set before setSeries.
 */
package com.norledor.forscancore.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.norledor.forscancore.R;

public class GraphGaugeBig extends GraphGauge {

	public GraphGaugeBig(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void initLayout(Context context) {
		strokeWidth=1.5f;
		gaugeWidth = 153;
		topOffset = 33;
		labelHeight = 28;
		padding = 5;
		if (!this.isInEditMode()) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.graph_gauge_big, this);
		}	}

	
	
}
