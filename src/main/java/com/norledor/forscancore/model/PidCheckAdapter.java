/*
 * Shows the model's PIDs as checkable rows and filters them by text. getView draws the display
 * name, with a module prefix when the combined module is active, and any description after it. It
 * ticks the box when the item's uniqueId is in the model's checkedIds, then hands the box to
 * bindCheckBox for wiring. The filter always searches the full model.pids list, not the rows on
 * screen, and its result replaces the adapter's items list.
 */
package com.norledor.forscancore.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.TextView;

import com.norledor.forscancore.R;
import com.norledor.forscancore.model.PidModel.PidItem;

import java.util.ArrayList;

public class PidCheckAdapter extends ArrayAdapter<PidItem> {

	protected final Context context;
	protected ArrayList<PidItem> items;
	protected final PidModel model;

	protected boolean showModuleName = false;

	public PidCheckAdapter(PidModel m, Context context, ArrayList<PidItem> items) {
		super(context, R.layout.pid_check_item, items);
		this.context = context;
		this.items = items;
		this.model = m;
		// Module prefixes appear only when the model's current module is the combined all-module
		// record. The flag is read once here and never refreshed.
		this.showModuleName = m.isAllModule();
	}

	@Override
	public PidItem getItem(int position) {
		// This reads the items field, which the filter may have replaced, not the list given to
		// the superclass.
		return items.get(position);
	}

	// meant to be overridden by subclasses
	protected void bindCheckBox(CheckBox c, PidItem p) {
		// `throw null` raises a NullPointerException, so getView fails unless a subclass overrides
		// this.
		throw null;
	}

	@Override
	public int getCount() {
		// The count follows the possibly filtered items list, like getItem and getView.
		return items.size();
	}

	@Override
	public Filter getFilter() {

		return new Filter() {

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Only the reference is swapped, so model.pids is untouched. notifyDataSetChanged
				// then redraws from the filtered list.
				items = (ArrayList<PidItem>) results.values;
				notifyDataSetChanged();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {

				FilterResults results = new FilterResults();
				ArrayList<PidItem> fList = new ArrayList<PidItem>();

				final CharSequence chars = constraint.toString().toLowerCase();

				for (int n = 0; n < model.pids.size(); n++) {
					PidItem entry = model.pids.get(n);

					// An entry matches on its display name, with the same prefix choice as the
					// rows, or on a non-null description. Both sides are lowercased, so "rpm"
					// matches "ECU.RPM".
					if (entry.getDisplayName(showModuleName).toLowerCase().contains(chars.toString())
							|| (entry.description != null
									&& entry.description.toLowerCase().contains(chars.toString()))) {

						fList.add(entry);
					}
				}

				results.count = fList.size();
				results.values = fList;

				return results;
			}
		};
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.pid_check_item, parent, false);
		}

		PidItem p = items.get(position);

		TextView nameText = (TextView) convertView.findViewById(R.id.pidName);
		nameText.setTextColor(-3289651);

		nameText.setText(p.getDisplayName(this.showModuleName));
		if (p.description != null && !p.description.isEmpty()) {
			nameText.append(" - ");
			nameText.append(p.description);
		}

		CheckBox chkBox = (CheckBox) convertView.findViewById(R.id.pidCheck);
		// The old listener is cleared before setChecked, so a recycled row's listener doesn't fire
		// for this item's state. bindCheckBox attaches the new listener afterwards.
		chkBox.setOnCheckedChangeListener(null);
		chkBox.setChecked(this.model.checkedIds.contains(p.uniqueId));

		bindCheckBox(chkBox, p);
		return convertView;
	}
}
