/*
 * Robolectric tests that drive the settings screen as a user would and then check what each change
 * leaves behind. open() taps the last entry of the main list through StartTest.open and fetches
 * the fragment by its tag. choose() and type() pass a value through the preference's own change
 * listener before storing it, and then let the app run with AppHost.follow. The tests read the
 * result in three places: summaries and enabled states on the fragment, keys in the default
 * SharedPreferences, and the shared model. ShadowBluetoothAdapter decides whether the Bluetooth
 * items are built at all.
 */
package com.norledor.forscandemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import com.norledor.forscancore.CoreActivity;
import com.norledor.forscancore.R;
import com.norledor.forscancore.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Arrays;
import java.util.LinkedHashSet;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Preferences that exist only while Bluetooth is supported; the first test finds them null
     * after support is turned off, while every entry of KEYS stays present.
     */
    static final String[] BLUETOOTH_KEYS = { "bluetooth_preference_list", "bt_on_preference", "bt_off_preference" };
    static final String[] KEYS = { "connection_preference_list", "bluetooth_mac_preference", "wifi_ip_preference",
            "wifi_port_preference", "usb_baudrate_preference_list", "mscan_support_preference_list",
            "autoconnect_preference_new", "measurement_preference_list", "instrument_color_preference_list",
            "csv_delimiter_preference_list", "csv_timestamps_preference_list", "resource_language_preference_list",
            "autoupdate_preference", "demo_preference", "debug_preference" };

    /** Starts the app and opens the Settings section from the main list. */
    static SettingsFragment open() {
        // Position 8 is the last section, whose tag in StartTest.TAGS is "SETTINGS", the tag
        // looked up on the next line.
        Activity detail = StartTest.open(AppHost.launch(), 8);
        return (SettingsFragment) detail.getFragmentManager().findFragmentByTag("SETTINGS");
    }

    static SharedPreferences prefs() {
        // Needs a running activity from AppHost.top, so a test must open or launch the app before
        // its first call.
        return PreferenceManager.getDefaultSharedPreferences(AppHost.top());
    }

    /** Picks value in a list, as a click in its dialog does. */
    static void choose(SettingsFragment s, String key, String value) {
        ListPreference list = (ListPreference) s.findPreference(key);
        // The value is stored only when the listener returns true, so a value the listener refuses
        // leaves the old one in place, as in a dialog.
        if (list.getOnPreferenceChangeListener().onPreferenceChange(list, value))
            list.setValue(value);
        // Lets posted work run, so summaries, enabled states and mirrored keys are current before
        // the caller asserts.
        AppHost.follow();
    }

    /** Types text into the field's dialog, key by key, and presses OK, as its dialog does. */
    static void type(SettingsFragment s, String key, String text) {
        EditTextPreference field = (EditTextPreference) s.findPreference(key);
        // Cleared first so the typed text replaces the stored value instead of being added to it.
        field.getEditText().setText("");
        // One character at a time, so any filter on the field judges each key as it comes; the
        // WiFi address test depends on this.
        for (char c : text.toCharArray())
            field.getEditText().append(String.valueOf(c));
        // The value is what the field kept after filtering, not the text that was passed in.
        String value = field.getEditText().getText().toString();
        if (field.getOnPreferenceChangeListener().onPreferenceChange(field, value))
            field.setText(value);
        AppHost.follow();
    }

    @Test
    public void opensWithEveryPreferenceAndWithoutBluetoothWithoutTheBluetoothItems() {
        SettingsFragment s = open();
        assertTrue(s.isVisible());
        for (String key : KEYS)
            assertNotNull(key, s.findPreference(key));
        for (String key : BLUETOOTH_KEYS)
            assertNotNull(key, s.findPreference(key));
        assertEquals("Bluetooth 0", s.findPreference("connection_preference_list").getSummary());
        assertEquals("192.168.0.10", s.findPreference("wifi_ip_preference").getSummary());

        // With no Bluetooth support the screen is rebuilt without the three Bluetooth items, and
        // the connection summary falls back to WiFi.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        s = open();
        for (String key : KEYS)
            assertNotNull(key, s.findPreference(key));
        for (String key : BLUETOOTH_KEYS)
            assertNull(key, s.findPreference(key));
        assertEquals("WiFi", s.findPreference("connection_preference_list").getSummary());
        // Reopening after the choice shows that "30" was stored, not only shown: the fresh screen
        // summarises it as USB FTDI.
        choose(s, "connection_preference_list", "30");
        s = open();
        assertEquals("USB FTDI", s.findPreference("connection_preference_list").getSummary());
    }

    @Test
    public void connectionTypesListedAndTheBaudRateOnlyForProlific() {
        SettingsFragment s = open();
        ListPreference connection = (ListPreference) s.findPreference("connection_preference_list");
        // The list offers exactly these nine values, in this order.
        assertArrayEquals(new String[] { "10", "11", "5", "1", "32", "30", "31", "20", "25" }, connection.getEntryValues());
        ListPreference baud = (ListPreference) s.findPreference("usb_baudrate_preference_list");
        // The baud rate list starts disabled, is enabled after "20" or "25" and is disabled again
        // after "30".
        assertFalse(baud.isEnabled());
        choose(s, "connection_preference_list", "20");
        assertTrue(baud.isEnabled());
        assertEquals("USB Prolific", connection.getSummary());
        choose(s, "connection_preference_list", "30");
        assertFalse(baud.isEnabled());
        choose(s, "connection_preference_list", "25");
        assertTrue(baud.isEnabled());
        assertEquals("25", prefs().getString("connection_preference_list", null));
        choose(s, "usb_baudrate_preference_list", "115200");
        assertEquals("115200", baud.getSummary());
    }

    @Test
    public void aStoredFixedRateProlificTypeShowsAsProlificWithItsRate() {
        // Opened once first so that prefs() has an activity; the stored value is written before
        // the second open reads it.
        open();
        // "22" is not among the list's entry values, yet the screen shows it as USB Prolific with
        // rate 9600 and an enabled baud list.
        prefs().edit().putString("connection_preference_list", "22").commit();
        SettingsFragment s = open();
        assertEquals("USB Prolific", s.findPreference("connection_preference_list").getSummary());
        assertEquals("9600", s.findPreference("usb_baudrate_preference_list").getSummary());
        assertTrue(s.findPreference("usb_baudrate_preference_list").isEnabled());
    }

    @Test
    public void bluetoothDevicesFromTheBondedOnesOrTheFallbackAndATypedMac() {
        SettingsFragment s = open();
        ListPreference devices = (ListPreference) s.findPreference("bluetooth_preference_list");
        // With no bonded devices the list shows the R.array.attrPrimary entries and no address is
        // stored.
        assertArrayEquals(s.getResources().getStringArray(R.array.attrPrimary), devices.getEntries());
        assertNull(prefs().getString("bt_addr_preference", null));

        BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:01");
        shadowOf(headset).setName("Headset");
        BluetoothDevice obd = ShadowBluetoothDevice.newInstance("00:11:22:33:44:02");
        shadowOf(obd).setName("OBDII");
        // A LinkedHashSet keeps insertion order, and the entries below are expected in that same
        // order.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<>(Arrays.asList(headset, obd)));
        s = open();
        devices = (ListPreference) s.findPreference("bluetooth_preference_list");
        assertArrayEquals(new CharSequence[] { "Headset (00:11:22:33:44:01)", "OBDII (00:11:22:33:44:02)" }, devices.getEntries());
        // On opening, the selection and the stored bt_addr_preference follow OBDII, the second
        // bonded device, not the first.
        assertEquals("OBDII (00:11:22:33:44:02)", devices.getSummary());
        assertEquals("00:11:22:33:44:02", prefs().getString("bt_addr_preference", null));
        choose(s, "bluetooth_preference_list", "00:11:22:33:44:01");
        assertEquals("00:11:22:33:44:01", prefs().getString("bt_addr_preference", null));

        // A typed MAC becomes the list's first entry, shown as the address followed by itself in
        // brackets, and can then be chosen like a bonded device.
        type(s, "bluetooth_mac_preference", "AA:BB:CC:DD:EE:FF");
        assertEquals("AA:BB:CC:DD:EE:FF", s.findPreference("bluetooth_mac_preference").getSummary());
        assertEquals("AA:BB:CC:DD:EE:FF (AA:BB:CC:DD:EE:FF)", devices.getEntries()[0]);
        choose(s, "bluetooth_preference_list", "AA:BB:CC:DD:EE:FF");
        assertEquals("AA:BB:CC:DD:EE:FF", prefs().getString("bt_addr_preference", null));
    }

    @Test
    public void wifiSummariesFollowAndTheAddressTakesOnlyAnIpAddress() {
        SettingsFragment s = open();
        type(s, "wifi_ip_preference", "192.168.254.1x.9");
        assertEquals("192.168.254.19", s.findPreference("wifi_ip_preference").getSummary());
        assertEquals("192.168.254.19", prefs().getString("wifi_ip_preference", null));
        type(s, "wifi_port_preference", "35001");
        assertEquals("35001", s.findPreference("wifi_port_preference").getSummary());
        assertEquals("35001", prefs().getString("wifi_port_preference", null));
    }

    @Test
    public void listValuesAreMirroredForTheOtherScreens() {
        SettingsFragment s = open();
        // Choosing a list value also writes it under a second key for other screens; here "false"
        // is stored as a boolean, not as a string.
        choose(s, "measurement_preference_list", "false");
        assertFalse(prefs().getBoolean("measurement_preference", true));
        choose(s, "instrument_color_preference_list", "3");
        assertEquals("3", prefs().getString("instrument_color_preference", null));
        // The colour also reaches the shared model at once, as the integer 3.
        assertEquals(3, CoreActivity.getModel().getPIDSModel().getInstrumentColor());
        choose(s, "csv_delimiter_preference_list", ",");
        assertEquals(",", prefs().getString("csv_delimiter_preference", null));
        choose(s, "csv_timestamps_preference_list", "1");
        assertEquals("1", prefs().getString("csv_timestamps_preference", null));
        // The summary shows the entry text "On" for the value "1".
        assertEquals("On", s.findPreference("csv_timestamps_preference_list").getSummary());
    }

    @Test
    public void anotherLanguageIsAnnouncedAndPassedToTheEngineAtTheNextStart() throws Exception {
        SettingsFragment s = open();
        // Choosing a language shows the languageChangedMessage text on the screen.
        choose(s, "resource_language_preference_list", "de");
        assertTrue(AppHost.texts(AppHost.top()).contains(s.getString(R.string.languageChangedMessage)));

        // The next launch reads the stored language and hands it to the engine, whose log names
        // it.
        Activity main = AppHost.launch();
        String log = InfoLogTest.read(InfoLogTest.engineLog(main));
        assertTrue(log, log.contains("initialized, language de"));
    }
}
