/*
 * Collects the engine's DTC descriptions in arrival order. clear empties the list and
 * saveDataToTxt writes it out.
 */
package com.norledor.forscancore.model.ac;

import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * Type 2: the DTCs a run reports, one formatted description each (shown in the "tabDTC" tab).
 */
public class ACDTCModelController extends ACBaseModelController {
    public ArrayList<String> mDTCDescriptionsList = new ArrayList<>();

    public ACDTCModelController() {
        mTabName = "tabDTC";
    }

    /**
     * Each description is shown as a line of its own.
     */
    public void addDescriptionFromCore(String text) {
        // The newline added here is trimmed again on save, so saved lines end only in the \r that
        // saveDataToTxt adds.
        mDTCDescriptionsList.add(text + "\n");
    }

    @Override
    public void clear() {
        mDTCDescriptionsList.clear();
    }

    @Override
    public boolean isClearSupported() {
        return true;
    }

    @Override
    public boolean isSaveSupported() {
        return true;
    }

    @Override
    public void saveDataToTxt(PrintWriter w) {
        // trim also drops spaces at either end of the engine's text, so " P0001 " saves as
        // "P0001\r".
        for (String s : mDTCDescriptionsList)
            w.println(s.trim() + "\r");
    }
}
