/*
 * Lists the model's log records and lets the user save, share or clear them. The list adapter is
 * built over the controller's mLogRecordList in onCreate, and onAction tells it to redraw after
 * the list changes, whether the model or the clear dialog calls it. Saving writes a timestamped
 * text file to the app directory after a permission check, which onRequestPermissionsResult
 * reruns. Sharing writes the same text into the cache temp directory and hands it to a share.
 */
package com.norledor.forscancore;

import android.Manifest;
import android.app.Fragment;
import android.app.ListFragment;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.norledor.forscancore.model.FSGUIEvent;
import com.norledor.forscancore.model.FSModelController;
import com.norledor.forscancore.model.IconListAdapter;
import com.norledor.forscancore.model.ListItem;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;

public class LogFragment extends ListFragment implements FSModelController.ActionCallback {

    /**
     * Request code handed to ensurePermission and matched in onRequestPermissionsResult to rerun
     * the save.
     */
    private static final int EXTERNAL_STORAGE_PERMISSION_REQUEST_SAVE_LOG = 1;

    private FSModelController modelController = null;
    /**
     * Stays null when no model is available at creation.
     */
    IconListAdapter adapter = null;
    /**
     * Set each time the save menu opens, so a save rerun after a permission request reuses that
     * name.
     */
    String fileName;

    /**
     * Writes one line per record, with a prefix chosen by type: 1 gives OK, 2 gives WARN, 3 gives
     * ERR and anything else gives none. The "%s %s" format always adds a space after the prefix,
     * so a type 2 record "x" becomes "(WARN)  x" with two spaces, and an untyped one becomes " x".
     * Throws FileNotFoundException when the file cannot be created.
     */
    private void writeLogToFile(String fullName) throws FileNotFoundException {
        PrintWriter writer = new PrintWriter(fullName);
        for (ListItem item : modelController.mLogRecordList) {
            String pre = "";
            switch (item.type) {
                case 1:
                    pre = "(OK) ";
                    break;
                case 2:
                    pre = "(WARN) ";
                    break;
                case 3:
                    pre = "(ERR) ";
                    break;
                default:
                    pre = "";
            }
            writer.println(String.format("%s %s", pre, item.text));
        }
        writer.close();
    }

    /**
     * Any failure, including external storage not being mounted, turns into one SAVE_FAILED toast;
     * the success toast names the file.
     */
    private void saveLogToStorage() {
        try {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                String path = AppUtils.getAppDirectory();
                AppUtils.ensureDirectory(path);
                String fullName = path + "/" + fileName;
                writeLogToFile(fullName);
                Toast.makeText(getActivity().getBaseContext(), fileName + " " + getActivity().getString(R.string.SAVED), Toast.LENGTH_LONG).show();
            } else
                throw(new IOException());
        } catch (Exception e) {
            Toast.makeText(getActivity().getBaseContext(), getActivity().getString(R.string.SAVE_FAILED), Toast.LENGTH_LONG).show();
        }
    }
    @Override
    public void onAction(){
        // Redraws the list from the model's records; it is called by the model and after clearing.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The assignment happens inside the test, so the adapter and list are set up only when a
        // model exists.
        if ((modelController = CoreActivity.getModel()) != null) {
            adapter = new IconListAdapter(getActivity(), modelController.mLogRecordList);
            setListAdapter(adapter);
        }
        setHasOptionsMenu(true);
    }

        @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.log_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final Fragment fragment = this;
        FSGUIEvent e;
        GuiEventDialogFragment.ResultCallback c;
        String tag;

        if (item.getItemId() == R.id.MENU_SAVE) {
            android.text.format.DateFormat timeStamp = new android.text.format.DateFormat();
            fileName = "Log_" + timeStamp.format("yyyy-MM-dd_kk.mm.ss", new Date()) + ".txt";
            e = new FSGUIEvent();
            e.mLabel = getResources().getString(R.string.MENU_DIALOG_TITLE);
            e.mType = FSGUIEvent.F_TYPE_FB_REQUIRED | FSGUIEvent.F_TYPE_LIST;
            e.mButtons = FSGUIEvent.F_BUTTON_CANCEL;
            ArrayList<String> items = new ArrayList<>();
            items.add(getResources().getString(R.string.ITEM_SAVE));
            items.add(getResources().getString(R.string.ITEM_SHARE));
            // Items are indexed from 0 in add order, so item 0 is save and item 1 is share.
            e.mnItems = items.toArray(new String[items.size()]);
            c = new GuiEventDialogFragment.ResultCallback() {
                @Override
                public void onResult(int result, int item, int checkbox, String text) {
                    if (result == 1) {
                        if (item == 0) {
                            // A false return stops here; the save then runs from
                            // onRequestPermissionsResult.
                            if (!AppUtils.ensurePermission(getActivity(),fragment,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE, EXTERNAL_STORAGE_PERMISSION_REQUEST_SAVE_LOG)){
                                return;
                            }
                            saveLogToStorage();
                        } else if (item == 1) {
                            try {
                                // The share copy goes to the cache temp directory, which needs no
                                // storage permission; any error gives SHARE_FAILED.
                                String path = getActivity().getCacheDir() + "/temp/" + fileName;
                                writeLogToFile(path);
                                AppUtils.shareFiles(getActivity(), null, getResources().getString(R.string.LOG_SHARE_TITLE), null, path);
                            } catch (Exception e) {
                                Toast.makeText(getActivity().getBaseContext(), getActivity().getString(R.string.SHARE_FAILED), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            };
            tag = "LOG_SAVE_MENU_CALLBACK";
        }
        else if (item.getItemId() == R.id.MENU_CLEAR) {
            e = new FSGUIEvent();
            e.mLabel = getResources().getString(R.string.CLEAR_WARNING);
            e.mType = FSGUIEvent.F_TYPE_FB_REQUIRED | FSGUIEvent.F_TYPE_LABEL;
            e.mButtons = FSGUIEvent.F_BUTTON_YES | FSGUIEvent.F_BUTTON_NO;
            c = new GuiEventDialogFragment.ResultCallback() {
                @Override
                public void onResult(int result, int item, int checkbox, String text) {
                    // On confirmation the model's record list is emptied and onAction redraws the
                    // now empty list.
                    if (result == 1) {
                        modelController.mLogRecordList.clear();
                        onAction();
                    }
                }
            };
            tag = "LOG_CLEAR_WARNING_CALLBACK";
        }
        else
            return super.onOptionsItemSelected(item);

        // Both menu branches reach here with event, tag and callback set; any other item was
        // passed to the superclass.
        GuiEventDialogFragment alert = GuiEventDialogFragment.create(e,tag,c);
        alert.show(getFragmentManager(),"action");
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[]  permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == EXTERNAL_STORAGE_PERMISSION_REQUEST_SAVE_LOG) {
            saveLogToStorage();
        }
    }

    @Override
    public void onResume() {
        // Restores the log title whenever this fragment resumes.
        getActivity().setTitle(R.string.LOG_TITLE);
        super.onResume();
    }
}
