/*
 * Shows grouped ATRecords as an expandable list of check boxes and keeps the single chosen AT in
 * the controller, not in the views. setButtonCheck writes the chosen group and child into
 * ATModelController and checks the tapped box. It then redraws the list, and getChildView unchecks
 * every other row by comparing positions with that choice. Last, it refreshes the toolbar. Group
 * headers take their title from the first record's group field.
 */
package com.norledor.forscancore.model.ac;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.norledor.forscancore.R;
import com.norledor.forscancore.model.ATModelController;
import com.norledor.forscancore.model.ATModelController.ATRecord;

import java.util.ArrayList;

/**
 * Lists the ATs by group, each with a check box. One AT at a time is chosen: the controller's
 * m_iGroupCurrent / m_iChildCurrent, which the Start action runs.
 */
public class TestsExpandableListAdapter extends BaseExpandableListAdapter {

    private Context context;
    private ATModelController model;
    /**
     * Each inner list is one group, and the outer order gives the group positions that
     * m_iGroupCurrent refers to.
     */
    private ArrayList<ArrayList<ATRecord>> groups;

    public TestsExpandableListAdapter(Context context, ATModelController model, ArrayList<ArrayList<ATRecord>> groups) {
        this.context = context;
        this.model = model;
        this.groups = groups;
    }

    /**
     * Chooses the AT at this position in place of the one chosen before, and shows Start.
     */
    public void setButtonCheck(int groupPosition, int childPosition, CheckBox chb) {
        model.m_iGroupCurrent = groupPosition;
        model.m_iChildCurrent = childPosition;
        // chb may be null. The redraw that follows still checks the chosen row, because
        // getChildView compares positions.
        if (chb != null)
            chb.setChecked(true);
        // redraws the other rows unchecked
        notifyDataSetChanged();
        // Called last, once the new choice is stored in the controller.
        model.updateToolbarState();
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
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
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        }
        TextView name = convertView.findViewById(android.R.id.text1);
        // The header shows the group field of the group's first record.
        name.setText(groups.get(groupPosition).get(0).group);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.tests_child_item, parent, false);
        }
        // the check box is the row and shows the AT's name
        CheckBox chb = convertView.findViewById(R.id.testCheckBox);
        chb.setText(groups.get(groupPosition).get(childPosition).name);
        // Every bind sets the checked state, so a recycled row never keeps another AT's check.
        // With the choice (1, 2), only group 1 child 2 is checked.
        chb.setChecked(groupPosition == model.m_iGroupCurrent && childPosition == model.m_iChildCurrent);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children are selectable so that taps on AT rows reach the list.
        return true;
    }
}
