/*
 * Robolectric tests for the demo's Tests and Service sections. Each test connects through `open`,
 * then acts as both sides. Screen input goes through the list, tab and menu helpers. Engine
 * traffic is fed into the model through `route`, which runs queued work so the screen reflects
 * each packet before the next assertion. The tests check several things: single selection of
 * procedures, the demo's refusal to start, the Log tab and its Save, Share and Clear actions, the
 * progress bar, tabs the engine adds and removes, and that the tablet layout swaps sections inside
 * one activity.
 */
package com.norledor.forscandemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TabWidget;
import android.widget.TextView;

import com.norledor.forscancore.AppUtils;
import com.norledor.forscancore.CoreActivity;
import com.norledor.forscancore.R;
import com.norledor.forscancore.model.ATModelController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import engine.Procedures;

/**
 * Every test starts from a fresh launch, so no state is carried between tests apart from what the
 * shared `CoreActivity` model holds within one run.
 */
@RunWith(RobolectricTestRunner.class)
public class ProceduresTest {
    /**
     * Log records sent on component 0. The leading number selects the prefix in the saved log: 1
     * is written as `(OK)`, and `ERR` with 3 as `(ERR)`.
     */
    static final Object[] OK = { 1, "Injector 1 ok" };
    static final Object[] ERR = { 3, "Injector 2 out of range" };

    /** Starts the app, connects over WiFi and opens section id. */
    static Activity open(int id) throws Exception {
        AppHost.adapter(1);
        Activity main = AppHost.launch();
        ConnectTest.connect(main);
        // Stops early if the connect helper left the model unconnected, so a section failure isn't
        // misread as a connection failure.
        assertTrue(CoreActivity.getModel().mbConnected);
        return StartTest.open(main, id);
    }

    static ATModelController tests() {
        // The Tests section's model, taken anew from the shared `CoreActivity` model on each call
        // rather than cached.
        return CoreActivity.getModel().getTestsModel();
    }

    /** The engine sends a packet to the model's components and the app handles it. */
    static void route(ATModelController at, int cmd, int comp, String name, Object[]... records) {
        Procedures.route(at, cmd, comp, name, records);
        // The app handles the packet on queued work, so the views are only current after this
        // idle.
        AppHost.idle();
    }

    /** The rows of the procedures list on screen, each with [x] when checked. */
    static List<String> rows(Activity screen) {
        // Only children currently laid out are read, so rows scrolled off screen or inside
        // collapsed groups are not listed.
        ExpandableListView list = screen.findViewById(R.id.testsList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            // Group rows are plain `TextView`s and only child rows are `CheckBox`es, so a group
            // header never carries `[x]`.
            rows.add((v instanceof CheckBox && ((CheckBox) v).isChecked() ? "[x] " : "") + ((TextView) v).getText());
        }
        return rows;
    }

