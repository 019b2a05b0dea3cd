/*
 * Keeps the latest progress the engine reported.
 */
package com.norledor.forscancore.model.ac;

/**
 * Component 1: the run's progress, iCurrent in tenths of a percent (0..1000) out of iTotal.
 */
public class ACProgressModelController extends ACBaseModelController {
    public int iCurrent = 0;
    public int iTotal = 1000;

    public void setProgressFromCore(int current, int total) {
        // Out-of-range values are clamped: 1200 becomes 1000 and -5 becomes 0. The total is stored
        // as given.
        iCurrent = Math.max(0, Math.min(current, 1000));
        iTotal = total;
    }

    @Override
    public void clear() {
        iCurrent = 0;
    }
}
