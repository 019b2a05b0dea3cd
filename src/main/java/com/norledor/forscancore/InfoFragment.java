/*
 * Shows adapter, vehicle and per-module information from the shared model controller as scrollable
 * text, and offers two option menus through dialogs. The save menu writes the shown text either to
 * a timestamped file in the app directory on external storage or to a cache file that is then
 * shared. The service menu clears the cache, copies or emails the cached log files, or removes
 * them. Menu choices arrive through GuiEventDialogFragment callbacks, and storage writes first
 * pass a permission check, with onRequestPermissionsResult rerunning the matching action by
 * request code.
 */
package com.norledor.forscancore;

import android.Manifest;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Environment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.norledor.forscancore.model.FSGUIEvent;
import com.norledor.forscancore.model.FSModelController;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;

public class InfoFragment extends Fragment implements FSModelController.ActionCallback {

    /**
     * Request codes passed to ensurePermission and matched in onRequestPermissionsResult to pick
     * which write to rerun.
     */
    private static final int EXTERNAL_STORAGE_PERMISSION_REQUEST_SAVE_INFO = 1;
    private static final int EXTERNAL_STORAGE_PERMISSION_REQUEST_COPY_LOGS = 2;

    /**
     * Taken from CoreActivity.getModel in onCreate; it may stay null, which populateInfo and the
     * clear-cache callback check for.
     */
    private FSModelController modelController = null;
    /**
     * Set when the save menu opens, before any dialog choice, so the save, share and
     * permission-result paths all use the same timestamped name.
     */
    String fileName;
    /**
     * Kept from onCreateView so that save and share can read the displayed text.
     */
    TextView infoView;

    /**
     * Asks for confirmation with a yes/no dialog; the cache is cleared only when the dialog
     * reports result 1 and a controller is present.
     */
    private void confirmClearCache() {
        FSGUIEvent e = new FSGUIEvent();
        e.mLabel = getResources().getString(R.string.CLEAR_WARNING);
        e.mType = FSGUIEvent.F_TYPE_FB_REQUIRED | FSGUIEvent.F_TYPE_LABEL;
        e.mButtons = FSGUIEvent.F_BUTTON_YES | FSGUIEvent.F_BUTTON_NO;
        GuiEventDialogFragment alert = GuiEventDialogFragment.create(e,"CACHE_CLEAR_WARNING_CALLBACK",new GuiEventDialogFragment.ResultCallback(){
            @Override
            public void onResult(int result, int item, int checkbox, String text) {
                if (result == 1)
                    if (modelController != null){
                        modelController.clearCache();
                    }
            }
        }
        );
        alert.show(getFragmentManager(),"action");

    }

    /**
     * Log files are removed only while the controller reports no connection; otherwise a
     * cancel-only dialog says they are in use and nothing is deleted.
     */
    private void clearLogFiles() {
        if (!modelController.mbConnected) {
            modelController.removeLogFiles(getActivity().getCacheDir() + "/log");
        }
        else {

            FSGUIEvent e = new FSGUIEvent();
            e.mLabel = getResources().getString(R.string.LOG_FILES_IN_USE);
            e.mType = FSGUIEvent.F_TYPE_LABEL;
            e.mButtons = FSGUIEvent.F_BUTTON_CANCEL;
            GuiEventDialogFragment.create(e,null,null).show(getFragmentManager(),"action");
        }
    }

