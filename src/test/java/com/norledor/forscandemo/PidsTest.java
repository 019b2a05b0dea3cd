/*
 * Robolectric tests of the live-data pages, where page 3 is a text grid, 4 dials and 5 graphs.
 * They cover recording RPM samples from the car file, playback by seek bar and buttons, saving,
 * loading and sharing recordings, CSV export, and the play pane and cell sizes. Time is driven by
 * hand. setUp pauses the choreographer, run() advances the main looper in 10 ms steps, and
 * sample() also sleeps real time, because the cells check both clocks. Every page reads the same
 * model from CoreActivity.getModel(), so a recording made on one page is played back on the
 * others. The helpers read cells' private fields by reflection to see what was drawn.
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
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norledor.forscancore.AppUtils;
import com.norledor.forscancore.CoreActivity;
import com.norledor.forscancore.R;
import com.norledor.forscancore.SettingsFragment;
import com.norledor.forscancore.gui.DashBack;
import com.norledor.forscancore.gui.DashGauge;
import com.norledor.forscancore.gui.DashGaugeBig;
import com.norledor.forscancore.gui.DashGaugeVeryBig;
import com.norledor.forscancore.gui.GraphGauge;
import com.norledor.forscancore.gui.GraphGaugeBig;
import com.norledor.forscancore.gui.GraphGaugeVeryBig;
import com.norledor.forscancore.model.FSModelController;
import com.norledor.forscancore.model.PidModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PidsTest {
    /** The engine speed that the car file's RPM samples give, one a tick. */
    static final int[] RPM = {800, 1000, 1500, 2000, 2500, 2000, 1500, 1000};
    /** Each page's column width in dp for the cell sizes 1 to 5. */
    static final int[][] WIDTHS = {{300, 430, 600, 850, 1200}, {88, 116, 176, 232, 352}, {200, 300, 430, 600, 850}};

    @Before
    public void setUp() {
        // frames (animations) come as the main looper's clock runs, and do not run it on themselves
        ShadowChoreographer.setPaused(true);
    }

    static FSModelController model() {
        return CoreActivity.getModel();
    }

    static PidModel pids() {
        return model().getPIDSModel();
    }

    /** Starts the app and connects over WiFi. */
    static Activity connected() throws IOException {
        AppHost.adapter(1);
        Activity main = AppHost.launch();
        ConnectTest.connect(main);
        // The helpers after this one expect a live connection, so a failed connect stops here.
        assertTrue(model().mbConnected);
        return main;
    }

    static void back(Activity page) {
        shadowOf(page).clickMenuItem(android.R.id.home);
        // Pressing home finishes the page, and follow() settles the activity the app goes back to.
        AppHost.follow();
    }

    static void menu(Activity page, int item) {
        shadowOf(page).clickMenuItem(item);
        // settle() runs the frames and messages the menu action queued, so its effects are visible
        // to the next assertion.
        settle();
    }

    static boolean offered(Activity page, int item) {
        // findItem needs the item to exist in the options menu. Only its visibility tells whether
        // it is offered.
        return shadowOf(page).getOptionsMenu().findItem(item).isVisible();
    }

    static GridView grid(Activity page) {
        GridView g = page.findViewById(R.id.pid_grid);
        // The pages use one of two grid ids, and this takes whichever the current layout has.
        return g != null ? g : (GridView) page.findViewById(R.id.gaugeGridView);
    }

    /** What the page's first cell shows as its value. */
    static String shown(Activity page) {
        View cell = grid(page).getChildAt(0);
        if (cell instanceof GraphGauge)
            return ReflectionHelpers.getField(cell.findViewById(R.id.graph_value), "text");
        // A dial shows its value in gaugeValue, a text cell in pidValue.
        TextView value = cell.findViewById(cell instanceof DashGauge ? R.id.gaugeValue : R.id.pidValue);
        return value.getText().toString();
    }

    /** The text of value on page id: with the unit in the text grid, the number on a dial or graph. */
    static String text(int id, int value) {
        // For example, text(3, 800) gives "800 rpm" and text(4, 800) gives "800".
        return id == 3 ? value + " rpm" : "" + value;
    }

    /** The angle the dial's needle turns to. */
    static float needle(Activity page) {
        RotateAnimation a = (RotateAnimation) grid(page).getChildAt(0).findViewById(R.id.gaugeNeedle).getAnimation();
        // mToDegrees is the end angle of the needle's current rotation, the angle it turns to.
        return ReflectionHelpers.getField(a, "mToDegrees");
    }

    /** The angle of value on the dial: 60 to 300 degrees over the scale from 0. */
    static float angle(Activity page, int value) {
        DashBack face = grid(page).getChildAt(0).findViewById(R.id.gaugeDashBack);
        // The scale's top is stepValue × divisions. With a top of 8000, 2000 rpm gives 60 + 240 ×
        // 2000 / 8000 = 120 degrees.
        return (float) (60 + 240 * value / (face.stepValue * face.divisions));
    }

    /** The samples the graph has drawn. */
    static int drawn(Activity page) {
        int n = 0;
        // Adds the count field of each visible column. The graph tests compare this total with the
        // number of recorded rows.
        for (Object column : (List<?>) ReflectionHelpers.getField(grid(page).getChildAt(0), "visibleColumns"))
            n += (int) ReflectionHelpers.getField(column, "count");
        return n;
    }

    static long rows() {
        return pids().buffer.getBufferSize();
    }

    /**
     * Lets the engine take its next sample: a tick (200 ms) on the main looper's clock, and more
     * than 100 ms of the wall's, as the cells draw no sample closer than that to the last one.
     */
    static void sample() {
        try {
            // The real sleep passes more than the 100 ms the cells keep between drawn samples.
            // Without it a sample would be taken but not shown.
            Thread.sleep(110);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        run(200);
    }

    /** Lets the app handle what a user did: the next frames (15 ms apart) and what waits for them. */
    static void settle() {
        run(100);
    }

    /** Lets ms pass on the main looper's clock, 10 ms at a time, as a device's frames and messages take turns. */
    static void run(long ms) {
        // Steps of at most 10 ms, so run(25) idles for 10, 10 and 5 ms. Frames and delayed
        // messages then interleave as on a device.
        for (long t = 0; t < ms; t += 10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, ms - t)));
    }

    /** Whether the action bar's busy spinner shows. */
    static boolean spinning(Activity page) {
        // The spinner is a framework view, so its id is looked up by name in the android package.
        int id = page.getResources().getIdentifier("progress_circular", "id", "android");
        return page.getWindow().getDecorView().findViewById(id).getVisibility() == View.VISIBLE;
    }

    static View playPane(Activity page) {
        return page.findViewById(R.id.playPanel);
    }

    /** Presses Start, lets the engine record rows (one a tick) and presses Stop. */
    static void record(Activity page, int rows) {
        menu(page, R.id.startRecording);
        // Only rows − 1 ticks are run, because the assertion below requires exactly rows rows, so
        // a row is taken when Start is pressed. For example, record(page, 10) runs 1800 ms.
        run(200 * (rows - 1));
        menu(page, R.id.stopRecording);
        // follow() settles what Stop brings up, before checking that recording ended with the
        // exact row count.
        AppHost.follow();
        assertFalse(model().mbPM);
        assertEquals(rows, rows());
    }

    static void touch(View v, int action, float x) {
        // A one-pointer event at x, halfway down the view, whose down time and event time are both
        // now.
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, v.getHeight() / 2f, 0);
        v.dispatchTouchEvent(e);
        // Returns the event to MotionEvent's pool. It must not be used after this.
        e.recycle();
    }

    /** Presses a play pane button for ms and lets it go. */
    static void press(Activity page, int button, long ms) {
        View b = page.findViewById(button);
        // Touches the button's middle and holds it for ms. The run(1000) after release lets any
        // pending repeats and frames finish before the checks.
        touch(b, MotionEvent.ACTION_DOWN, b.getWidth() / 2f);
        run(ms);
        touch(b, MotionEvent.ACTION_UP, b.getWidth() / 2f);
        run(1000);
    }

    /** Drags the seek bar to line, as a finger does. */
    static void seek(Activity page, int line) {
        SeekBar bar = page.findViewById(R.id.seekBar);
        int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float x = bar.getPaddingLeft() + width * (line + 0.3f) / bar.getMax();
        touch(bar, MotionEvent.ACTION_DOWN, x);
        // A down and up at the same x is a tap on that spot of the bar.
        touch(bar, MotionEvent.ACTION_UP, x);
        settle();
    }

    /** Checks that every cell shows the recording's line, and the time label its time. */
    static void showsLine(Activity page, int id, int line) {
        // lastLine is the buffer's current line. All three checks must agree on the same line.
        assertEquals(line, pids().buffer.lastLine);
        assertEquals(text(id, RPM[line % RPM.length]), shown(page));
        assertEquals(model().getBufferTimeForLineCore(line), ((TextView) page.findViewById(R.id.buffer_time)).getText().toString());
    }

    /** Chooses an item of the dialog's list. */
    static void choose(int item) {
        // item is the position in the latest dialog's list. In the save dialog the tests use 0 for
        // a recording file, 1 for CSV, 2 to share the recording and 3 to share CSV.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        settle();
    }

    /** Types name into the file name dialog and presses OK. */
    static void name(String name) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = (EditText) shadowOf(d).getView();
        // The field must start with the suggested default name before it is overwritten.
        assertTrue(field.getText().toString().startsWith("LiveData_"));
        field.setText(name);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Two fingers on v, from px apart to px apart, as a pinch (the scale factor is to / from). */
    static void pinch(View v, float from, float to) {
        long down = SystemClock.uptimeMillis();
        // Pointer index 1, moved into the action's index bits, marks the second finger going down
        // or up.
        int up = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | up, MotionEvent.ACTION_MOVE,
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | up, MotionEvent.ACTION_UP};
        // The finger spread at each event. pinch(v, 300, 600) gives 240, 240, 300, 450, 600, 600,
        // 600, so from the first move to the last the spread doubles.
        float[] apart = {from * 0.8f, from * 0.8f, from, (from + to) / 2, to, to, to};
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
        for (int k = 0; k < actions.length; k++) {
            for (int i = 0; i < 2; i++) {
                fingers[i] = new MotionEvent.PointerProperties();
                fingers[i].id = i;
                fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
                // on a diagonal through (160, 160), apart[k] from each other
                at[i] = new MotionEvent.PointerCoords();
                // Each finger sits on a diagonal, offset ±apart/2/√2 on both axes, so the fingers
                // are apart[k] px from each other. For 300 px that puts them near (53.9, 53.9) and
                // (266.1, 266.1).
                at[i].x = at[i].y = 160 + (i == 0 ? -1 : 1) * apart[k] / 2 / (float) Math.sqrt(2);
            }
            // The first down and the last up carry only one pointer. Every event between carries
            // both.
            int n = k == 0 || k == actions.length - 1 ? 1 : 2;
            // Events are 20 ms apart, all sharing the same down time.
            MotionEvent e = MotionEvent.obtain(down, down + 20 * k, actions[k], n, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
        AppHost.follow();
    }

    static List<String> lines(File f) throws IOException {
        return Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
    }

    static File downloads(String name) {
        // Files are saved in the app directory, and the tests look them up there by name.
        return new File(AppUtils.getAppDirectory(), name);
    }

    @Test
    public void eachPageShowsTheProfilesPids() throws IOException {
        Activity main = connected();
        for (int id = 3; id <= 5; id++) {
            Activity page = StartTest.open(main, id);
            GridView g = grid(page);
            // The profile holds two PIDs, yet each grid has a single cell, and that cell is RPM.
            assertEquals(2, pids().pids.size());
            assertEquals(1, g.getCount());
            assertEquals(1, g.getChildCount());
            assertEquals("RPM", ((PidModel.PidItem) g.getItemAtPosition(0)).name);
            View cell = g.getChildAt(0);
            if (id == 3) {
                assertEquals("RPM - Engine speed", ((TextView) cell.findViewById(R.id.pidName)).getText().toString());
                // Before any sample, the text cell shows " - " while a dial or graph shows "-".
                assertEquals(" - ", shown(page));
                // the default cell is wider than the phone's grid, and is fitted to it
                View value = cell.findViewById(R.id.pidValue);
                int[] at = new int[2], grid = new int[2];
                value.getLocationInWindow(at);
                g.getLocationInWindow(grid);
                assertTrue(at[0] >= grid[0] && at[0] + value.getWidth() <= grid[0] + g.getWidth());
            } else if (id == 4) {
                assertTrue(cell instanceof DashGauge);
                assertTrue(cell.findViewById(R.id.gaugeNeedle).getWidth() > 0);
                DashBack face = cell.findViewById(R.id.gaugeDashBack);
                // The dial's scale, stepValue × divisions, reaches at least 8000.
                assertTrue(face.stepValue * face.divisions >= 8000);
                assertEquals("-", shown(page));
                // gauges made before any is bound get the same face size
                DashGauge[] made = new DashGauge[2];
                for (int i = 0; i < 2; i++)
                    made[i] = LayoutInflater.from(page).inflate(R.layout.dash_gauge_default, null).findViewById(R.id.dash_gauge);
                for (DashGauge gauge : made)
                    gauge.bindGauge((PidModel.PidItem) g.getItemAtPosition(0), pids(), 0xFFFFFFFF, false, 0);
                for (DashGauge gauge : made)
                    assertEquals(cell.findViewById(R.id.gaugeLayout).getLayoutParams().width, gauge.findViewById(R.id.gaugeLayout).getLayoutParams().width);
            } else {
                assertTrue(cell instanceof GraphGauge);
                assertEquals("RPM, rpm", ReflectionHelpers.getField(cell.findViewById(R.id.graph_back), "label"));
                assertEquals("-", shown(page));
            }
            // With nothing recorded, both the current time and the total time are zero.
            assertEquals("0.00/0.00 s", ((TextView) page.findViewById(R.id.buffer_time)).getText().toString());
            back(page);
        }
    }

    @Test
    public void startFollowsTheSamplesAndStopBringsThePlayPaneBack() throws IOException {
        Activity main = connected();
        for (int id = 3; id <= 5; id++) {
            Activity page = StartTest.open(main, id);
            menu(page, R.id.startRecording);
            assertTrue(model().mbPM);
            // While recording, the play pane is invisible and the action bar is hidden.
            assertEquals(View.INVISIBLE, playPane(page).getVisibility());
            assertFalse(page.getActionBar().isShowing());
            float last = 0;
            for (int i = 0; i < 3; i++) {
                sample();
                // The row count after each sample picks the expected value: the last row n − 1
                // shows RPM[(n − 1) mod 8].
                int n = (int) rows();
                assertEquals(text(id, RPM[(n - 1) % RPM.length]), shown(page));
                if (id == 4) {
                    assertEquals(angle(page, RPM[(n - 1) % RPM.length]), needle(page), 0.01);
                    // The needle must move on each sample, which also shows that consecutive
                    // samples differ.
                    assertTrue(needle(page) != last);
                    last = needle(page);
                } else if (id == 5) {
                    assertEquals(n, drawn(page));
                }
            }
            assertTrue(offered(page, R.id.stopRecording));
            assertFalse(offered(page, R.id.startRecording));
            // The busy spinner shows while recording, and after Stop both mbPM and mbBusy are
            // false.
            assertTrue(spinning(page));
            menu(page, R.id.stopRecording);
            AppHost.follow();
            assertFalse(model().mbPM);
            assertFalse(model().mbBusy);
            assertFalse(spinning(page));
            assertEquals(View.VISIBLE, playPane(page).getVisibility());
            assertTrue(page.getActionBar().isShowing());
            assertTrue(offered(page, R.id.startRecording));
            String time = ((TextView) page.findViewById(R.id.buffer_time)).getText().toString();
            assertEquals(model().getBufferTimeForLineCore(rows() - 1), time);
            // The backreference makes the part before the slash equal the part after it, so after
            // Stop the current time is the last row's time.
            assertTrue(time, time.matches("(\\d+\\.\\d\\d)/\\1 s"));
            back(page);
        }
    }

    @Test
    public void aGraphOfValuesBelowZeroWithNoRangeShowsTheirMaximum() throws IOException {
        // The replaced fields give the RPM samples values below zero. After five rows, the graph's
        // maximum label must read -20.
        try (Closeable car = InfoLogTest.car(c -> c.replace("|rpm|0.25|0|0|32000|0|10|1|3200 4000 6000 8000 10000 8000 6000 4000",
                "|rpm|1|-50|0|0|0|10|1|0 10 20 30 20 10 0 10"))) {
            Activity page = StartTest.open(connected(), 5);
            record(page, 5);
            assertEquals("-20", ReflectionHelpers.getField(grid(page).getChildAt(0).findViewById(R.id.graph_max), "text"));
        }
    }

    @Test
    public void theDemoStartsNoProfileOfTwoPids() throws IOException {
        // With this edit of the car file each page shows two cells. Start then shows the one-PID
        // demo message, records no rows and leaves recording off.
        try (Closeable car = InfoLogTest.car(c -> c.replace("|11|0|", "|11|1|"))) {
            Activity main = connected();
            for (int id = 3; id <= 5; id++) {
                Activity page = StartTest.open(main, id);
                assertEquals(2, grid(page).getChildCount());
                menu(page, R.id.startRecording);
                assertTrue(AppHost.texts(page).contains(page.getString(R.string.message_app_demo_one_pid)));
                run(1000);
                assertFalse(model().mbPM);
                assertEquals(0, rows());
                ConnectTest.press(AlertDialog.BUTTON_NEGATIVE);
                back(page);
            }
        }
    }

    @Test
    public void theSeekBarAndTheButtonsMoveEveryCellToASample() throws IOException {
        Activity main = connected();
        Activity page = StartTest.open(main, 3);
        // Records 20 rows once. The later pages play back the same buffer, since the model is
        // shared.
        record(page, 20);
        for (int id = 3; id <= 5; id++) {
            if (id > 3)
                page = StartTest.open(main, id);
            seek(page, 5);
            showsLine(page, id, 5);
            press(page, R.id.fastForward, 0);
            showsLine(page, id, 6);
            press(page, R.id.forward, 0);
            showsLine(page, id, 16);
            press(page, R.id.rewind, 0);
            showsLine(page, id, 6);
            press(page, R.id.fastRewind, 0);
            showsLine(page, id, 5);
            // held: a step at once, then one after 500 ms and one each 100 ms
            press(page, R.id.fastForward, 800);
            assertTrue(pids().buffer.lastLine >= 8);
            showsLine(page, id, (int) pids().buffer.lastLine);
            // Holding forward stops at the last row, 19, and the seek bar follows it. Holding
            // rewind stops at 0.
            press(page, R.id.forward, 800);
            showsLine(page, id, 19);
            assertEquals(19, ((SeekBar) page.findViewById(R.id.seekBar)).getProgress());
            press(page, R.id.rewind, 800);
            showsLine(page, id, 0);
            // a held button whose touch is taken away (cancelled) stops stepping
            View b = page.findViewById(R.id.fastForward);
            touch(b, MotionEvent.ACTION_DOWN, b.getWidth() / 2f);
            // 650 ms is past the first repeat, so the button is stepping when the cancel arrives.
            run(650);
            touch(b, MotionEvent.ACTION_CANCEL, b.getWidth() / 2f);
            long held = pids().buffer.lastLine;
            run(1000);
            assertEquals(held, pids().buffer.lastLine);
            back(page);
        }
    }

    @Test
    public void aRecordingIsSavedLoadedBackAndShared() throws IOException {
        Activity main = connected();
        Activity page = StartTest.open(main, 3);
        record(page, 10);
        String[] times = new String[10];
        for (int i = 0; i < 10; i++)
            times[i] = model().getBufferTimeForLineCore(i);

        menu(page, R.id.saveFile);
        choose(0);
        // a request the user leaves unanswered comes back empty: nothing is saved
        shadowOf(page).receiveResult(shadowOf(page).peekNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(page.getString(R.string.operationFailed), ShadowToast.getTextOfLatestToast());
        InfoLogTest.allow(page, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        name("trip");
        assertTrue(downloads("trip.fsl").isFile());
        assertEquals("trip " + page.getString(R.string.saved), ShadowToast.getTextOfLatestToast());

        // A new three-row recording replaces the buffer. Loading trip.fsl must bring back 10 rows
        // and the same time for each line.
        record(page, 3);
        menu(page, R.id.loadFile);
        InfoLogTest.allow(page, Manifest.permission.READ_EXTERNAL_STORAGE);
        assertTrue(AppHost.texts(page).contains("trip.fsl"));
        choose(0);
        assertEquals(10, rows());
        assertTrue(pids().isLoaded());
        assertEquals(1, grid(page).getChildCount());
        showsLine(page, 3, 0);
        for (int i = 9; i >= 0; i -= 3) {
            seek(page, i);
            showsLine(page, 3, i);
            assertEquals(times[i], model().getBufferTimeForLineCore(i));
        }

        menu(page, R.id.saveFile);
        choose(2);
        File f = InfoLogTest.sharedFile(InfoLogTest.shared(Intent.ACTION_SEND), "LiveData_.+");
        assertTrue(f.getName().endsWith(".fsl"));
        // The shared .fsl has the same lines as the saved trip.fsl.
        assertEquals(lines(downloads("trip.fsl")), lines(f));
    }

    @Test
    public void csvIsExportedAndSharedWithTheDelimiterAndTimestampSettings() throws IOException {
        Activity main = connected();
        Activity settings = StartTest.open(main, 8);
        SettingsFragment s = (SettingsFragment) settings.getFragmentManager().findFragmentByTag("SETTINGS");
        // Uses a comma as the delimiter and timestamps setting "1". Each CSV line then holds a
        // time in seconds and the RPM.
        SettingsTest.choose(s, "csv_delimiter_preference_list", ",");
        SettingsTest.choose(s, "csv_timestamps_preference_list", "1");
        back(settings);
        Activity page = StartTest.open(main, 3);
        record(page, 10);
        menu(page, R.id.saveFile);
        choose(1);
        InfoLogTest.allow(page, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        name("trip");
        List<String> csv = lines(downloads("trip.csv"));
        assertEquals(10, csv.size());
        double start = Double.parseDouble(csv.get(0).split(",")[0]);
        for (int i = 0; i < 10; i++) {
            String[] f = csv.get(i).split(",");
            assertEquals(2, f.length);
            // the time of the row in seconds, one tick (200 ms) after the one before
            assertEquals(start + i * 0.2, Double.parseDouble(f[0]), 0.0005);
            assertEquals("" + RPM[i % RPM.length], f[1]);
        }
        back(page);

        settings = StartTest.open(main, 8);
        s = (SettingsFragment) settings.getFragmentManager().findFragmentByTag("SETTINGS");
        // A tab delimiter and timestamps setting "0". The lines then hold only the RPM, and the 10
        // rows recorded above are shared without recording again.
        SettingsTest.choose(s, "csv_delimiter_preference_list", "\t");
        SettingsTest.choose(s, "csv_timestamps_preference_list", "0");
        back(settings);
        page = StartTest.open(main, 3);
        menu(page, R.id.saveFile);
        choose(3);
        csv = lines(InfoLogTest.sharedFile(InfoLogTest.shared(Intent.ACTION_SEND), "LiveData_.+"));
        assertEquals(10, csv.size());
        for (int i = 0; i < 10; i++)
            assertEquals("" + RPM[i % RPM.length], csv.get(i));
    }

    @Test
    public void thePlayPaneShowsAndHidesAndTheCellsChangeSize() throws IOException {
        Activity main = connected();
        for (int id = 3; id <= 5; id++) {
            Activity page = StartTest.open(main, id);
            menu(page, R.id.hidePlayPane);
            assertEquals(View.INVISIBLE, playPane(page).getVisibility());
            // Hiding sets the pane's height to 0, and showing restores 88.
            assertEquals(0, playPane(page).getLayoutParams().height);
            assertTrue(offered(page, R.id.showPlayPane));
            assertFalse(offered(page, R.id.hidePlayPane));
            menu(page, R.id.showPlayPane);
            assertEquals(View.VISIBLE, playPane(page).getVisibility());
            assertEquals(88, playPane(page).getLayoutParams().height);
            assertFalse(offered(page, R.id.showPlayPane));

            // The text grid starts at 116 and a dial at 430, each one step from its smallest size.
            assertEquals(WIDTHS[id - 3][1], grid(page).getRequestedColumnWidth());
            menu(page, R.id.incScale);
            AppHost.follow();
            assertEquals(WIDTHS[id - 3][2], grid(page).getRequestedColumnWidth());
            View cell = grid(page).getChildAt(0);
            // One step larger switches dials and graphs to their Big classes. The text grid keeps
            // its cells.
            assertTrue(id == 3 || cell instanceof DashGaugeBig || cell instanceof GraphGaugeBig);
            menu(page, R.id.decScale);
            AppHost.follow();
            assertEquals(WIDTHS[id - 3][1], grid(page).getRequestedColumnWidth());
            // Doubling the spread from 300 to 600 px moves two sizes up, to index 3 and the
            // VeryBig classes. Halving it returns to index 1.
            pinch(grid(page), 300, 600);
            assertEquals(WIDTHS[id - 3][3], grid(page).getRequestedColumnWidth());
            cell = grid(page).getChildAt(0);
            assertTrue(id == 3 || cell instanceof DashGaugeVeryBig || cell instanceof GraphGaugeVeryBig);
            pinch(grid(page), 600, 300);
            assertEquals(WIDTHS[id - 3][1], grid(page).getRequestedColumnWidth());
            back(page);
        }
    }

    @Test
    public void startWithoutAConnectionSaysSo() {
        // No connect happens before this, so Start must show the not-connected message and leave
        // recording off.
        Activity page = StartTest.open(AppHost.launch(), 3);
        menu(page, R.id.startRecording);
        assertTrue(AppHost.texts(page).contains(page.getString(R.string.notConnected)));
        assertFalse(model().mbPM);
    }
}
