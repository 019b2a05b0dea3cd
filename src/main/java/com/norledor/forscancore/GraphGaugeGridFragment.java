/*
 * Shows each profile PID as a GraphGauge cell in a grid whose column width follows pidScale and
 * screen density. onViewCreated builds the grid and GraphGaugeAdapter from pidsModel, or shows
 * error dialog -8 when there is no model. onPidSampled pushes each sample to the visible gauge at
 * its screen position. It records on the PidItem what was drawn and when, and later forced samples
 * are throttled against that record. Tapping a cell shows the PID's description while measuring;
 * otherwise it opens profile editing and resets the PID's extremes.
 */
package com.norledor.forscancore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.norledor.forscancore.gui.GraphGauge;
import com.norledor.forscancore.model.GraphGaugeAdapter;
import com.norledor.forscancore.model.PidModel;

/**
 * Grid of graphical gauges based on GraphGauge
 * to display the PIDs from the model
 */
public class GraphGaugeGridFragment extends PidsFragment {

    /**
     * Null until onViewCreated has built the grid with a model, and onAction uses it without a
     * check.
     */
    GraphGaugeAdapter adapter;

    /**
     * Subclasses must override this; the base version throws AbstractMethodError.
     */
    protected boolean isStartAllowed() {
        throw new AbstractMethodError();
    }

    /**
     * Compute the width of each grid cell
     */
    private int computeColumnWidth() {
        float width;
        // pidScale 1-4 select a width in dp, and anything else gives 850. Density converts to
        // pixels, e.g. scale 2 at density 2.0 gives 600 px.
        if (pidScale == 1)
            width = 200;
        else if (pidScale == 2)
            width = 300;
        else if (pidScale == 3)
            width = 430;
        else if (pidScale == 4)
            width = 600;
        else
            width = 850;
        return (int)(width * density);
    }

    @Override
    public void onAction() {
        // Invalidating makes the grid rebuild every cell, so a new layout applies at once.
        super.onAction();
        // update changes to the layout on-the-fly without restarting the app
        adapter.notifyDataSetInvalidated();
    }

    @Override
    public void onPidSampled(int scrpos, int value, long updateTime, boolean hasValue, boolean force) {
        // Samples can arrive with no model or for a position with no PID, and both are ignored.
        if (pidsModel == null)
            return;
        PidModel.PidItem pid = pidsModel.profilePids.get(scrpos);
        if (pid == null)
            return;

        // Unforced samples always draw. Forced ones draw only when nothing was drawn yet or more
        // than 40 time units passed since the last drawn sample.
        if (pid.lastValue == null || (!force || (updateTime - pid.timestamp > 40))) {
            // refresh until the gauge reports nothing more to do
            GraphGauge v = (GraphGauge) gridView.getChildAt(scrpos - gridView.getFirstVisiblePosition());
            // getChildAt indexes visible children only, so off-screen positions give null, and
            // neither value nor timestamp is stored.
            if (v != null) {
                Integer val = null;
                if (hasValue)
                    val = Integer.valueOf(value);
                v.updateValue(val);
                // refresh is called with the same position until it returns false, and the loop
                // has no other exit.
                while (v.refresh(scrpos))
                    ;
                // These two fields feed the 40-unit test. If the last draw was at 100, a forced
                // sample at 140 is skipped and one at 141 draws. A sample without a value stores
                // null, so the next forced sample always draws.
                pid.lastValue = val;
                pid.timestamp = updateTime;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance)  {
        return inflater.inflate(R.layout.gauge_grid_fragment, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstance) {
        super.onViewCreated(v, savedInstance);
        if (pidsModel == null) {
            ((CoreActivity) getActivity()).showErrorDialog(-8);
            return;
        }
        gridView = (GridView) v.findViewById(R.id.gaugeGridView);

        gridView.setColumnWidth(computeColumnWidth());

        adapter = new GraphGaugeAdapter(pidsModel, getActivity(), pidsModel.profilePids, pidScale);
        gridView.setAdapter(adapter);
        gridView.setOnTouchListener(touchListener);
        // Any scale on the grid is anchored at its top-left corner.
        gridView.setPivotX(0);
        gridView.setPivotY(0);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view,
                                    int position, long id)
            {
                // Items come from the adapter, so the PidItem is the one the tapped cell shows.
                PidModel.PidItem item = (PidModel.PidItem) gridView.getItemAtPosition(position);
                if (pidsModel.isMeasuring())
                    showToast(item.description);
                else
                {
                    showUpdateProfileFragment(item);
                    // These sentinels make the next sample replace both extremes.
                    item.maxSeen = Integer.MIN_VALUE;
                    item.minSeen = Integer.MAX_VALUE;
                }
            }
        });

    }

}
