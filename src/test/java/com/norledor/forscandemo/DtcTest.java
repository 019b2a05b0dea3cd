/*
 * Tests the DTC screen, reached as item 2 of the main list after a WiFi connect. Each helper
 * presses a menu item or row button and waits for mbBusy to clear before reading the screen. The
 * engine log is checked to count how many module reads really reached the engine. Saving and
 * sharing use InfoLogTest's helpers to grant storage permission and locate the dated file.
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
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.norledor.forscancore.AppUtils;
import com.norledor.forscancore.CoreActivity;
import com.norledor.forscancore.R;
import com.norledor.forscancore.model.FSModelController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

import engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class DtcTest {
    static final String PCM = "PCM - Powertrain control module";
    static final String ABS = "ABS - Anti-lock brake system";
    /**
     * The report holds each code as its own block with a header and END line and a blank line
     * after it, in read order: P0301 first, then P0171.
     */
    static final String REPORT = "===PCM DTC P0301===\n"
            + "Cylinder 1 misfire detected. See misfire checks before replacing parts.\n===END PCM===\n\n"
            + "===PCM DTC P0171===\nSystem too lean, bank 1: fuel trim above its limit at idle.\n===END PCM===\n\n";

    static FSModelController model() {
        return CoreActivity.getModel();
    }

    /** Starts the app, connects to the car over WiFi and opens the DTC section. */
    static Activity open() throws IOException {
        AppHost.adapter(1);
        Activity main = AppHost.launch();
        ConnectTest.connect(main);
        return StartTest.open(main, 2);
    }

    /** Presses Read DTC and lets the engine answer. */
    static void read(Activity screen) {
        shadowOf(screen).clickMenuItem(R.id.menuReadDtc);
        // The extra idle after mbBusy clears lets the list redraw with the new result before rows
        // are looked up.
        assertTrue(AppHost.until(() -> !model().mbBusy));
        AppHost.idle();
    }

    static ExpandableListView list(Activity screen) {
        return screen.findViewById(R.id.dtcListView);
    }

    /** The row on screen whose text (group heading or DTC row) starts with text. */
    static View row(Activity screen, String text) {
        ExpandableListView list = list(screen);
        for (int i = 0; i < list.getChildCount(); i++) {
            // A group row holds dtc_group_text and a code row holds dtc_child_text. Only rows
            // currently laid out are searched, and the first whose text starts with the given text
            // wins.
            TextView t = list.getChildAt(i).findViewById(R.id.dtc_group_text);
            if (t == null)
                t = list.getChildAt(i).findViewById(R.id.dtc_child_text);
            if (t.getText().toString().startsWith(text))
                return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text + " in\n" + AppHost.texts(screen));
    }

    static int readsInEngineLog(Activity screen) throws IOException {
        // The -1 limit keeps trailing empty pieces, so the piece count minus one is the exact
        // number of reads. For example, a log that ends with the marker splits into 2 pieces and
        // counts 1.
        return InfoLogTest.read(InfoLogTest.engineLog(screen)).split("read DTC, module", -1).length - 1;
    }

    /** Opens the Save menu and picks item (0 save to file, 1 share). */
    static void save(Activity screen, int item) {
        shadowOf(screen).clickMenuItem(R.id.menuSaveDtc);
        AppHost.idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppHost.texts(screen).contains(screen.getString(R.string.saveToFileItem)));
        // The item is picked by position alone; the view is null, and the id equals the position.
        menu.getListView().performItemClick(null, item, item);
        AppHost.idle();
    }

    @Test
    public void readListsOneGroupPerModuleAndIsIgnoredWhileBusyOrMonitoring() throws IOException {
        Activity screen = open();
        shadowOf(screen).clickMenuItem(R.id.menuReadDtc);
        // pressed again while the first read is going on
        shadowOf(screen).clickMenuItem(R.id.menuReadDtc);
        assertTrue(AppHost.until(() -> !model().mbBusy));
        AppHost.idle();
        String texts = AppHost.texts(screen);
        // PCM's two codes come right after its heading, and ABS follows with no codes, in exactly
        // this order.
        assertTrue(texts, texts.contains(PCM + "\nP0301 Confirmed, MIL on\nP0171 Pending\n" + ABS + "\n"));
        assertEquals(2, list(screen).getExpandableListAdapter().getGroupCount());
        assertEquals(1, readsInEngineLog(screen));
        // while the engine monitors PIDs
        Engine.call(model(), "setPMFromCore", true);
        shadowOf(screen).clickMenuItem(R.id.menuReadDtc);
        assertFalse(model().mbBusy);
        assertEquals(2, model().mDTCList.size());
        assertEquals(1, readsInEngineLog(screen));
    }

    /** Presses the read button of the group with this heading and lets the engine answer. */
    static String reread(Activity screen, String group) {
        row(screen, group).findViewById(R.id.dtc_read_button).performClick();
        assertTrue(AppHost.until(() -> !model().mbBusy));
        AppHost.idle();
        return AppHost.texts(screen);
    }

    @Test
    public void aGroupsReadButtonRereadsThatModuleOnly() throws IOException {
        Activity screen = open();
        read(screen);
        String texts = reread(screen, PCM);
        // A reread of PCM leaves only PCM's group with its two codes and drops ABS.
        assertTrue(texts, texts.contains(PCM + "\nP0301 Confirmed, MIL on\nP0171 Pending\n") && !texts.contains(ABS));
        read(screen);
        texts = reread(screen, ABS);
        // Rereading ABS, which has no codes, leaves a single ABS group and removes PCM and its
        // codes.
        assertTrue(texts, texts.contains(ABS) && !texts.contains(PCM) && !texts.contains("P0301"));
        assertEquals(1, list(screen).getExpandableListAdapter().getGroupCount());
    }

    /** Taps the DTC row that starts with code. */
    static void tap(Activity screen, String code) {
        ExpandableListView list = list(screen);
        View row = row(screen, code);
        // The flat position comes from the row's view, and the id from the list's adapter at that
        // position, as a real tap would supply.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        AppHost.idle();
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onATabletTappingADtcShowsItsDescriptionWithTheBreadcrumbAndBackReturns() throws IOException {
        Activity main = open();
        read(main);
        tap(main, "P0301");
        String texts = AppHost.texts(main);
        assertTrue(texts, texts.contains(main.getString(R.string.dtcListTitle) + " | " + main.getString(R.string.dtcDetailTitle)
                + "\nCylinder 1 misfire detected. See misfire checks before replacing parts.\n"));
        TextView description = main.findViewById(R.id.dtcText);
        Spanned text = (Spanned) description.getText();
        // The first clickable span in the description must cover exactly the words "misfire
        // checks".
        ClickableSpan tip = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals("misfire checks", text.subSequence(text.getSpanStart(tip), text.getSpanEnd(tip)).toString());
        tip.onClick(description);
        AppHost.idle();
        assertTrue(AppHost.texts(main).contains("[31]"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Back pops the detail fragment, through the activity's own back handling, instead of
        // finishing, so main stays on top and shows the list again.
        main.onBackPressed();
        assertEquals(main, AppHost.follow());
        texts = AppHost.texts(main);
        assertTrue(texts, texts.contains(PCM) && !texts.contains("misfire detected"));
    }

    @Test
    public void onAPhoneTheDescriptionTakesTheScreenWithItsTitle() throws IOException {
        Activity screen = open();
        read(screen);
        tap(screen, "P0171");
        // On a phone the description replaces the list, and the activity title changes to the
        // detail title.
        assertEquals(screen.getString(R.string.dtcDetailTitle), screen.getTitle().toString());
        assertTrue(AppHost.texts(screen).contains("System too lean, bank 1: fuel trim above its limit at idle."));
        screen.onBackPressed();
        assertEquals(screen, AppHost.follow());
        assertTrue(AppHost.texts(screen).contains(PCM));
    }

    @Test
    public void clearAsksThenEmptiesTheList() throws IOException {
        Activity screen = open();
        read(screen);
        shadowOf(screen).clickMenuItem(R.id.menuClearDtc);
        AppHost.idle();
        assertTrue(AppHost.texts(screen).contains(screen.getString(R.string.clearDtcWarning)));
        // Answering No keeps the list; only the second Clear, answered Yes, empties it to zero
        // groups.
        ConnectTest.press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(AppHost.texts(screen).contains(PCM));
        shadowOf(screen).clickMenuItem(R.id.menuClearDtc);
        AppHost.idle();
        ConnectTest.press(AlertDialog.BUTTON_POSITIVE);
        String texts = AppHost.texts(screen);
        assertTrue(texts, !texts.contains(PCM) && !texts.contains(ABS));
        assertEquals(0, list(screen).getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void saveWritesTheReportToADatedFileAndShareHandsItToAChooser() throws IOException {
        Activity screen = open();
        read(screen);
        save(screen, 0);
        // the system asks the user, who allows it, and answers the app
        InfoLogTest.allow(screen, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File saved = InfoLogTest.dated(new File(AppUtils.getAppDirectory()), "DTC");
        assertEquals(REPORT, InfoLogTest.read(saved));
        assertEquals(saved.getName() + " " + screen.getString(R.string.fileSavedMessage), ShadowToast.getTextOfLatestToast());

        save(screen, 1);
        // Sharing hands an ACTION_SEND intent to a chooser, and the shared file holds the same
        // report as the saved one.
        assertEquals(REPORT, InfoLogTest.read(InfoLogTest.sharedFile(InfoLogTest.shared(Intent.ACTION_SEND), "DTC" + InfoLogTest.DATED)));
    }

    @Test
    public void optionsAndAGroupsMenuButtonShowTheDemoLimitedMessage() throws IOException {
        Activity screen = open();
        // Both the options menu and a group's menu button show this two-part text, joined by ". ".
        String limited = screen.getString(R.string.message_app_demo_limited) + ". " + screen.getString(R.string.message_app_install_lite);
        shadowOf(screen).clickMenuItem(R.id.menuDtcOptions);
        AppHost.idle();
        assertTrue(AppHost.texts(screen).contains(limited));
        ConnectTest.press(AlertDialog.BUTTON_NEGATIVE);
        read(screen);
        // The group menu button exists only after a read has listed groups, so the read comes
        // first.
        row(screen, ABS).findViewById(R.id.dtc_menu_button).performClick();
        AppHost.idle();
        assertTrue(AppHost.texts(screen).contains(limited));
    }
}
