/*
 * Feeds an expandable list of DTC groups, where each group row carries a read button and a menu
 * button. Group rows expand themselves when drawn. The read button asks the main model to read
 * that module's DTCs and then redraws the list.
 */
package com.norledor.forscancore.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norledor.forscancore.AppUtils;
import com.norledor.forscancore.CoreActivity;
import com.norledor.forscancore.R;

import java.util.ArrayList;

/**
 * Each inner list is one group, a DtcInfo.Group: its module supplies the group heading, and
 * every entry is shown as a child row.
 */
public class DtcExpandableAdapter extends BaseExpandableListAdapter {

    private Context context;
    /**
     * The list is shared with the caller, and the getters index it directly, so positions must be
     * in range.
     */
    protected ArrayList<ArrayList<DtcInfo>> groups;
 
    public DtcExpandableAdapter(Context context, ArrayList<ArrayList<DtcInfo>> groups) {
        this.context = context;
        this.groups = groups;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        ArrayList<DtcInfo> chList = groups.get(groupPosition);
        return chList.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // IDs are plain positions; getCombinedChildId puts the group into the upper bits.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {

        DtcInfo dtcItem;
        // A new row is inflated only when no recycled row is given.
        if (convertView == null ) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.dtc_child_item, parent, false);
        }
        TextView item = convertView.findViewById(R.id.dtc_child_text);
        dtcItem = groups.get(groupPosition).get(childPosition);
        if (dtcItem != null) {
            // A non-empty link becomes a formatted prefix through AppUtils.formatText before the
            // text is appended. With no link, the row is reset to empty first, so a recycled row
            // drops its old text.
            if (!dtcItem.link.isEmpty()) {
                item.setText(AppUtils.formatText("%%m("+dtcItem.link+")() ", 0));
            } else
                item.setText("");
            item.append(dtcItem.text);
        } else {
            // A null entry shows a fixed error text instead of failing.
            item.setText("Some gui error");
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        ArrayList<DtcInfo> chList = groups.get(groupPosition);
        return chList.size();
    }

    @Override
    public long getCombinedChildId(long groupId, long childId) {
        // The group ID, masked to 31 bits, goes into the upper half, fixed bits 0x7000000000000000
        // are set, and the child ID is ORed into the lower bits; & ~0L leaves it unchanged.
        // Example: group 1 and child 2 give 0x7000000100000002.
        return (groupId & 0x7fffffffL) << 32 | 0x7000000000000000L | childId & ~0L;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.dtc_group_item, parent, false);
        }
        // Expanding each collapsed group as it is drawn keeps all groups open.
        if (!isExpanded) {
            ((ExpandableListView)parent).expandGroup(groupPosition);
        }

        TextView nameView = convertView.findViewById(R.id.dtc_group_text);
        // The heading names the group's module, which an empty group (a module without DTCs) has too.
        DtcInfo.Group info = (DtcInfo.Group) groups.get(groupPosition);
        if (info != null) {
            nameView.setText(info.module + " - " + info.description);
        } else
            nameView.setText("some gui error");

        ImageButton btnRead = convertView.findViewById(R.id.dtc_read_button);
        // A new listener is set on each bind, replacing the one a recycled row had; it looks the
        // group up again at click time.
        btnRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DtcInfo.Group info = (DtcInfo.Group) groups.get(groupPosition);
                if (info != null) {
                    FSModelController model = CoreActivity.getModel();
                    model.readDTC(info.module);
                    DtcExpandableAdapter.this.notifyDataSetChanged();
                }
            }
        });

        ImageButton btnMenu = convertView.findViewById(R.id.dtc_menu_button);
        // The menu button's behaviour comes from bindGroupAction.
        bindGroupAction(btnMenu,groupPosition);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    protected void bindGroupAction(ImageButton btn, int groupPosition) {
        throw null;
    }
}
