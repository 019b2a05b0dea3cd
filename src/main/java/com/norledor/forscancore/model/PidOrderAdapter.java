/*
 * Lists the model's profile PIDs in order below a header row, and lets the user delete or reorder
 * them. Position 0 is always the header, so adapter positions are one ahead of items indexes.
 * Header views are tagged 0 and item views with their position, which lets getView tell a recycled
 * header from a recycled item. Deletes and moves edit model.profilePids directly and then redraw.
 */
package com.norledor.forscancore.model;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norledor.forscancore.AppUtils;
import com.norledor.forscancore.CoreActivity;
import com.norledor.forscancore.R;
import com.norledor.forscancore.model.PidModel.PidItem;

import java.util.ArrayList;

public class PidOrderAdapter extends ArrayAdapter<PidItem> {

	private final Context context;
	private final ArrayList<PidItem> items;

	private boolean showModuleName = false;
	private final PidModel model;

	public PidOrderAdapter(PidModel m, Context context, ArrayList<PidItem> items) {
		super(context, android.R.layout.simple_list_item_activated_1, items);
		this.context = context;
		this.items = items;
		this.model = m;
		this.showModuleName = (m.isAllModule());
	}

	@Override
	public PidItem getItem(int position) {
		// Adapter position 1 is items index 0, because position 0 is the header.
		return items.get(position - 1);
	}

	// one extra row for the header
	@Override
	public int getCount() {
		return super.getCount() + 1;
	}

	/**
	 * An nInsertAfter of -2 appends to the end, and any other negative value inserts at the front.
	 * The item is inserted first and the old copy removed after, and nIndex shifts when the insert
	 * landed before it. Moving index 3 of [A,B,C,D] after 0 gives [A,D,B,C,D], then removing index
	 * 4 leaves [A,D,B,C].
	 */
	public void movePid(int nIndex, int nInsertAfter) {

		if (nInsertAfter == -2) {
			this.model.profilePids.add(this.model.profilePids.get(nIndex));
		} else {
			if (nInsertAfter < 0) {
				nInsertAfter = -1;
			}
			this.model.profilePids.add(nInsertAfter + 1, this.model.profilePids.get(nIndex));
			if (nIndex > nInsertAfter) {
				nIndex++;
			}
		}
		this.model.profilePids.remove(nIndex);
		notifyDataSetChanged();
	}

	public View createHeaderView(View convertView, ViewGroup parent) {

		// Views with a nonzero tag are item rows and are not reused as the header.
		if (convertView == null || (Integer) convertView.getTag() != 0) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.pid_order_header, parent, false);
			convertView.setTag(0);
		}
		convertView.setBackgroundColor(-13289923);
		TextView nameText = (TextView) convertView.findViewById(R.id.headerTitle);
		nameText.setTextColor(Color.WHITE);
		nameText.setText(R.string.pidProfileHeader);
		nameText.append(" ");

		String name = "";
		// In the combined module the title comes from a core resource. Otherwise it is the current
		// module's name, which must be set.
		if (this.showModuleName) {
			name = CoreActivity.getModel().loadResourceFromCore(10039);
		} else if (this.model != null) {
			name = this.model.currentModule.name;
		} else {
			name = "Error";
		}

		nameText.append(AppUtils.formatText(" %%m(" + name + ")()", 0));

		return convertView;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (position == 0) {
			return createHeaderView(convertView, parent);
		}

		// A recycled header, tagged 0, is replaced with a freshly inflated item view.
		if (convertView == null || (Integer) convertView.getTag() == 0) {
			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.pid_order_item, parent, false);
			convertView.setTag(position);
		}

		final int index = position - 1;
		PidItem p = items.get(index);

		TextView nameText = (TextView) convertView.findViewById(R.id.pidName);
		nameText.setTextColor(-3289651);

		nameText.setText(p.getDisplayName(this.showModuleName));
		if (p.description != null && !p.description.isEmpty()) {
			nameText.append(" - ");
			nameText.append(p.description);
		}

		ImageButton deleteButton = (ImageButton) convertView.findViewById(R.id.deleteButton);
		// The listener captures this row's index when the row is bound. It removes whatever sits
		// at that index in model.profilePids when clicked.
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				model.profilePids.remove(index);
				notifyDataSetChanged();
			}
		});

		final View rowView = convertView;
		ImageButton dragButton = (ImageButton) convertView.findViewById(R.id.dragHandle);
		// Touching the drag handle starts a long click on the whole row and consumes the down
		// event. Other actions pass through.
		dragButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					rowView.performLongClick();
					return true;
				}
				return false;
			}
		});
		return convertView;
	}

	@Override
	public void notifyDataSetChanged() {
		// The module-prefix flag is recomputed before every redraw, since the model's current
		// module may have changed since construction.
		this.showModuleName = (model.isAllModule());
		super.notifyDataSetChanged();
	}
}
