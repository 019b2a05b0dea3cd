/*
 * Draws each PID as a name row with its latest value, formatted with its unit by the model, or " -
 * " when it has none. The view mode given at construction picks one of five row layouts. The
 * instrument color preference is read once when the adapter is built and sets the value text
 * color.
 */
package com.norledor.forscancore.model;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norledor.forscancore.AppUtils;
import com.norledor.forscancore.R;
import com.norledor.forscancore.model.PidModel.PidItem;

import java.util.ArrayList;

public class PidValueAdapter extends ArrayAdapter<PidItem> {

	private final Context context;
	private final ArrayList<PidItem> items;
	private final PidModel model;
	private final int viewMode;
	private final int instrumentColor;

	public PidValueAdapter(PidModel m, Context context, ArrayList<PidItem> items, int mode) {
		super(context, R.layout.pid_value_item, items);
		this.context = context;
		this.items = items;
		this.model = m;
		this.viewMode = mode;
		this.instrumentColor = this.model.getInstrumentColor();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Modes 5, 4, 3 and 1 have their own layouts, and any other mode uses the default one.
			// Recycled views always match because viewMode is final.
			int id = (this.viewMode == 5) ? R.layout.pid_value_item_mode5
					: ((this.viewMode == 4) ? R.layout.pid_value_item_mode4
							: ((this.viewMode == 3) ? R.layout.pid_value_item_mode3
									: ((this.viewMode == 1) ? R.layout.pid_value_item_mode1 : R.layout.pid_value_item)));
			convertView = inflater.inflate(id, parent, false);
		}

		PidItem p = items.get(position);

		TextView nameText = (TextView) convertView.findViewById(R.id.pidName);
		nameText.setTextColor(-3684404);

		nameText.setText(p.name);
		if (p.description != null && !p.description.isEmpty()) {
			nameText.append(" - ");
			nameText.append(p.description);
		}

		// instrumentColor 2..9 picks a fixed chart color, 0..7. 1 uses white. Any other value colors
		// rows by position.
		int nColor;
		int n = this.instrumentColor;
		// For example, 4 gives chart color 2, while 0 colors the row at position 3 with chart
		// color 3.
		if (n > 1 && n < 10) {
			nColor = AppUtils.getChartColor(n - 2);
		} else if (n == 1) {
			nColor = Color.WHITE;
		} else {
			nColor = AppUtils.getChartColor(position);
		}

		TextView pidText = (TextView) convertView.findViewById(R.id.pidValue);
		pidText.setTextColor(nColor);
		// seekBuffer sets lastValue only for active samples, so null means there is no current
		// value to show.
		if (p.lastValue == null) {
			pidText.setText(" - ");
		} else {
			pidText.setText(this.model.calcPidWithUnit(p, p.lastValue));
		}

		return convertView;
	}
}