    /** Taps the row of the procedures list that shows text. */
    static void tap(Activity screen, String text) {
        ExpandableListView list = screen.findViewById(R.id.testsList);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i)).getText().toString().equals(text)) {
                // Child index `i` counts from the first visible row, while `performItemClick`
                // needs the adapter position, hence the offset. For example, first visible 2 and
                // `i` 1 gives position 3.
                int pos = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), pos, list.getItemIdAtPosition(pos));
                AppHost.idle();
                return;
            }
        }
        // Reaching here means no visible row matched exactly; case and whitespace must agree.
        throw new AssertionError("no row " + text);
    }

    /** The titles of the tabs. */
    static List<String> tabs(Activity screen) {
        // `TabWidget` is found by the platform's `tabs` id and each title by the platform's
        // `title` id inside the tab view.
        TabWidget w = screen.findViewById(android.R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < w.getTabCount(); i++)
            titles.add(((TextView) w.getChildTabViewAt(i).findViewById(android.R.id.title)).getText().toString());
        return titles;
    }

    /** Taps the tab with this title. */
    static void tab(Activity screen, String title) {
        ((TabWidget) screen.findViewById(android.R.id.tabs)).getChildTabViewAt(tabs(screen).indexOf(title)).performClick();
        // The title passed to `tab` must be one of `tabs(screen)`. The idle lets the tab switch
        // and its content load before the caller reads the screen.
        AppHost.idle();
    }

    static String dialogText() {
        // `(?s)` lets `.*` span lines and is greedy, so everything up to the last `-- dialog --`
        // marker is dropped. With no marker, the whole text comes back unchanged.
        return AppHost.texts(AppHost.top()).replaceAll("(?s).*-- dialog --\n", "");
    }

    /** Presses Save log and chooses item (0 save to file, 1 share). */
    static void saveMenu(Activity screen, int item) {
        // The Save log action opens a list dialog, and the idle is needed before that dialog
        // exists to be clicked.
        shadowOf(screen).clickMenuItem(R.id.actionSaveLog);
        AppHost.idle();
        // Assumes the latest dialog is the Save log chooser; any dialog opened in between would
        // receive the click instead.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        AppHost.idle();
    }

    @Test
    public void testsListsTheProceduresByGroupAndTappingOneChecksItAloneAndShowsStart() throws Exception {
        // Section 6 opens with groups collapsed, and Start stays hidden until a procedure is
        // checked.
        Activity screen = open(6);
        assertEquals(List.of("Tests", "Log"), tabs(screen));
        assertEquals(List.of("PCM", "ABS"), rows(screen));
        assertFalse(ConnectTest.shows(screen, R.id.actionStart));
        // Tapping a group expands it, which is why the child rows appear in the next assertion.
        tap(screen, "PCM");
        tap(screen, "ABS");
        assertEquals(List.of("PCM", "Injector balance test", "Cylinder power balance", "ABS", "ABS pump test"), rows(screen));
        tap(screen, "Cylinder power balance");
        assertEquals(List.of("PCM", "Injector balance test", "[x] Cylinder power balance", "ABS", "ABS pump test"), rows(screen));
        assertTrue(ConnectTest.shows(screen, R.id.actionStart));
        // Checking another procedure, even in another group, clears the previous check: only one
        // stays checked.
        tap(screen, "ABS pump test");
        assertEquals(List.of("PCM", "Injector balance test", "Cylinder power balance", "ABS", "[x] ABS pump test"), rows(screen));
        assertTrue(ConnectTest.shows(screen, R.id.actionStart));
    }

    @Test
    public void startShowsTheDemoLimitedMessageAndStartsNothing() throws Exception {
        Activity screen = open(6);
        tap(screen, "PCM");
        tap(screen, "Injector balance test");
        shadowOf(screen).clickMenuItem(R.id.actionStart);
        // `follow` returning the same screen shows Start opened no new activity; the demo message
        // is shown in a dialog instead.
        assertEquals(screen, AppHost.follow());
        assertTrue(dialogText().startsWith(screen.getString(R.string.message_app_demo_limited) + ". "
                + screen.getString(R.string.message_app_install_lite)));
        // The component list size stays 2 and the progress stays at 0%, showing Start changed no
        // state.
        assertEquals(2, tests().mACModelsList.size());
        assertEquals(List.of("Tests", "Log"), tabs(screen));
        assertTrue(AppHost.texts(screen).contains("0%"));
    }

    @Test
    public void theLogTabShowsComponentZeroAndSaveShareAndClearTakeEveryComponentThatSaves() throws Exception {
        Activity screen = open(6);
        tab(screen, "Log");
        // Two records go to component 0 in one packet; the Log tab shows them newest first.
        route(tests(), 1, 0, null, OK, ERR);
        // A log entry added directly, which appears on screen as `[152]` and in the saved file
        // with a `(WARN)` prefix.
        tests().addToACLog(2, 152);
        // Naming a component with 21 announces a section. Trouble codes and Values are then
        // written to the file as blocks after the Log, even though the Log tab is the one shown.
        route(tests(), 21, 2, "Trouble codes");
        route(tests(), 1, 2, null, new Object[] { "P0201 Injector 1 circuit" });
        route(tests(), 21, 7, "Values");
        route(tests(), 1, 3, null, new Object[] { "Injectors" }, new Object[] { "Injector 1", "2.1 ms" });
        String texts = AppHost.texts(screen);
        // On screen the order is newest first: `[152]`, then ERR, then OK. The saved file below
        // lists the same entries oldest first.
        assertTrue(texts, texts.contains("[152]\nInjector 2 out of range\nInjector 1 ok\n"));
        // Each component that saves writes a block framed by `=== name ===` and `===`, with CRLF
        // line ends. A two-field row becomes indented `name: value`.
        String saved = "=== Log ===\r\n(OK) Injector 1 ok\r\n(ERR) Injector 2 out of range\r\n(WARN) [152]\r\n===\r\n"
                + "=== Trouble codes ===\r\nP0201 Injector 1 circuit\r\n===\r\n"
                + "=== Values ===\r\nInjectors\r\n  Injector 1: 2.1 ms\r\n===\r\n";

        // Save: the app asks for the storage permission, the user allows it, the system answers
        saveMenu(screen, 0);
        InfoLogTest.allow(screen, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The file name carries the section name plus a date suffix that the helper matches, so
        // the test doesn't fix a literal date.
        File file = InfoLogTest.dated(new File(AppUtils.getAppDirectory()), "Tests");
        assertEquals(file.getName() + " " + screen.getString(R.string.logSaved), ShadowToast.getTextOfLatestToast());
        assertEquals(saved, InfoLogTest.read(file));

        // Share: the file, in the app's cache, through the FileProvider to a chooser
        saveMenu(screen, 1);
        // Share writes the same text as Save, so both compare against `saved`.
        assertEquals(saved, InfoLogTest.read(InfoLogTest.sharedFile(InfoLogTest.shared(Intent.ACTION_SEND), "Tests" + InfoLogTest.DATED)));

        // Clear asks first: No keeps everything, Yes empties every component
        shadowOf(screen).clickMenuItem(R.id.actionClear);
        AppHost.idle();
        assertTrue(dialogText().contains(screen.getString(R.string.clearWarning)));
        // The negative answer must leave the log as it was, which the next assertion checks.
        ConnectTest.press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(AppHost.texts(screen).contains("Injector 1 ok"));
        shadowOf(screen).clickMenuItem(R.id.actionClear);
        AppHost.idle();
        ConnectTest.press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(AppHost.texts(screen).contains("Injector"));
        // Saving again after the positive answer shows every component is emptied, yet each still
        // writes its empty framed block.
        tests().doSave(file.getPath());
        assertEquals("=== Log ===\r\n===\r\n=== Trouble codes ===\r\n===\r\n=== Values ===\r\n===\r\n", InfoLogTest.read(file));
    }

    @Test
    public void theProgressBarAndPercentageFollowComponentOne() throws Exception {
        Activity screen = open(6);
        ProgressBar bar = screen.findViewById(R.id.progressBar);
        TextView percent = screen.findViewById(R.id.progressText);
        assertEquals("0%", percent.getText().toString());
        // Component 1 carries progress as value and maximum. The bar takes 537 raw, and the text
        // is 537 × 100 / 1000 = 53.7 truncated to `53%`.
        route(tests(), 2, 1, null, new Object[] { 537, 1000 });
        assertEquals(537, bar.getProgress());
        assertEquals("53%", percent.getText().toString());
        // At the maximum the text reaches exactly `100%`.
        route(tests(), 2, 1, null, new Object[] { 1000, 1000 });
        assertEquals(1000, bar.getProgress());
        assertEquals("100%", percent.getText().toString());
    }

    @Test
    public void serviceListsItsOwnProceduresLogAndProgressAndItsStartIsLimited() throws Exception {
        // Section 7 reuses the same screen class with its own title, tab names and procedure
        // groups.
        Activity screen = open(7);
        assertEquals(screen.getString(R.string.serviceTitle), screen.getTitle().toString());
        assertEquals(List.of("Procedures", "Log"), tabs(screen));
        assertEquals(List.of("Brakes", "Battery"), rows(screen));
        tap(screen, "Brakes");
        tap(screen, "Parking brake service mode");
        assertEquals(List.of("Brakes", "Brake bleeding", "[x] Parking brake service mode", "Battery"), rows(screen));
        // Checking a service procedure leaves the Tests model's current child at -1, so the two
        // sections keep separate selections.
        assertEquals(-1, tests().m_iChildCurrent);
        shadowOf(screen).clickMenuItem(R.id.actionStart);
        AppHost.idle();
        assertTrue(dialogText().startsWith(screen.getString(R.string.message_app_demo_limited)));
        ConnectTest.press(AlertDialog.BUTTON_NEGATIVE);

        ATModelController service = CoreActivity.getModel().getServiceModel();
        tab(screen, "Log");
        // Service and Tests have separate models. Packets routed to Tests must not appear in the
        // Service log, and Service progress 250 of 1000 shows as `25%`.
        route(service, 1, 0, null, new Object[] { 1, "Pistons retracted" });
        route(tests(), 1, 0, null, OK);
        route(service, 2, 1, null, new Object[] { 250, 1000 });
        String texts = AppHost.texts(screen);
        assertTrue(texts, texts.contains("Pistons retracted") && texts.contains("25%"));
        assertFalse(texts, texts.contains("Injector 1 ok"));
    }

    @Test
    public void tabsTheEngineAddsShowTheirDtcsOrRowsAndGoWhenItRemovesThem() throws Exception {
        Activity screen = open(6);
        route(tests(), 21, 2, "Trouble codes");
        // Two trouble-code rows arrive on component 2 in one packet and are listed in arrival
        // order.
        route(tests(), 1, 2, null, new Object[] { "P0201 Injector 1 circuit" }, new Object[] { "P0202 Injector 2 circuit" });
        // The Values section is announced with 7, while its rows and its later removal use
        // component 3; the assertions depend on that pairing.
        route(tests(), 21, 7, "Values");
        route(tests(), 1, 3, null, new Object[] { "Injectors" }, new Object[] { "Injector 1", "2.1 ms" });
        assertEquals(List.of("Tests", "Log", "Trouble codes", "Values"), tabs(screen));
        // After 22 on component 2 the trouble codes are on screen, though the test selects no tab
        // by hand.
        route(tests(), 22, 2, null);
        String texts = AppHost.texts(screen);
        assertTrue(texts, texts.contains("P0201 Injector 1 circuit\nP0202 Injector 2 circuit\n"));
        tab(screen, "Values");
        texts = AppHost.texts(screen);
        assertTrue(texts, texts.contains("Injectors\nInjector 1\n2.1 ms\n") && !texts.contains("P0201"));
        // the shown tab goes: the screen falls back to the procedures
        route(tests(), 23, 3, null);
        assertEquals(List.of("Tests", "Log", "Trouble codes"), tabs(screen));
        texts = AppHost.texts(screen);
        assertTrue(texts, texts.contains("PCM\nABS\n") && !texts.contains("2.1 ms"));
        route(tests(), 23, 2, null);
        assertEquals(List.of("Tests", "Log"), tabs(screen));
        // After both extra tabs are removed, the component list is back to its starting size of 2.
        assertEquals(2, tests().mACModelsList.size());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onATabletTestsShowsItsProceduresAgainAfterService() throws Exception {
        // With the `sw600dp` qualifier the tablet layout is used.
        Activity main = open(6);
        assertEquals(List.of("PCM", "ABS"), rows(main));
        // `StartTest.open` returning `main` itself shows sections are swapped inside one activity,
        // so the lists must be reloaded on each switch.
        assertEquals(main, StartTest.open(main, 7));
        assertEquals(List.of("Brakes", "Battery"), rows(main));
        assertEquals(main, StartTest.open(main, 6));
        assertEquals(List.of("PCM", "ABS"), rows(main));
    }
}