    /**
     * Needs the main log in the cache log directory; without it a not-found dialog is shown and
     * nothing is copied.
     */
    private void copyLogsToStorage() {
        String srcPath = getActivity().getCacheDir() + "/log/FORScan.log";
        String srcDumpPath = getActivity().getCacheDir() + "/log/dump.bin";
        File f = new File(srcPath);
        if (!f.exists()) {
            FSGUIEvent e = new FSGUIEvent();
            e.mLabel = getResources().getString(R.string.LOG_NOT_FOUND);
            e.mType = FSGUIEvent.F_TYPE_LABEL;
            e.mButtons = FSGUIEvent.F_BUTTON_CANCEL;
            GuiEventDialogFragment.create(e,null,null).show(getFragmentManager(),"action"); }
        else {
            try {
                // Unmounted storage and a failed log copy both throw IOException, so every failure
                // ends in the same SAVE_FAILED toast.
                String state = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(state)) {
                    String path = AppUtils.getAppDirectory();
                    // Creates the app directory and then its log subdirectory, since the copy
                    // target sits two levels down.
                    AppUtils.ensureDirectory(path);
                    path += "/log";
                    AppUtils.ensureDirectory(path);
                    String dstPath = path + "/FORScan.log";
                    String dstDumpPath = path + "/dump.bin";
                    // The dump is copied only after the log copy succeeds, and the SAVED toast
                    // follows the log copy's result alone.
                    if (AppUtils.copyFile(srcPath, dstPath)) {
                        AppUtils.copyFile(srcDumpPath, dstDumpPath);
                        Toast.makeText(getActivity().getBaseContext(), getActivity().getString(R.string.SAVED), Toast.LENGTH_LONG).show();
                    } else
                        throw (new IOException());
                } else
                    throw (new IOException());
            } catch (Exception e) {
                Toast.makeText(getActivity().getBaseContext(), getActivity().getString(R.string.SAVE_FAILED), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Writes the current contents of infoView to the app directory under fileName, which the save
     * menu must already have set; any exception, including unmounted storage, gives a SAVE_FAILED
     * toast.
     */
    private void saveInfoToFile() {
        try {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                String path = AppUtils.getAppDirectory();
                AppUtils.ensureDirectory(path);
                String fullName = path + "/" + fileName;
                PrintWriter writer = new PrintWriter(fullName);
                writer.println(infoView.getText());
                writer.close();
                Toast.makeText(getActivity().getBaseContext(), fileName + " " + getActivity().getString(R.string.SAVED), Toast.LENGTH_LONG).show();
            } else
                throw(new IOException());
        } catch (Exception e) {
            Toast.makeText(getActivity().getBaseContext(), getActivity().getString(R.string.SAVE_FAILED), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Attaches the cached log, plus the dump only if it exists, to a share with one fixed
     * recipient and the email subject; a missing log shows the not-found dialog instead.
     */
    private void emailLogs() {
        String srcPath = getActivity().getCacheDir() + "/log/FORScan.log";
        String srcDumpPath = getActivity().getCacheDir() + "/log/dump.bin";
        File f = new File(srcPath);
        File fd = new File(srcDumpPath);
        if(!f.exists()) {
            FSGUIEvent e = new FSGUIEvent();
            e.mLabel = getResources().getString(R.string.LOG_NOT_FOUND);
            e.mType = FSGUIEvent.F_TYPE_LABEL;
            e.mButtons = FSGUIEvent.F_BUTTON_CANCEL;
            GuiEventDialogFragment.create(e,null,null).show(getFragmentManager(),"action");
        }
        else {
            // makeAccessible is called on the log directory before the cache paths are handed to
            // the share.
            AppUtils.makeAccessible(getActivity().getCacheDir() + "/log");
            ArrayList<String> attachments = new ArrayList<>();
            attachments.add(srcPath);
            if (fd.exists())
                attachments.add(srcDumpPath);
            String emails[] = new String[1];
            emails[0] = "contact@support.example";
            AppUtils.shareMultipleFiles(getActivity(), emails, getResources().getString(R.string.EMAIL_SUBJECT), null,attachments);
        }
    }

    /**
     * Called through the model's action callback. getView is null before onCreateView or after the
     * view is gone, and the refresh is skipped in those cases.
     */
    @Override
    public void onAction() {
        View view = this.getView();
        if (view != null){
            populateInfo((TextView) view.findViewById(R.id.INFO_TEXT));
        }
    }

    /**
     * Rebuilds the text from scratch. setText replaces older content with the adapter info, then
     * the stats, a blank line, the vehicle info and each module's name and info are appended.
     * Nothing is shown unless the controller, the adapter info and the view are all present.
     */
    public void populateInfo(TextView view){
        if ((modelController == null) || (modelController.mAdapterInfo == null) || (view == null)){
            return;
        }
        view.setText(AppUtils.formatText(modelController.mAdapterInfo,0));
        if (modelController.mAdapterStatsInfo != null){
           view.append(AppUtils.formatText(modelController.mAdapterStatsInfo,0));
        }
        view.append("\n");
        if (modelController.mVehicleInfo != null){
            view.append(AppUtils.formatText(modelController.mVehicleInfo,0));
        }
        // Null entries and null or empty names and infos are skipped, so a module with only a name
        // adds just that name.
        for (int i=0;i<modelController.mModulesList.size();i++){
            FSModelController.ModuleItem item = modelController.mModulesList.get(i);
            if (item == null){
                continue;
            }
            if ((item.moduleName != null) && (!item.moduleName.isEmpty())) {
                view.append(AppUtils.formatText(item.moduleName, 0));
            }
            if ((item.moduleInfo != null) && (!item.moduleInfo.isEmpty())){
                view.append(AppUtils.formatText(item.moduleInfo, 0));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The controller is fetched only once per instance, and setHasOptionsMenu makes the
        // framework call the menu methods below.
        if (modelController == null){
            modelController = CoreActivity.getModel();
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.info_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.text_fragment, container, false);
        infoView = (TextView) rootView.findViewById(R.id.INFO_TEXT);
        // Lets long info text scroll inside the TextView; the text is filled straight away from
        // whatever the model already holds.
        infoView.setMovementMethod(new ScrollingMovementMethod());
        populateInfo(infoView);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FSGUIEvent e;
        GuiEventDialogFragment.ResultCallback c;
        String tag;

        if (item.getItemId() == R.id.MENU_SAVE) {
            android.text.format.DateFormat timeStamp = new android.text.format.DateFormat();
            // The kk pattern in Android's DateFormat gives hours 1 to 24, and the time fields in
            // the name are separated by dots.
            fileName = "Info_" + timeStamp.format("yyyy-MM-dd_kk.mm.ss", new Date()) + ".txt";
            e = new FSGUIEvent();
            e.mLabel = getResources().getString(R.string.MENU_DIALOG_TITLE);
            e.mType = FSGUIEvent.F_TYPE_FB_REQUIRED | FSGUIEvent.F_TYPE_LIST;
            e.mButtons = FSGUIEvent.F_BUTTON_CANCEL;
            ArrayList<String> items = new ArrayList<>();
            items.add(getResources().getString(R.string.ITEM_SAVE));
            items.add(getResources().getString(R.string.ITEM_SHARE));
            // List items are indexed from 0 in the order added, so the callback's action 0 is save
            // and 1 is share.
            e.mnItems = items.toArray(new String[items.size()]);
            final Fragment fragment = this;
            c = new GuiEventDialogFragment.ResultCallback() {
                @Override
                public void onResult(int result, int action, int checkbox, String text) {
                    // Result 1 is the positive outcome; cancelling gives another value and does
                    // nothing.
                    if (result == 1) {
                        if (action == 0) {
                            // When ensurePermission returns false the save stops here;
                            // onRequestPermissionsResult runs it for request code 1.
                            if (!AppUtils.ensurePermission(getActivity(),fragment,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE, EXTERNAL_STORAGE_PERMISSION_REQUEST_SAVE_INFO)){
                                return;
                            }
                            saveInfoToFile();

                     } else if (action == 1) {
                            try {
                                // Sharing writes to the app's cache temp directory, so no storage
                                // permission is checked. PrintWriter throws if the file cannot be
                                // created, and that or any share error gives a SHARE_FAILED toast.
                                String path = getActivity().getCacheDir() + "/temp/" + fileName;
                                PrintWriter writer = new PrintWriter(path);
                                writer.println(infoView.getText());
                                writer.close();
                                AppUtils.shareFiles(getActivity(), null, getResources().getString(R.string.SHARE_TITLE), null, path);
                            } catch (Exception e) {
                                Toast.makeText(getActivity().getBaseContext(), getActivity().getString(R.string.SHARE_FAILED), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            };
            tag = "INFORMATION_SAVE_MENU_CALLBACK";
        }
        else if (item.getItemId() == R.id.MENU_SERVICE) {
            e = new FSGUIEvent();
            e.mLabel = getResources().getString(R.string.MENU_DIALOG_TITLE);
            e.mType = FSGUIEvent.F_TYPE_FB_REQUIRED | FSGUIEvent.F_TYPE_LIST;
            e.mButtons = FSGUIEvent.F_BUTTON_CANCEL;
            ArrayList<String> items = new ArrayList<>();
            items.add(getResources().getString(R.string.ITEM_CLEAR_CACHE));
            items.add(getResources().getString(R.string.ITEM_COPY_LOGS));
            items.add(getResources().getString(R.string.ITEM_EMAIL_LOGS));
            items.add(getResources().getString(R.string.ITEM_CLEAR_LOG_FILES));
            // Indices follow the add order: 0 clears the cache, 1 copies logs, 2 emails them and 3
            // removes the log files. For example, picking the third entry yields action 2 and
            // calls emailLogs.
            e.mnItems = items.toArray(new String[items.size()]);
            final Fragment fragment = this;
            c = new GuiEventDialogFragment.ResultCallback() {
                @Override
                public void onResult(int result, int action, int checkbox, String text) {
                    if (result == 1) {
                        if (action == 0) {
                            confirmClearCache();
                        }
                        else if(action == 1){
                            // Only copying logs writes to external storage, so only this action
                            // checks permission, using request code 2.
                            if (!AppUtils.ensurePermission(getActivity(),fragment,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,EXTERNAL_STORAGE_PERMISSION_REQUEST_COPY_LOGS)){
                                return;
                            }
                            copyLogsToStorage();
                        }
                        else if (action == 2){
                            emailLogs();
                        }
                        else if (action == 3) {
                            clearLogFiles();
                        }
                    }
                }
            };
            tag = "INFO_SERVICE_MENU_CALLBACK";
        }
        else
            return super.onOptionsItemSelected(item);

        // Both menu branches end here with a filled event, tag and callback; any other item has
        // already gone to the superclass.
        GuiEventDialogFragment alert = GuiEventDialogFragment.create(e,tag,c);
        alert.show(getFragmentManager(),"action");
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[]  permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code picks which write to rerun; saveInfoToFile reuses the fileName set when
        // the menu opened.
        if (requestCode == EXTERNAL_STORAGE_PERMISSION_REQUEST_SAVE_INFO){
            saveInfoToFile();
        }
        else if (requestCode == EXTERNAL_STORAGE_PERMISSION_REQUEST_COPY_LOGS) {
            copyLogsToStorage();
        }
    }
    @Override
    public void onResume() {
        // Sets the activity title each time this fragment comes back to the front.
        getActivity().setTitle(R.string.INFO_TITLE);
        super.onResume();
    }
}
