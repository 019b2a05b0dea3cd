/*
 * Gives access to the main model's buffered data by line and PID: the time of a line, item values,
 * per-PID min and max, the PID count and the buffer size. Each accessor fetches the model from
 * CoreActivity on first use and keeps it.
 */
package com.norledor.forscancore.model;

import com.norledor.forscancore.CoreActivity;

public class BufferModel {
    public class MinMax {
        /**
         * The array must hold the min at index 0 and the max at index 1.
         */
        MinMax(int[] src) {
            min = src[0];
            max = src[1];
        }
        public int min;
        public int max;
    }
    FSModelController model = null;
    public long lastLine = -1;
    public int step = 1;
    public int count = 10;

    public boolean isActive(int fsVersion) {
        // Only this one marker value counts as inactive; every other version is active.
        if (fsVersion == 0xCDCDDCDC)
            return false;
        return true;
    }
    public String getBufferTime(long line) {
        if (model == null)
            model = CoreActivity.getModel();
        return model.getBufferTimeForLineCore(line);
    }
    public int getItem(long line, int pid) {
        if (model == null)
            model = CoreActivity.getModel();
        return model.getItemCore(line,pid);
    }
    public MinMax getBufferMinMax(int pid) {
        if (model == null)
            model = CoreActivity.getModel();
        return new MinMax(model.getBufferMinMaxCore(pid));
    }
    public int getPidsNum() {
        if (model == null)
            model = CoreActivity.getModel();
        return model.getPIDSNumCore();
    }
    public long getBufferSize() {
        if (model == null)
            model = CoreActivity.getModel();
        return model.getBufferSize();
    }
    public void setBufferMinMax(int pid, MinMax mm) {
        if (model == null)
            model = CoreActivity.getModel();
        model.setBufferMinMaxCore(pid, mm.min, mm.max);
    }
}
