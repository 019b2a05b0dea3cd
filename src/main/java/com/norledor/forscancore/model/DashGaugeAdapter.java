/*
 * Shows each PID item as a dash gauge row. The row layout follows the gauge type and the color
 * follows the model's instrument color setting; then the item and its last value are bound to the
 * gauge view.
 */
package com.norledor.forscancore.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.norledor.forscancore.AppUtils;
import com.norledor.forscancore.R;
import com.norledor.forscancore.gui.DashGauge;

import java.util.ArrayList;

public class DashGaugeAdapter extends ArrayAdapter<PidModel.PidItem> {
    private final Context context;
    private final ArrayList<PidModel.PidItem> items;
    private final PidModel model;
    private final int gaugeType;
    private final int instrumentColor;

    public DashGaugeAdapter(PidModel model, Context context, ArrayList<PidModel.PidItem> items, int gaugeType) {
        super(context, R.layout.gauge_list_item, items);
        this.context = context;
        this.items = items;
        this.model = model;
        this.gaugeType = gaugeType;
        // The color setting is read once here, so a later change in the model needs a new adapter.
        instrumentColor = model.getInstrumentColor();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        boolean bRefresh;

        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int gid = R.layout.dash_gauge_default;
            // Types 5, 4, 3 and 1 have their own layouts; every other value uses the default.
            if (gaugeType == 5)
                gid = R.layout.dash_gauge_5;
            else if (gaugeType == 4)
                gid = R.layout.dash_gauge_4;
            else if (gaugeType == 3)
                gid = R.layout.dash_gauge_3;
            else if (gaugeType == 1)
                gid = R.layout.dash_gauge_1;

            rowView = inflater.inflate(gid, parent, false);
            // bRefresh tells bindGauge whether the view is a recycled row rather than a freshly
            // inflated one.
            bRefresh = false;
        } else {
         bRefresh = true;
        }
        PidModel.PidItem item =  items.get(position);
        int iColor;
        // Settings 2 to 9 pick the chart color at setting minus 2 (3 gives color 1), 1 gives
        // opaque white, and any other value colors each row by its position.
        if (instrumentColor > 1 && instrumentColor < 10)
            iColor = AppUtils.getChartColor(instrumentColor-2);
        else if (instrumentColor == 1)
            iColor = 0xFFFFFFFF;
        else
            iColor = AppUtils.getChartColor(position);
        DashGauge view =  rowView.findViewById(R.id.dash_gauge);
        view.bindGauge(item,model,iColor,bRefresh,position);
        view.setValue(item.lastValue,true);
        return rowView;
    }
}
