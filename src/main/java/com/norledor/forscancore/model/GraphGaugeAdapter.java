/*
 * Shows each PID item as a graph gauge row. The layout follows the gauge type and the series color
 * follows the model's instrument color setting. The gauge is then given the item's last value,
 * refreshed, and has its limits updated before the row is returned.
 */
package com.norledor.forscancore.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.norledor.forscancore.AppUtils;
import com.norledor.forscancore.R;
import com.norledor.forscancore.gui.GraphGauge;

import java.util.ArrayList;

public class GraphGaugeAdapter extends ArrayAdapter<PidModel.PidItem> {
    private final ArrayList<PidModel.PidItem> items;
    private final Context context;
    private final int gaugeType;
    private final int instrumentColor;
    private final PidModel model;

    public GraphGaugeAdapter(PidModel model, Context context, ArrayList<PidModel.PidItem> items, int gaugeType) {
        // Resource 0 is passed because getView inflates its own layout according to the gauge
        // type.
        super(context,0, items);
        this.context = context;
        this.items = items;
        this.model = model;
        this.gaugeType = gaugeType;
        // The color setting is read once at construction, so setting changes need a new adapter.
        instrumentColor = model.getInstrumentColor();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;

        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int gid = R.layout.graph_gauge_default;
            // Types 5, 4, 3 and 1 map to their own layouts, and all other types use the default.
            if (gaugeType == 5)
                gid = R.layout.graph_gauge_5;
            else if (gaugeType == 4)
                gid = R.layout.graph_gauge_4;
            else if (gaugeType == 3)
                gid = R.layout.graph_gauge_3;
            else if (gaugeType == 1)
                gid = R.layout.graph_gauge_1;
            rowView = inflater.inflate(gid, parent, false);
        } 
        PidModel.PidItem item =  items.get(position);
        int iColor;
        // Values 2 to 9 select the chart color at value minus 2, 1 gives opaque white, and other
        // values color each row by its position.
        if (instrumentColor > 1 && instrumentColor < 10)
            iColor = AppUtils.getChartColor(instrumentColor-2);
        else if (instrumentColor == 1)
            iColor = 0xFFFFFFFF;
        else
            iColor = AppUtils.getChartColor(position);
        GraphGauge view =  rowView.findViewById(R.id.graph_gauge);
        view.setSeries(item, model, iColor, position);
        view.updateValue(item.lastValue);
        // refresh until the gauge reports nothing more to update
        while(view.refresh(position));
        // Limits are updated only after the refresh loop ends.
        view.updateLimits();
        return rowView;
    }
}
