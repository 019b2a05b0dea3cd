/*
 * Tests the connect and disconnect flows end to end through the main activity's menu. AppHost
 * launches the app and runs it, and the model's flags are the signals to wait on: mbConnecting
 * while a connect is under way, mbBusy during a disconnect, and mbConnected and miProgress for the
 * result. The static helpers here (connect, disconnect, press, settings, log) are also used by
 * DtcTest. Each connect reads the connection settings that AppHost.adapter or settings wrote
 * before it.
 */
package com.norledor.forscandemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ListView;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.norledor.forscancore.CoreActivity;
import com.norledor.forscancore.GuiEventDialogFragment;
import com.norledor.forscancore.R;
import com.norledor.forscancore.model.FSGUIEvent;
import com.norledor.forscancore.model.FSModelController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    /**
     * Each launch replaces the static model, so it is read again on every call rather than kept.
     */
    static FSModelController model() {
        return CoreActivity.getModel();
    }

    /** Presses Connect and lets the app run until the engine has answered. */
    static void connect(Activity main) {
        shadowOf(main).clickMenuItem(R.id.action_connect);
        // The idle lets the click be handled first, so the until below checks mbConnecting only
        // after the connect had a chance to set it.
        AppHost.idle();
        assertTrue(AppHost.until(() -> !model().mbConnecting));
    }

    /** Presses Disconnect and answers the confirmation. */
    static void disconnect(Activity main, int button) {
        shadowOf(main).clickMenuItem(R.id.action_disconnect);
        AppHost.idle();
        // The confirmation must be on screen before a button is pressed; otherwise press would act
        // on whatever dialog came last.
        assertTrue(AppHost.texts(main).contains(main.getString(R.string.disconnect_confirm)));
        press(button);
        assertTrue(AppHost.until(() -> !model().mbBusy));
    }

    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        AppHost.idle();
    }

    static boolean shows(Activity main, int item) {
        return shadowOf(main).getOptionsMenu().findItem(item).isVisible();
    }

    static void settings(String key, Object value) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        // Booleans are stored as booleans and everything else as its text, so
        // settings("autoconnect_preference_new", 1) stores "1".
        if (value instanceof Boolean)
            e.putBoolean(key, (Boolean) value);
        else
            e.putString(key, value.toString());
        e.commit();
    }

    /** The texts of the Log screen, opened from the main list and closed again. */
    static String log(Activity main) {
        // Item 1 of the main list is the Log screen. Home must return to the same main activity,
        // or the equals fails.
        Activity log = StartTest.open(main, 1);
        String texts = AppHost.texts(log);
        shadowOf(log).clickMenuItem(android.R.id.home);
        assertEquals(main, AppHost.follow());
        return texts;
    }

    @Test
    public void connectsThroughEachConnectionTypeAndTheInformationScreenShowsTheCar() throws IOException {
        Activity main = AppHost.launch();
        // The types cover WiFi (1), bonded devices (10, 11, 5) and plugged devices (20 and up).
        // Each pass ends with a disconnect, so the next one starts from an unconnected model on
        // the same activity.
        for (int type : new int[] {1, 10, 11, 5, 20, 25, 30, 31, 32}) {
            AppHost.adapter(type);
            connect(main);
            assertTrue("type " + type, model().mbConnected);
            assertEquals(FSModelController.CPS_VEHICLE, model().miProgress);
            assertTrue(shows(main, R.id.action_disconnect));
            assertFalse(shows(main, R.id.action_connect));
            Activity info = StartTest.open(main, 0);
            String texts = AppHost.texts(info);
            // All five texts must appear together on the information screen, and the whole text is
            // the failure message.
            assertTrue(texts, texts.contains("Adapter: ELM327 v1.5") && texts.contains("VIN: 1A2B3C4D5E6F78901")
                    && texts.contains("PCM - Powertrain control module") && texts.contains("Odometer: total 123456 km")
                    && texts.contains("ABS - Anti-lock brake system"));
            shadowOf(info).clickMenuItem(android.R.id.home);
            assertEquals(main, AppHost.follow());
            disconnect(main, AlertDialog.BUTTON_POSITIVE);
        }
    }

    @Test
    public void disconnectAsksFirstThenCloses() throws IOException {
        // The adapter is set before launch, so the new model sees the plugged device from the
        // start.
        AppHost.adapter(31);
        Activity main = AppHost.launch();
        connect(main);
        // The negative answer leaves the connection as it was; only the positive one below closes
        // it.
        disconnect(main, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(model().mbConnected);
        disconnect(main, AlertDialog.BUTTON_POSITIVE);
        assertFalse(model().mbConnected);
        assertEquals(FSModelController.CPS_NONE, model().miProgress);
        assertTrue(shows(main, R.id.action_connect));
        assertFalse(shows(main, R.id.action_disconnect));
        assertTrue(log(main).contains("Disconnected"));
        // the adapter was let go: it opens again
        connect(main);
        assertTrue(model().mbConnected);
    }

    @Test
    public void withNoDeviceChosenConnectSaysSo() {
        // No adapter call is made here, so no connection type is chosen and connect only shows the
        // message.
        Activity main = AppHost.launch();
        connect(main);
        assertTrue(AppHost.texts(main).contains(main.getString(R.string.device_not_selected)));
        assertFalse(model().mbConnected);
        assertTrue(shows(main, R.id.action_connect));
    }

    @Test
    public void inDemoModeTheWarningComesFirstAndItsAnswerDecides() {
        settings("demo_preference", true);
        Activity main = AppHost.launch();
        connect(main);
        assertTrue(AppHost.texts(main).contains(main.getString(R.string.message_demo_warning_demo)));
        // No: demo mode stays, and the demo car answers without any adapter
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(AppHost.until(() -> model().mbConnected));
        Activity info = StartTest.open(main, 0);
        assertTrue(AppHost.texts(info).contains("Adapter: ELM327 v1.5\nLink: demo"));
        shadowOf(info).clickMenuItem(android.R.id.home);
        assertEquals(main, AppHost.follow());
        disconnect(main, AlertDialog.BUTTON_POSITIVE);
        // Yes: demo mode off, and with no adapter chosen there is nothing to connect to
        connect(main);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppHost.texts(main).contains(main.getString(R.string.device_not_selected)));
        // The default given to getBoolean is true, so reading false proves that the Yes answer
        // wrote the setting.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("demo_preference", true));
        assertFalse(model().mbConnected);
    }

    @Test
    public void autoconnectConnectsAtStartAndMode2OpensTheDialGauges() throws IOException {
        AppHost.adapter(1);
        // Mode 1 connects at start and leaves the main activity on top. Mode 2 below then opens
        // the detail activity with the PIDS fragment, so follow returns that activity and not
        // main.
        settings("autoconnect_preference_new", 1);
        Activity main = AppHost.launch();
        assertTrue(AppHost.until(() -> model().mbConnected));
        assertEquals(main, AppHost.follow());

        settings("autoconnect_preference_new", 2);
        main = AppHost.launch();
        assertTrue(AppHost.until(() -> model().mbConnected));
        Activity gauges = AppHost.follow();
        assertTrue(gauges instanceof MainDetailActivityDemo);
        assertEquals(main.getString(R.string.title_pids_4), gauges.getTitle().toString());
        assertTrue(gauges.getFragmentManager().findFragmentByTag("PIDS").isVisible());
    }

    @Test
    public void theEngineAsksDuringConnectAndHearsTheAnswer() throws IOException {
        // The car is closed by try-with-resources when the test ends, whatever the assertions do.
        try (Closeable car = InfoLogTest.car(c -> c + InfoLogTest.QUESTION)) {
            AppHost.adapter(1);
            Activity main = AppHost.launch();
            shadowOf(main).clickMenuItem(R.id.action_connect);
            // the title stays while the engine counts down in the text
            assertTrue(AppHost.until(() -> AppHost.texts(main).contains("-- dialog --\nIgnition\n")));
            assertTrue(AppHost.until(() -> AppHost.texts(main).contains("Waiting for the ignition (")));
            // The engine is still connecting while its question waits for an answer.
            assertTrue(model().mbConnecting);
            press(AlertDialog.BUTTON_POSITIVE);
            assertTrue(AppHost.until(() -> !model().mbConnecting));
            assertTrue(model().mbConnected);
            assertTrue(log(main).contains("Ignition: Yes"));
            String engineLog = InfoLogTest.read(InfoLogTest.engineLog(main));
            // The engine's own log file must record the answer the dialog passed back.
            assertTrue(engineLog, engineLog.contains("answer 1"));
        }
    }

    @Test
    public void aMessageDueWhileTheAppIsAwayShowsWhenItComesBackAndAnItemListNeedsNoAnswer() {
        Activity main = AppHost.launch();
        // The model's private method is called by reflection with these argument values exactly as
        // they stand.
        ReflectionHelpers.callInstanceMethod(model(), "displayMessageFromCore", from(int.class, 0x102), from(boolean.class, false),
                from(String.class, "Ignition"), from(String.class, null), from(String.class, "Turn the ignition on."),
                from(String[].class, null), from(int.class, 4 | 8), from(int.class, 1000));
        ActivityController<Activity> away = AppHost.stack.peek();
        // Saving instance state before stop puts the activity in the state where a dialog fragment
        // is not shown at once. The message must wait for the resume below.
        away.pause().saveInstanceState(new Bundle()).stop();
        AppHost.idle();
        PidsTest.run(1000);
        away.restart().start().resume();
        AppHost.idle();
        assertTrue(AppHost.texts(main).contains("-- dialog --\nIgnition\n"));
        press(AlertDialog.BUTTON_POSITIVE);

        FSGUIEvent list = new FSGUIEvent();
        // Type 1 with mnItems asks for a choice from a list. Picking an item should close the
        // dialog without any button.
        list.mType = 1;
        list.mLabel = "Module";
        list.mInfo = "Which one?";
        list.mnItems = new String[] { "PCM", "ABS" };
        GuiEventDialogFragment.create(list, null, null).show(main.getFragmentManager(), "action");
        AppHost.idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The item list is found as the second child of the text view's parent, so this depends on
        // the dialog's layout order.
        ListView items = (ListView) ((ViewGroup) d.findViewById(R.id.dialogText).getParent()).getChildAt(1);
        items.performItemClick(items.getChildAt(1), 1, 1);
        AppHost.idle();
        assertFalse(d.isShowing());
    }

    @Test
    public void doubleBackWhileConnectedDisconnectsAndTurnsBluetoothOff() throws IOException {
        AppHost.adapter(10);
        settings("bt_off_preference", true);
        Activity main = AppHost.launch();
        connect(main);
        assertTrue(model().mbConnected);
        main.onBackPressed();
        main.onBackPressed();
        // The second back finishes the main activity, so follow finds the stack empty and returns
        // null.
        assertEquals(null, AppHost.follow());
        assertTrue(AppHost.until(() -> !model().mbConnected));
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void anAdapterThatCannotBeReachedIsAnErrorAndLeavesItDisconnected() throws IOException {
        AppHost.adapter(1);
        // Port 0 binds a free port, and closing it leaves that port with no listener, so the WiFi
        // connect is refused.
        ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        settings("wifi_port_preference", gone.getLocalPort());
        gone.close();
        Activity main = AppHost.launch();
        connect(main);
        assertFalse(model().mbConnected);
        assertFalse(model().mbBusy);
        // A failed connect ends in CPS_ERROR with neither connected nor busy set, and Connect
        // stays offered.
        assertEquals(FSModelController.CPS_ERROR, model().miProgress);
        assertTrue(shows(main, R.id.action_connect));
        assertTrue(log(main).contains("No connection to the adapter (WiFi 127.0.0.1:" + gone.getLocalPort()));
    }
}
