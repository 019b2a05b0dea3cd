/*
 * Builds a table from the engine's calls. addGroupFromCore opens a group and addRowFromCore fills
 * the newest one. saveDataToTxt writes each group name followed by its rows, indented.
 */
package com.norledor.forscancore.model.ac;

import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * Type 7: named groups of name/value rows (shown in the "tabTable" tab).
 */
public class ACTableModelController extends ACBaseModelController {
    /**
     * Parallel to mRows: index i of both lists is the same group, and the two always grow and
     * clear together.
     */
    public ArrayList<String> mGroups = new ArrayList<>();
    // rows of each group, each {name, value}
    public ArrayList<ArrayList<String[]>> mRows = new ArrayList<>();

    public ACTableModelController() {
        mTabName = "tabTable";
    }

    public void addGroupFromCore(String name) {
        mGroups.add(name);
        mRows.add(new ArrayList<String[]>());
    }

    /**
     * Adds to the last group; a row before any group opens an unnamed one.
     */
    public void addRowFromCore(String name, String value) {
        if (mGroups.isEmpty())
            addGroupFromCore("");
        // Group "A", row x, group "B", row y puts y in B only, because rows always go to the
        // newest group.
        mRows.get(mRows.size() - 1).add(new String[] {name, value});
    }

    @Override
    public void clear() {
        mGroups.clear();
        mRows.clear();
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
        for (int i = 0; i < mGroups.size(); i++) {
            // Group "A" with row {x, 1} saves as "A\r" and then "  x: 1\r".
            w.println(mGroups.get(i) + "\r");
            for (String[] row : mRows.get(i))
                w.println("  " + row[0] + ": " + row[1] + "\r");
        }
    }
}
