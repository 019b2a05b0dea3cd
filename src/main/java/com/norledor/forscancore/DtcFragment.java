/*
 * Shows the diagnostic trouble codes held by the shared model controller in an expandable list,
 * with options-menu actions to read, clear, configure, save and share them. The controller's
 * mDTCList, a list of groups of DtcInfo entries, is the one data source. A subclass's
 * createAdapter builds the adapter that displays it, reads and clears change it, and onAction
 * redraws the list afterwards. Saving goes through a chooser dialog. The file name is fixed when
 * the menu item is picked, and a storage-permission result that arrives later in
 * onRequestPermissionsResult writes that same file. Tapping a child row opens a detail fragment
 * for that group and child position.
 */
package com.norledor.forscancore;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.norledor.forscancore.model.DtcExpandableAdapter;
import com.norledor.forscancore.model.DtcInfo;
import com.norledor.forscancore.model.FSGUIEvent;
import com.norledor.forscancore.model.FSModelController;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;

public class DtcFragment extends Fragment implements
        FSModelController.ActionCallback, ExpandableListView.OnChildClickListener {
    /**
     * Taken from CoreActivity in onCreate unless already set; the menu actions, the busy checks
     * and the file writer all read its state.
     */
    protected FSModelController modelController = null;
    /**
     * A subclass's createAdapter must assign this before onViewCreated hands it to the list view.
     */
    protected DtcExpandableAdapter adapter = null;
    /**
     * Set each time the save item is picked and reused by both the save and share paths, including
     * a save that resumes after the permission prompt.
     */
    String dtcFileName;

    /**
     * Writes one text block per entry, creating or truncating the file at path; PrintWriter throws
     * FileNotFoundException when the file cannot be opened, and callers turn that into an error
     * toast.
     */
    private void writeDtcFile(String path) throws FileNotFoundException {
        PrintWriter pw = new PrintWriter(path);
        for (ArrayList<DtcInfo> arrayList : modelController.mDTCList) {
            for (DtcInfo dtcInfo : arrayList) {
                // Null entries, and entries lacking a module, description or code, are skipped, so
                // a list with nothing usable yields an empty file.
                if (null == dtcInfo || null == dtcInfo.module || null == dtcInfo.description || null == dtcInfo.code)
                    continue;

                // For module M and code C the header line reads "===M DTC C===", and the closing
                // line below repeats the module.
                pw.println("===" + dtcInfo.module + " DTC " + dtcInfo.code + "===");
                // Before printing, the description goes through cutTemplates with the "%%h(", ")("
                // and ")" markers.
                pw.println(modelController.cutTemplates(dtcInfo.description, "%%h(", ")(", ")"));
                // The embedded newline plus println's own line end leave a blank line between
                // blocks.
                pw.println("===END " + dtcInfo.module + "===\n");
            }
        }

        pw.close();
    }

    private void saveDtcReport() {
        try {
            // Storage that is not mounted is turned into an IOException so it reaches the same
            // catch and toast as a failed write.
            String state = Environment.getExternalStorageState();
            if (!Environment.MEDIA_MOUNTED.equals(state))
                throw new IOException();
            String path = AppUtils.getAppDirectory();
            // The app directory is ensured before the file is opened inside it.
            AppUtils.ensureDirectory(path);
            path = path + "/" + dtcFileName;
            writeDtcFile(path);
            // The success toast shows the file name followed by the saved message.
            Toast.makeText(getActivity().getBaseContext(),
                    dtcFileName + " " + getActivity().getString(R.string.fileSavedMessage),
                    Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // Any exception, not only I/O failures, ends here with one generic message.
            Toast.makeText(getActivity().getBaseContext(),
                    getActivity().getString(R.string.saveErrorMessage),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Model-controller callback; the menu handlers also call it directly after a read or a clear
     * so the list redraws.
     */
    @Override
    public void onAction() {
        adapter.notifyDataSetChanged();
    }

    /* implemented by subclasses */
    protected void showOptions() {
        // Subclasses must override this; the base version throws a NullPointerException through
        // throw null.
        throw null;
    }

    /* implemented by subclasses, sets the adapter */
    protected void createAdapter() {
        // Subclasses must override this and assign the adapter field; the base version throws
        // through throw null.
        throw null;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                int childPosition, long id) {
        // Create fragment for current selection
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // The detail fragment gets only the group and child positions, so they must still point
        // into mDTCList when it reads them.
        DtcDetailFragment newFragment = DtcDetailFragment.newInstance(groupPosition, childPosition);
        ft.replace(R.id.fragment_container, newFragment);
        // Adding to the back stack lets Back return to this list.
        ft.addToBackStack(null);
        ft.commit();
        // Returning false reports the click as not consumed by this listener.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (null == modelController)
            modelController = CoreActivity.getModel();
        // Without this the framework would not call onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.dtc_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dtc_fragment, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FSGUIEvent event;
        GuiEventDialogFragment eventFragment;
        switch (item.getItemId()) {
            case R.id.menuClearDtc:
                // While the controller is busy or mbPM is set, the item breaks out to
                // super.onOptionsItemSelected and does nothing here.
                if (modelController.mbBusy || modelController.mbPM)
                    break;
                event = new FSGUIEvent();
                event.mLabel = getResources().getString(R.string.clearDtcWarning);
                event.mType = FSGUIEvent.F_TYPE_FB_REQUIRED | FSGUIEvent.F_TYPE_LABEL;
                event.mButtons = FSGUIEvent.F_BUTTON_YES | FSGUIEvent.F_BUTTON_NO;
                eventFragment =
                        GuiEventDialogFragment.create(event, "DTC_CLEAR_WARNING_CALLBACK",
                                new GuiEventDialogFragment.ResultCallback() {
                                    @Override
                                    public void onResult(int request, int code, int sub, String data) {
                                        // Only request 1 from the confirmation dialog empties the
                                        // list; any other result leaves the codes in place.
                                        if (request == 1) {
                                            modelController.mDTCList.clear();
                                            onAction();
                                        }
                                    }
                                });
                eventFragment.show(getFragmentManager(), "action");
                return true;
            case R.id.menuReadDtc:
                if (modelController.mbBusy || modelController.mbPM)
                    break;
                // After the read request the list is refreshed, and unlike the other items this
                // one breaks on to super.
                modelController.readDTC(null);
                onAction();
                break;
            case R.id.menuDtcOptions:
                if (modelController.mbBusy || modelController.mbPM)
                    break;
                showOptions();
                return true;
            case R.id.menuSaveDtc:
                DateFormat dateFormat = new DateFormat();
                // "kk" is the 1 to 24 hour field, so the name has the shape
                // DTC_yyyy-MM-dd_kk.mm.ss.txt for the current time, down to the second.
                dtcFileName = "DTC_" + dateFormat.format("yyyy-MM-dd_kk.mm.ss", new Date()) + ".txt";
                event = new FSGUIEvent();
                event.mLabel = getResources().getString(R.string.saveDtcMenuTitle);
                event.mType = FSGUIEvent.F_TYPE_FB_REQUIRED | FSGUIEvent.F_TYPE_LIST;
                event.mButtons = FSGUIEvent.F_BUTTON_CANCEL;

                ArrayList<String> list = new ArrayList<>();
                list.add(getResources().getString(R.string.saveToFileItem));
                list.add(getResources().getString(R.string.shareItem));
                // Item order sets the codes the callback receives: 0 saves to a file, 1 shares.
                event.mnItems = list.toArray(new String[list.size()]);

                final Fragment owner = this;
                eventFragment =
                        GuiEventDialogFragment.create(event, "DTC_SAVE_MENU_CALLBACK",
                                new GuiEventDialogFragment.ResultCallback() {
                                    @Override
                                    public void onResult(int request, int code, int sub, String data) {
                                        if (request == 1) {
                                            switch (code) {
                                                case 0:
                                                    String perm = "android.permission.WRITE_EXTERNAL_STORAGE";
                                                    // When the permission is not yet granted, the
                                                    // request code 1 passed here must match the case in
                                                    // onRequestPermissionsResult, which then finishes
                                                    // the save.
                                                    if (false ==
                                                            AppUtils.ensurePermission(getActivity(), owner, perm, 1))
                                                        /* the result will arrive to onRequestPermissionsResult() later,
                                                         * see saveDtcReport() there */
                                                        return;
                                                    saveDtcReport();
                                                    break;
                                                case 1:
                                                    try {
                                                        /* Share as TXT */
                                                        String path = getActivity().getCacheDir() + "/temp/" + dtcFileName;
                                                        writeDtcFile(path);
                                                        AppUtils.shareFiles(getActivity(),
                                                                null,
                                                                getResources().getString(R.string.dtcShareTitle),
                                                                null,
                                                                path);
                                                    } catch (Exception e) {
                                                        Toast.makeText(getActivity().getBaseContext(),
                                                                getActivity().getString(R.string.shareErrorMessage),
                                                                Toast.LENGTH_LONG).show();
                                                    }
                                                    break;
                                            }
                                        }
                                    }
                                });
                eventFragment.show(getFragmentManager(), "action");
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Request code 1 comes from the save path above; the save is tried whatever
            // grantResults holds, and a failed write ends in saveDtcReport's error toast.
            case 1:
                /* Save the report */
                saveDtcReport();
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        /* Update title */
        getActivity().setTitle(R.string.dtcTitle);
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ExpandableListView listView = (ExpandableListView) view.findViewById(R.id.dtcListView);
        // createAdapter must run before setAdapter so the list gets a non-null adapter.
        createAdapter();
        listView.setAdapter(adapter);
        // A null indicator removes the default expand and collapse arrow.
        listView.setGroupIndicator(null);
        listView.setOnChildClickListener(this);
    }
}
