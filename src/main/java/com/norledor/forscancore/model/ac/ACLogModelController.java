package com.norledor.forscancore.model.ac;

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
            if (item.type == 1)
                pre = "(OK) ";
            else if (item.type == 2)
                pre = "(WARN) ";
            else if (item.type == 3)
                pre = "(ERR) ";
            w.println(pre + item.text + "\r");
        }
    }
}
