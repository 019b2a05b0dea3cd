package com.norledor.forscancore.fragments;

/**
 * Lets a caller ask a fragment to redraw itself from its current model data.
 */
public interface Refreshable {
    void refresh();
}
