/*
 * Robolectric tests of the information and log screens. They check how the screens show the car,
 * save their text to a dated file once storage permission is granted, share it through a chooser
 * and a FileProvider, and clear cached vehicle data or engine logs. The static helpers drive each
 * step the way a user and the system would: open a menu dialog and pick an item, answer a
 * permission request, then read the chooser the app started. PidsTest reuses these helpers. Any
 * Closeable from car() must be closed so the engine.car property is put back for later tests.
 */
package com.norledor.forscandemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.norledor.forscancore.AppUtils;
import com.norledor.forscancore.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;

import engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class InfoLogTest {
    /**
     * Regex suffix of a saved file's name: an underscore, digits grouped 4-2-2 with dashes,
     * another underscore, three two-digit groups with dots, then ".txt". It is appended to a
     * prefix such as "Info" or "Log".
     */
    static final String DATED = "_\\d{4}-\\d{2}-\\d{2}_\\d{2}\\.\\d{2}\\.\\d{2}\\.txt";
    /**
     * A line the tests append to the car file. connectAndRefuse waits for its "Ignition" title to
     * appear as a dialog, and the log tests expect "Ignition: No" among the lines it leads to.
     */
    static final String QUESTION = "question|Ignition|Turn the ignition on, engine off.|Waiting for the ignition|20\n";

    /** Gives the engine the usual car file changed by edit until closed, then engine.car as it was. */
    static Closeable car(UnaryOperator<String> edit) throws IOException {
        // Keeps the earlier value, possibly null, so the closer can restore it or clear the
        // property when it was unset.
        String was = System.getProperty("engine.car");
        File f = File.createTempFile("car", ".txt");
        f.deleteOnExit();
        // The stub is read relative to the working directory, and edit gets its whole text. An
        // edit must keep the file's line format, because the tests only append a line or replace
        // fields inside one.
        Files.write(f.toPath(), edit.apply(read(new File("stubs/engine/car.txt"))).getBytes(StandardCharsets.UTF_8));
        // The tests call car() before launching the app, so the app's engine sees the edited file
        // from the start.
        System.setProperty("engine.car", f.getPath());
        return () -> {
            if (was == null)
                System.clearProperty("engine.car");
            else
                System.setProperty("engine.car", was);
        };
    }

    /** Connects to the car with the question and answers it No: lines of each level in the log. */
    static void connectAndRefuse(Activity main) throws IOException {
        shadowOf(main).clickMenuItem(R.id.action_connect);
        // the engine's question (its text soon counts down)
        assertTrue(AppHost.until(() -> AppHost.texts(main).contains("-- dialog --\nIgnition\n")));
        // Answering No ends the connection. Waiting until mbConnecting is false makes sure callers
        // see the stopped connection and every log line it wrote.
        ConnectTest.press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(AppHost.until(() -> !ConnectTest.model().mbConnecting));
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** The engine's log file, in the app's cache. */
    static File engineLog(Activity screen) {
        // The tests read this file directly and compare it with the copies the screen makes.
        return new File(screen.getCacheDir(), "log/" + Engine.LOG_NAME);
    }

    /** Presses a menu item of the screen and chooses item choice of the dialog it opens. */
    static void menu(Activity screen, int item, int choice) {
        shadowOf(screen).clickMenuItem(item);
        // Idling first lets the dialog open, so getLatestDialog finds it. choice is the position
        // in the dialog's list.
        AppHost.idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(choice);
        AppHost.idle();
    }

    /** The user allows permission when the screen asks, the system answers the screen and it handles the answer. */
    static void allow(Activity screen, String permission) {
        // Robolectric records a permission request as an activity started for a result, with the
        // asked names in an extra. The assertion below requires that exactly this one permission
        // was asked.
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertNotNull(asked);
        String[] names = asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[] { permission }, names);
        // Granting at the application level makes later permission checks pass. Clearing the
        // started activities drops the request intent, so the next getNextStartedActivity in
        // shared() returns the chooser and not this request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // Hands the screen the result the system would send, RESULT_OK with one granted entry per
        // name. settle() then runs the main looper so the screen can finish saving.
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { PackageManager.PERMISSION_GRANTED }));
        PidsTest.settle();
    }

    /** What the app handed to the share chooser it started. */
    static Intent shared(String action) {
        // getNextStartedActivity removes the intent it returns, so each call of shared() reads a
        // later start.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, send.getAction());
        return send;
    }

    /** The file send streams through the FileProvider from the cache's temp folder, its name matching name. */
    static File sharedFile(Intent send, String name) {
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // name is a regex, such as "Info" + DATED or "LiveData_.+", so the URI must sit under the
        // provider's temp path and carry a matching name.
        assertTrue(uri.toString(), uri.toString().matches("content://com\\.norledor\\.forscandemo\\.fileprovider/temp/" + name));
        // The URI path is resolved under the cache directory, so ".../temp/Info_…txt" becomes
        // cacheDir/temp/Info_…txt. The returned file is the real one behind the share.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), uri.getPath());
        assertTrue(f.isFile());
        return f;
    }

    /** The one file in dir, whose name is prefix, a date and a time. */
    static File dated(File dir, String prefix) {
        File[] files = dir.listFiles();
        // Exactly one file is required, so the directory must hold only this save when the helper
        // is called.
        assertEquals(1, files.length);
        assertTrue(files[0].getName(), files[0].getName().matches(prefix + DATED));
        return files[0];
    }

    static String port() {
        // The WiFi port setting, with "" when it is unset. It builds the expected "Link" and
        // "Connecting" lines.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("wifi_port_preference", "");
    }

    static String info(Activity screen) {
        return ((TextView) screen.findViewById(R.id.INFO_TEXT)).getText().toString();
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void informationShowsTheCarInTheChosenUnitsAndRefreshesWhileShown() throws IOException {
        // With measurement_preference off, the expected text below uses miles, cubic inches and
        // inches.
        ConnectTest.settings("measurement_preference", false);
        AppHost.adapter(1);
        Activity main = AppHost.launch();
        // The sw600dp qualifier lets screen 0 open inside the main activity, so the info text sits
        // beside the main screen.
        assertEquals(main, StartTest.open(main, 0));
        assertFalse(info(main).contains("Adapter"));
        ConnectTest.connect(main);
        // the statistics after the connect's commands: ATZ, ATE0, ATI and a header for each added info
        assertEquals("Adapter: ELM327 v1.5\nLink: WiFi 127.0.0.1:" + port() + ", 6 commands, N bytes received\n\n"
                + "VIN: 1A2B3C4D5E6F78901\nPlain hatchback 2012, 1.6 l petrol\n"
                + "PCM - Powertrain control module\nOdometer: total 76712 mi\nEngine: displacement 98 cu in\n"
                + "ABS - Anti-lock brake system\nTyres: front 8.1 in wide\n", info(main).replaceAll("\\d+ bytes", "N bytes"));
    }

    @Test
    public void informationSavesToADatedFileOnceAllowedAndSharesThroughTheFileProvider() throws IOException {
        AppHost.adapter(1);
        Activity main = AppHost.launch();
        ConnectTest.connect(main);
        Activity info = StartTest.open(main, 0);
        // Choice 0 saves. The assertion after it shows nothing is written before the permission is
        // granted.
        menu(info, R.id.MENU_SAVE, 0);
        assertFalse(new File(AppUtils.getAppDirectory()).exists());
        allow(info, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File saved = dated(new File(AppUtils.getAppDirectory()), "Info");
        // The file holds the shown text plus one trailing newline.
        assertEquals(info(info) + "\n", read(saved));
        assertEquals(saved.getName() + " " + info.getString(R.string.SAVED), ShadowToast.getTextOfLatestToast());

        // Choice 1 shares the same text as a temp file through the FileProvider.
        menu(info, R.id.MENU_SAVE, 1);
        Intent send = shared(Intent.ACTION_SEND);
        assertEquals(info(info) + "\n", read(sharedFile(send, "Info" + DATED)));
        assertEquals(info.getString(R.string.SHARE_TITLE), send.getStringExtra(Intent.EXTRA_SUBJECT));
        // a "%%" too near the end to start a link stays as text
        assertEquals("fuel 50%%", AppUtils.formatText("fuel 50%%", 0).toString());
    }

    @Test
    public void clearCacheEmptiesTheVehicleDataAfterConfirmationAndStoresTheDataTimestamp() throws IOException {
        Activity main = AppHost.launch();
        List<File> cached = new ArrayList<>();
        // Writes a one-byte file into each of three cache folders so the clear has something to
        // remove.
        for (String dir : new String[] { "vehicles", "pids", "fsl" }) {
            File f = new File(main.getCacheDir(), dir + "/cached.bin");
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), new byte[] { 1 });
            cached.add(f);
        }
        Activity info = StartTest.open(main, 0);
        menu(info, R.id.MENU_SERVICE, 0);
        assertTrue(AppHost.texts(info).contains(info.getString(R.string.CLEAR_WARNING)));
        ConnectTest.press(AlertDialog.BUTTON_POSITIVE);
        for (File f : cached)
            assertEquals(0, f.getParentFile().list().length);
        // The stored DB_TIMESTAMP must equal the number in data/dbid.txt of the files directory.
        long dbid = Long.parseLong(read(new File(main.getFilesDir(), "data/dbid.txt")).trim());
        assertEquals(dbid, ConnectTest.model().getSharedPreferences().getLong("DB_TIMESTAMP", -1));
    }

    @Test
    public void logFilesAreCopiedAndEmailedAndClearedOnlyWhileDisconnected() throws IOException {
        AppHost.adapter(1);
        Activity main = AppHost.launch();
        ConnectTest.connect(main);
        File log = engineLog(main);
        Activity info = StartTest.open(main, 0);
        // Choice 3 clears the logs. While connected it shows a warning that the files are in use,
        // and pressing No keeps the log.
        menu(info, R.id.MENU_SERVICE, 3);
        assertTrue(AppHost.texts(info).contains(info.getString(R.string.LOG_FILES_IN_USE)));
        ConnectTest.press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(read(log).contains("[Connection] connected"));

        // Choice 1 copies the engine log to the app directory once the permission is granted. The
        // copy must match byte for byte.
        menu(info, R.id.MENU_SERVICE, 1);
        allow(info, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(read(log), read(new File(AppUtils.getAppDirectory(), "log/" + Engine.LOG_NAME)));

        // Choice 2 emails the logs: exactly one URI under the provider's log path, whose file
        // matches the engine log.
        menu(info, R.id.MENU_SERVICE, 2);
        Intent send = shared(Intent.ACTION_SEND_MULTIPLE);
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Arrays.asList(Uri.parse("content://com.norledor.forscandemo.fileprovider/log/" + Engine.LOG_NAME)), uris);
        assertEquals(read(log), read(new File(info.getCacheDir(), uris.get(0).getPath())));
        assertEquals(info.getString(R.string.EMAIL_SUBJECT), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertArrayEquals(new String[] { "contact@support.example" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));

        shadowOf(info).clickMenuItem(android.R.id.home);
        assertEquals(main, AppHost.follow());
        // After disconnecting, choice 3 empties the log folder, and a copy then reports that no
        // log was found.
        ConnectTest.disconnect(main, AlertDialog.BUTTON_POSITIVE);
        info = StartTest.open(main, 0);
        menu(info, R.id.MENU_SERVICE, 3);
        assertEquals(0, log.getParentFile().list().length);
        menu(info, R.id.MENU_SERVICE, 1);
        assertTrue(AppHost.texts(info).contains(info.getString(R.string.LOG_NOT_FOUND)));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void logShowsTheEngineLinesNewestFirstWithTheirLevelAndGrowsWhileShown() throws IOException {
        try (Closeable car = car(c -> c + QUESTION)) {
            AppHost.adapter(1);
            Activity main = AppHost.launch();
            assertEquals(main, StartTest.open(main, 1));
            ListView list = ((ListFragment) main.getFragmentManager().findFragmentByTag("LOG")).getListView();
            // Counts the rows shown before connecting, so the assertion counts only the rows this
            // connect adds.
            int before = list.getChildCount();
            connectAndRefuse(main);
            // Rows run newest first: row 0 is the ERR line, row 1 the WARN line, row 2 the OK
            // adapter line. Each level has its own icon: ERR type3, WARN type2, OK default.
            String[] newest = { "Connection stopped: Ignition", "Ignition: No", "Adapter: ELM327 v1.5" };
            int[] icons = { R.drawable.list_icon_type3, R.drawable.list_icon_type2, R.drawable.list_icon_default };
            // Four new rows: connecting, adapter, the refused ignition and the stop.
            assertEquals(before + 4, list.getChildCount());
            for (int i = 0; i < newest.length; i++) {
                TextView row = (TextView) list.getChildAt(i);
                assertEquals(newest[i], row.getText().toString());
                assertEquals(icons[i], shadowOf(row.getCompoundDrawables()[0]).getCreatedFromResId());
            }
        }
    }

    @Test
    public void logSavesAndSharesEachLineWithItsLevelAndClearsAfterConfirmation() throws IOException {
        try (Closeable car = car(c -> c + QUESTION)) {
            AppHost.adapter(1);
            Activity main = AppHost.launch();
            connectAndRefuse(main);
            // The save format is the level in parentheses, two spaces, then the text, oldest
            // first. This is the reverse of the list's order.
            String lines = "(OK)  Connecting: WiFi 127.0.0.1:" + port() + "\n(OK)  Adapter: ELM327 v1.5\n(WARN)  Ignition: No\n"
                    + "(ERR)  Connection stopped: Ignition\n";
            Activity log = StartTest.open(main, 1);
            menu(log, R.id.MENU_SAVE, 0);
            allow(log, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            assertEquals(lines, read(dated(new File(AppUtils.getAppDirectory()), "Log")));

            menu(log, R.id.MENU_SAVE, 1);
            Intent send = shared(Intent.ACTION_SEND);
            assertEquals(lines, read(sharedFile(send, "Log" + DATED)));
            assertEquals(log.getString(R.string.LOG_SHARE_TITLE), send.getStringExtra(Intent.EXTRA_SUBJECT));

            ListView list = ((ListFragment) log.getFragmentManager().findFragmentByTag("LOG")).getListView();
            shadowOf(log).clickMenuItem(R.id.MENU_CLEAR);
            AppHost.idle();
            // Pressing No on the clear dialog keeps all four entries. Only the positive button
            // empties the list, and the refused line disappears from the screen.
            ConnectTest.press(AlertDialog.BUTTON_NEGATIVE);
            assertEquals(4, list.getAdapter().getCount());
            shadowOf(log).clickMenuItem(R.id.MENU_CLEAR);
            AppHost.idle();
            assertTrue(AppHost.texts(log).contains(log.getString(R.string.CLEAR_WARNING)));
            ConnectTest.press(AlertDialog.BUTTON_POSITIVE);
            assertEquals(0, list.getAdapter().getCount());
            assertFalse(AppHost.texts(log).contains("Ignition: No"));
        }
    }
}
