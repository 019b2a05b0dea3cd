/*
 * Shows the profile's PIDs as a grid of dial gauges and pushes sampled values straight into the
 * dials on screen. Column width comes from pidScale and the screen density. A sample is matched to
 * a dial by using its PID id as the grid position, and dials scrolled out of view are skipped. A
 * tap shows the PID description while measuring and otherwise opens profile editing.
 */
package com.norledor.forscancore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.norledor.forscancore.gui.DashGauge;
import com.norledor.forscancore.model.DashGaugeAdapter;
import com.norledor.forscancore.model.PidModel;

public class GaugeGridFragment extends PidsFragment {
    DashGaugeAdapter gaugeAdapter;

    /**
     * pidScale 1 to 4 picks 88, 116, 176 or 232 and any other value 352, then multiplies by
     * density; scale 2 at density 1.5 gives 174 pixels.
     */
    private int gaugeColumnWidth() {
        float width;

        if (pidScale == 1)
            width = 88;
        else if (pidScale == 2)
            width = 116;
        else if (pidScale == 3)
            width = 176;
        else if (pidScale == 4)
            width = 232;
        else
            width = 352;

        return (int) (width * density);
    }

    protected boolean isStartAllowed() {
        // Subclasses must override this; the base version throws AbstractMethodError.
        throw new AbstractMethodError();
    }

    @Override
    public void onAction() {
        super.onAction();
        gaugeAdapter.notifyDataSetInvalidated();
    }

    @Override
    public void onPidSampled(int id, int value, long timestamp, boolean alive, boolean isManual) {
        if (null == pidsModel)
            return;

        PidModel.PidItem item = pidsModel.profilePids.get(id);
        if (null == item)
            return;
        // Once an item has a value, manual samples arriving within 100 timestamp units of the last
        // stored one are dropped; the first value always passes.
        if (null != item.lastValue && isManual && 100 >= (timestamp - item.timestamp))
            // skip, do not update manual values too frequently
            return;

        // The id doubles as the adapter position: id 7 with first visible position 4 selects child
        // 3, and an id outside the visible range yields null.
        DashGauge gauge = (DashGauge) gridView.getChildAt
                (id - gridView.getFirstVisiblePosition());
        if (null == gauge)
            /* skip this value, as the dial is scrolled out of visible
             * area */
            return;

        Integer updateValue = null;
        // A sample that is not alive clears the dial with a null value.
        if (alive)
            updateValue = value;

        gauge.setValue(updateValue, false);
        // Value and time are stored only for drawn dials, so the throttle above compares against
        // the last value actually shown.
        item.lastValue = updateValue;
        item.timestamp = timestamp;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.gauge_grid_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a PID model an error dialog is shown and no grid is built.
        if (null == pidsModel) {
            ((CoreActivity) getActivity()).showErrorDialog(-8);
            return;
        }

        gridView = (GridView) view.findViewById(R.id.gaugeGridView);
        gridView.setColumnWidth(gaugeColumnWidth());

        gaugeAdapter = new DashGaugeAdapter(pidsModel, getActivity(),
                pidsModel.profilePids, pidScale);
        gridView.setAdapter(gaugeAdapter);
        gridView.setOnTouchListener(touchListener);

        // Pivot at the top-left corner, so any scaling of the grid grows from there.
        gridView.setPivotX(0);
        gridView.setPivotY(0);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                final PidModel.PidItem item =
                        (PidModel.PidItem) gridView.getItemAtPosition(position);

                if (pidsModel.isMeasuring()) {
                    showToast(item.description);
                } else {
                    showUpdateProfileFragment(item);
                }
            }

        });
    }
}
