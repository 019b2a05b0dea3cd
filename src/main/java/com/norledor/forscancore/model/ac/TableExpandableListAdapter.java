/*
 * Exposes an ACTableModelController to an ExpandableListView. Groups are the mGroups entries, and
 * children are the {name, value} arrays in mRows at the same index. They are drawn with the
 * platform's two built-in expandable-list item layouts. The adapter reads the model's lists on
 * every call and keeps no copy, so a change in the model shows only after notifyDataSetChanged.
 */
package com.norledor.forscancore.model.ac;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

/**
 * Shows a table model's groups, each row as name and value. A null model shows nothing.
 */
public class TableExpandableListAdapter extends BaseExpandableListAdapter {

    private Context context;
    private ACTableModelController model;

    public TableExpandableListAdapter(Context context, ACTableModelController model) {
        this.context = context;
        this.model = model;
    }

    @Override
    public int getGroupCount() {
        // Only the group count checks for a null model. With 0 groups, the list asks nothing else.
        return model == null ? 0 : model.mGroups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return model.mRows.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return model.mGroups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return model.mRows.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions and hasStableIds is false, so ids shift when groups or rows are
        // added or cleared.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Views are recycled: convertView is inflated only the first time, and its text is set on
        // every call.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        }
        TextView name = convertView.findViewById(android.R.id.text1);
        name.setText(model.mGroups.get(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(android.R.layout.simple_expandable_list_item_2, parent, false);
        }
        // row[0] goes to text1 and row[1] to text2 of simple_expandable_list_item_2.
        String[] row = model.mRows.get(groupPosition).get(childPosition);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(row[0]);
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(row[1]);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Rows are for display only and cannot be selected.
        return false;
    }
}
