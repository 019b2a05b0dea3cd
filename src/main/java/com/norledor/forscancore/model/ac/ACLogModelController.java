/*
 * Appends the engine's log records as ListItems in arrival order and writes them as text with a
 * severity prefix.
 */
package com.norledor.forscancore.model.ac;

import com.norledor.forscancore.model.FSModelController;
import com.norledor.forscancore.model.ListItem;

import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * Component 0: the run's log, one ListItem a line.
 */
public class ACLogModelController extends ACBaseModelController {
    public ArrayList<ListItem> mLogRecordList = new ArrayList<>();

    /**
     * type: 1 ok, 2 warning, 3 error
     */
    public void addRecordFromCore(int type, String text) {
        ListItem item = new ListItem();
        item.type = type;
        item.text = text;
        mLogRecordList.add(item);
    }

    @Override
    public void clear() {
        mLogRecordList.clear();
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
        for (ListItem item : mLogRecordList) {
            String pre = "";
            // Only the three log constants get a prefix. Type 2 with "low" saves "(WARN) low\r",
            // and type 5 with "done" saves plain "done\r".
            if (item.type == FSModelController.LOG_TYPE_OK)
                pre = "(OK) ";
            else if (item.type == FSModelController.LOG_TYPE_WARNING)
                pre = "(WARN) ";
            else if (item.type == FSModelController.LOG_TYPE_ERROR)
                pre = "(ERR) ";
            // println adds the line separator after the \r, so each saved line ends with both.
            w.println(pre + item.text + "\r");
        }
    }
}
