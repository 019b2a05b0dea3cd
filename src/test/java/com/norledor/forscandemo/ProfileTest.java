/*
 * Robolectric tests for the PID profile screen and the per-PID settings. Each test connects, opens
 * a PID page, then steers the profile list: choosing a module, dragging and deleting rows, picking
 * PIDs through a filtered list, and saving and loading profile files. After each change, going
 * back checks that the page's cells follow the profile. Many helpers come from `PidsTest`, and
 * frame callbacks are paused, so each helper ends with `settle` or `AppHost.follow` before the
 * screen is read.
 */
package com.norledor.forscandemo;

import static com.norledor.forscandemo.PidsTest.choose;
import static com.norledor.forscandemo.PidsTest.grid;
import static com.norledor.forscandemo.PidsTest.menu;
import static com.norledor.forscandemo.PidsTest.pids;
import static com.norledor.forscandemo.PidsTest.settle;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.norledor.forscancore.R;
import com.norledor.forscancore.model.PidModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    @Before
    public void setUp() {
        // Paused so frame callbacks don't run between steps on their own; the helpers advance the
        // UI explicitly after each action.
        ShadowChoreographer.setPaused(true);
    }

    /** Connects, opens the PID text page and its PID settings: the profile of the page's module. */
    static Activity profile() throws IOException {
        // Opens section 3 and its PID settings menu; the page returned is then showing the profile
        // list.
        Activity page = StartTest.open(PidsTest.connected(), 3);
        menu(page, R.id.pidSettings);
        return page;
    }

    static ListView list(Activity page) {
        return page.findViewById(R.id.r0);
    }

    /** The rows of the profile: its header, then a row a PID. */
    static List<String> rows(Activity page) {
        List<String> res = new ArrayList<>();
        ListView list = list(page);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Row 0 is the header and uses a different view id from the PID rows, so both are read
            // as text by position. Only rows currently laid out are listed.
            TextView t = list.getChildAt(i).findViewById(i == 0 ? R.id.headerTitle : R.id.pidName);
            res.add(t.getText().toString());
        }
        return res;
    }

    /** Taps the header and chooses the module from the list (the first item is all modules). */
    static void module(Activity page, String name) {
        ListView list = list(page);
        // Clicking position 0, the header, opens the module chooser dialog.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        settle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        List<CharSequence> items = asList(shadowOf(d).getItems());
        // `null` selects index 0. A name missing from the items gives `indexOf` -1, which is
        // passed on to `choose` unchanged.
        choose(name == null ? 0 : items.indexOf(name));
    }

    /**
     * Drags a row by its handle and drops it on another row, as a finger does: a touch on the
     * handle starts the app's drag (the row's long click starts the platform's drag and drop with
     * the row's place as its local state); the system then hands the window the drag's events as
     * the finger moves, which Robolectric does not: the test hands them to the window's view root
     * as the system does (which adds the drag's local state to each).
     */
    static void drag(Activity page, int from, int to) {
        View handle = list(page).getChildAt(from).findViewById(R.id.dragHandle);
        // Touching down at half the handle's width starts the drag, as the Javadoc describes.
        PidsTest.touch(handle, MotionEvent.ACTION_DOWN, handle.getWidth() / 2f);
        View target = list(page).getChildAt(to);
        int[] at = new int[2];
        // Window coordinates are needed because the events go to the view root, which locates the
        // drop target from them.
        target.getLocationInWindow(at);
        // The four actions follow the platform's order. The drop is applied only when
        // `ACTION_DROP` reaches the row under the point, and `ACTION_DRAG_ENDED` closes the drag.
        for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION,
                DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            DragEvent e = DragEventBuilder.newBuilder().setAction(action)
                    .setX(at[0] + target.getWidth() / 2f).setY(at[1] + target.getHeight() / 2f).build();
            // `dispatchDragEvent` is called by reflection on the handle's view root, so each event
            // takes the same path a system drag would.
            ReflectionHelpers.callInstanceMethod(handle.getViewRootImpl(), "dispatchDragEvent", ClassParameter.from(DragEvent.class, e));
            settle();
        }
    }

    /** Back, as the device's key does. */
    static void back(Activity page) {
        page.onBackPressed();
        // `follow` lets back land on whichever screen comes next before the caller reads it.
        AppHost.follow();
    }

    /** The names of the PIDs the page's cells show, in order. */
    static List<String> cells(Activity page) {
        List<String> res = new ArrayList<>();
        // Reads the adapter's items rather than child views, so cells not laid out still count,
        // unlike `rows`.
        for (int i = 0; i < grid(page).getCount(); i++)
            res.add(((PidModel.PidItem) grid(page).getItemAtPosition(i)).name);
        return res;
    }

    /** The rows of the PID choice: each PID's name and whether its box is checked. */
    static List<String> choices(Activity page) {
        List<String> res = new ArrayList<>();
        ListView list = page.findViewById(R.id.pid_list);
        for (int i = 0; i < list.getChildCount(); i++)
            res.add(((TextView) list.getChildAt(i).findViewById(R.id.pidName)).getText()
                    + (((CheckBox) list.getChildAt(i).findViewById(R.id.pidCheck)).isChecked() ? " [x]" : " [ ]"));
        return res;
    }

    static void check(Activity page, int row) {
        ((ListView) page.findViewById(R.id.pid_list)).getChildAt(row).findViewById(R.id.pidCheck).performClick();
        settle();
    }

    static void filter(Activity page, String text) {
        ((EditText) page.findViewById(R.id.filter_edit)).setText(text);
        // `follow` runs the queued work the text change starts, so the list shows only matching
        // PIDs before the next read.
        AppHost.follow();
    }

    /** Taps a cell of the page or a row of the profile: the PID's settings open. */
    static void tap(AdapterView<?> list, int position) {
        // Works for both the page's grid and the profile list, since both are `AdapterView`s.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        AppHost.follow();
    }

    static String field(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Types a limit and presses Done. */
    static void limit(Activity page, int id, String value) {
        EditText e = page.findViewById(id);
        e.setText(value);
        // Pressing Done is what submits the limit, so setting the text alone would not be checked.
        e.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
    }

    static void refused(Activity page, boolean refused) {
        // The limit error text on screen means the value was refused. Its dialog is dismissed so
        // later steps aren't blocked by it.
        assertEquals(refused, AppHost.texts(page).contains(page.getString(R.string.limit_error)));
        if (refused)
            ConnectTest.press(AlertDialog.BUTTON_POSITIVE);
    }

    static String selected(Activity page, int id) {
        return ((Spinner) page.findViewById(id)).getSelectedItem().toString();
    }

    @Test
    public void theProfileShowsItsPidsInOrderUnderItsModuleAndAnotherModuleOrAll() throws IOException {
        Activity page = profile();
        // The PCM profile holds only RPM, and the header names the page's module.
        assertEquals(asList("Module:  PCM", "RPM - Engine speed"), rows(page));
        module(page, "ABS");
        assertEquals(asList("Module:  ABS", "SPEED - Vehicle speed", "BRAKE - Brake pressure", "STEER - Steering angle"), rows(page));
        module(page, null);
        // Choosing all modules the first time shows a dialog containing `[1014]`, which must be
        // accepted before the list can be read.
        assertTrue(AppHost.texts(page).contains("[1014]"));
        ConnectTest.press(AlertDialog.BUTTON_POSITIVE);
        // With all modules, each PID is prefixed by its module, for example `PCM.RPM`, and the
        // header shows `[10039]`.
        assertEquals(asList("Module:  [10039]", "PCM.RPM - Engine speed", "ABS.SPEED - Vehicle speed",
                "ABS.BRAKE - Brake pressure", "ABS.STEER - Steering angle"), rows(page));
        module(page, "PCM");
        module(page, null);
        // Choosing all modules again does not bring that dialog back, and the list still has the
        // header plus four PIDs.
        assertFalse(AppHost.texts(page).contains("[1014]"));
        assertEquals(5, rows(page).size());
    }

    @Test
    public void rowsAreDraggedDeletedAndClearedAndThePagesShowTheNewProfile() throws IOException {
        Activity page = profile();
        module(page, "ABS");
        // ABS rows are SPEED, BRAKE, STEER at positions 1 to 3. Dragging row 3 onto row 1 moves
        // STEER to the top and shifts the others down.
        drag(page, 3, 1);
        assertEquals(asList("Module:  ABS", "STEER - Steering angle", "SPEED - Vehicle speed", "BRAKE - Brake pressure"), rows(page));
        // Dragging STEER from 1 onto 2 puts it after SPEED, so a downward drop lands below the
        // target row.
        drag(page, 1, 2);
        assertEquals(asList("Module:  ABS", "SPEED - Vehicle speed", "STEER - Steering angle", "BRAKE - Brake pressure"), rows(page));
        // Row 3 is now BRAKE, and its delete button removes it.
        list(page).getChildAt(3).findViewById(R.id.deleteButton).performClick();
        settle();
        assertEquals(asList("Module:  ABS", "SPEED - Vehicle speed", "STEER - Steering angle"), rows(page));
        back(page);
        assertEquals(asList("SPEED", "STEER"), cells(page));
        // Back to the page: the grid shows the two remaining PIDs in profile order.
        assertEquals(2, grid(page).getChildCount());

        menu(page, R.id.pidSettings);
        assertEquals(3, rows(page).size());
        menu(page, R.id.b);
        assertTrue(AppHost.texts(page).contains(page.getString(R.string.P)));
        ConnectTest.press(AlertDialog.BUTTON_POSITIVE);
        settle();
        // Once the dialog showing `R.string.P` is accepted, only the header is left, and after
        // back the page has no cells at all.
        assertEquals(asList("Module:  ABS"), rows(page));
        back(page);
        assertEquals(0, grid(page).getCount());
    }

    @Test
    public void pidsAreChosenFromAFilteredListAndTheDemoKeepsOne() throws IOException {
        Activity page = profile();
        menu(page, R.id.a);
        // Before filtering, RPM is already checked and ECT is not.
        assertEquals(asList("ECT - Engine coolant temperature [ ]", "RPM - Engine speed [x]"), choices(page));
        filter(page, "cool");
        assertEquals(asList("ECT - Engine coolant temperature [ ]"), choices(page));
        // In the demo, checking a second PID while one is checked is refused with a message, and
        // the box stays unchecked.
        check(page, 0);
        assertTrue(AppHost.texts(page).contains(page.getString(R.string.message_app_demo_one_pid)));
        assertEquals(asList("ECT - Engine coolant temperature [ ]"), choices(page));
        // Still one checked PID after the refusal, so the refused check was never stored.
        assertEquals(1, pids().checkedIds.size());
        ConnectTest.press(AlertDialog.BUTTON_NEGATIVE);
        filter(page, "");
        // Unchecking RPM at row 1 first frees the demo's single slot, so checking ECT at row 0
        // succeeds without the message.
        check(page, 1);
        check(page, 0);
        assertFalse(AppHost.texts(page).contains(page.getString(R.string.message_app_demo_one_pid)));
        assertEquals(asList("ECT - Engine coolant temperature [x]", "RPM - Engine speed [ ]"), choices(page));
        back(page);
        // The new choice replaces RPM in the profile and then in the page's cells.
        assertEquals(asList("Module:  PCM", "ECT - Engine coolant temperature"), rows(page));
        back(page);
        assertEquals(asList("ECT"), cells(page));
    }

    @Test
    public void theProfileIsSavedToAFileAndLoadedBackFromTheModulesList() throws IOException {
        Activity page = profile();
        module(page, "ABS");
        // In ABS order SPEED, BRAKE, STEER, row 2 is BRAKE, which leaves SPEED and STEER.
        list(page).getChildAt(2).findViewById(R.id.deleteButton).performClick();
        settle();
        menu(page, R.id.j);
        // The write permission must be granted before the name dialog exists.
        InfoLogTest.allow(page, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The proposed name is `PIDProfile`, and the stored file gets the module as its suffix,
        // `PIDProfile.ABS`.
        assertEquals("PIDProfile", ((EditText) shadowOf(d).getView()).getText().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("PIDProfile " + page.getString(R.string.b0), ShadowToast.getTextOfLatestToast());
        assertTrue(PidsTest.downloads("PIDProfile.ABS").isFile());

        menu(page, R.id.b);
        ConnectTest.press(AlertDialog.BUTTON_POSITIVE);
        menu(page, R.id.g);
        InfoLogTest.allow(page, Manifest.permission.READ_EXTERNAL_STORAGE);
        // After the read permission is granted, the list offers only the one file saved above.
        assertEquals(asList("PIDProfile.ABS"), asList(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getItems()));
        choose(0);
        // Loading restores the two rows saved above, in the same order.
        assertEquals(asList("Module:  ABS", "SPEED - Vehicle speed", "STEER - Steering angle"), rows(page));

        module(page, "PCM");
        menu(page, R.id.g);
        // For PCM no file was saved, and the screen shows `R.string.Y` instead of a file list.
        assertTrue(AppHost.texts(page).contains(page.getString(R.string.Y)));
    }

    @Test
    public void settingsFromACellSetPrecisionDisplayModeAndLimitsWhenMinIsBelowMax() throws IOException {
        Activity main = PidsTest.connected();
        Activity page = StartTest.open(main, 3);
        // After recording on section 3 the first cell shows `800 rpm`, and tapping it opens that
        // PID's settings.
        PidsTest.record(page, 3);
        assertEquals("800 rpm", PidsTest.shown(page));
        tap(grid(page), 0);
        ((Spinner) page.findViewById(R.id.precision_spinner)).setSelection(3);
        ((Spinner) page.findViewById(R.id.display_mode_spinner)).setSelection(1);
        settle();
        limit(page, R.id.min_edit, "1000");
        refused(page, false);
        // A maximum equal to the minimum of 1000 is refused and the field is emptied, so the
        // minimum must be strictly below the maximum.
        limit(page, R.id.max_edit, "1000");
        refused(page, true);
        assertEquals("", field(page, R.id.max_edit));
        // a lone sign is no number, and is refused without a notice like a blank field
        limit(page, R.id.max_edit, "-");
        refused(page, false);
        assertEquals("", field(page, R.id.max_edit));
        limit(page, R.id.max_edit, "6000");
        refused(page, false);
        // A minimum of 7000 above the stored maximum of 6000 is refused the same way.
        limit(page, R.id.min_edit, "7000");
        refused(page, true);
        assertEquals("", field(page, R.id.min_edit));
        limit(page, R.id.min_edit, "1000");
        refused(page, false);
        back(page);
        assertEquals("800.00 rpm", PidsTest.shown(page));

        tap(grid(page), 0);
        // Reopened limits are shown with the chosen precision of two decimals.
        assertEquals("1000.00", field(page, R.id.min_edit));
        assertEquals("6000.00", field(page, R.id.max_edit));
        assertEquals("2", selected(page, R.id.precision_spinner));
        assertEquals(page.getString(R.string.display_mode_1), selected(page, R.id.display_mode_spinner));
        back(page);
        PidsTest.back(page);
        page = StartTest.open(main, 4);
        // Section 4 shows the same PID with the precision carried over, and the test expects the
        // first cell's needle view to be 0 wide.
        assertEquals("800.00", PidsTest.shown(page));
        assertEquals(0, grid(page).getChildAt(0).findViewById(R.id.gaugeNeedle).getWidth());
    }

    @Test
    public void theUnitChosenFromAProfileRowIsKeptAndTheValuesFollowIt() throws IOException {
        Activity page = profile();
        module(page, "ABS");
        tap(list(page), 1);
        assertEquals("Limits, km/h", field(page, R.id.unit_label));
        assertEquals("Vehicle speed: 0 to 250 km/h", field(page, R.id.pid_help));
        // The km/h and mph boxes are found by ids 200 and 201; km/h is checked at first.
        CheckBox kmh = page.findViewById(200);
        CheckBox mph = page.findViewById(201);
        assertTrue(kmh.isChecked());
        // Checking mph unchecks km/h, so only one unit is selected at a time, and the limits label
        // follows.
        mph.performClick();
        settle();
        assertFalse(kmh.isChecked());
        assertTrue(mph.isChecked());
        assertEquals("Limits, mph", field(page, R.id.unit_label));
        back(page);
        tap(list(page), 1);
        assertTrue(((CheckBox) page.findViewById(201)).isChecked());
        // Reopening keeps mph, and the help range is converted: 250 km/h ÷ 1.609344 ≈ 155.3, shown
        // as 155.
        assertEquals("Vehicle speed: 0 to 155 mph", field(page, R.id.pid_help));
        back(page);
        back(page);
        PidsTest.back(page);
        page = StartTest.open(AppHost.top(), 5);
        // `label` is read by reflection from the graph view, and it carries the chosen unit on
        // section 5.
        assertEquals("SPEED, mph", ReflectionHelpers.getField(grid(page).getChildAt(0).findViewById(R.id.graph_back), "label"));
    }
}
