/*
 * Shows list items in reverse list order, each as a text row with an icon chosen by its log type.
 */
package com.norledor.forscancore.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norledor.forscancore.R;

import java.util.ArrayList;

public class IconListAdapter extends ArrayAdapter<ListItem> {
	private final Context context;
	private final ArrayList<ListItem> items;

	public IconListAdapter(Context context, ArrayList<ListItem> items) {
		super(context, R.layout.icon_list_item, items);
		this.context = context;
		this.items = items;

	}

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
        // reuse views
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.icon_list_item, parent, false);

        }
		// Position 0 maps to the last item: with 5 items, position 0 shows index 4 and position 4
		// shows index 0.
		ListItem item = items.get(items.size() - position - 1);
        // Warning and error types get their own icons; any other type keeps the default.
        int iconId = R.drawable.list_icon_default;
		if (item.type == FSModelController.LOG_TYPE_WARNING)
            iconId = R.drawable.list_icon_type2;
        else if (item.type == FSModelController.LOG_TYPE_ERROR)
            iconId = R.drawable.list_icon_type3;

        TextView v = convertView.findViewById(R.id.icon_list_text);
        // The icon goes on the left side of the text, with no top, right or bottom drawable.
        v.setCompoundDrawablesWithIntrinsicBounds(iconId,0,0,0);
        v.setText(item.text);

		return convertView;
	}
}
