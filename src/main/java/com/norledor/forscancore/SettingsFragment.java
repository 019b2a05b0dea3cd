/*
 * Builds the settings screen from a preference resource, removes Bluetooth-only options on devices
 * without a Bluetooth adapter, and keeps each list preference's summary equal to its chosen entry.
 * Most listeners follow one pattern: set the new value, update the summary, then copy the value
 * into a separate SharedPreferences key. onCreate makes those same copies once for the stored
 * values and builds the connection-type list in code. It also maps the stored values 21 and 22 to
 * 20 with a fixed baud rate and enables the USB baud-rate list only for connection values 20 and
 * 25. The Bluetooth device list is rebuilt from the stored MAC address and the paired devices at
 * start and again whenever the MAC changes.
 */
package com.norledor.forscancore;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.util.Log;

import com.norledor.forscancore.model.FSGUIEvent;

import java.util.ArrayList;
import java.util.Set;

public class SettingsFragment extends PreferenceFragment {
    /**
     * Set only when a Bluetooth adapter exists and the list is found, so macListener can rebuild
     * it; otherwise it stays null and that refresh is skipped.
     */
    ListPreference bluetoothPreference;

    Preference.OnPreferenceChangeListener measurementListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            ListPreference measurementPref = (ListPreference) preference;
            // The value is set before the summary is read, because getEntry follows the current
            // value; returning true then lets the framework persist the change as well.
            measurementPref.setValue(newValue.toString());
            preference.setSummary(measurementPref.getEntry());
            // Also copied into the boolean key measurement_preference.
            saveMeasurement(measurementPref, newValue.toString());
            return true;
        }
    };

    Preference.OnPreferenceChangeListener colorListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            ListPreference colorPref = (ListPreference) preference;
            colorPref.setValue(newValue.toString());
            preference.setSummary(colorPref.getEntry());
            // Also copied into instrument_color_preference.
            saveInstrumentColor(colorPref, newValue.toString());
            return true;
        }
    };

    Preference.OnPreferenceChangeListener delimiterListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            ListPreference delimiterPref = (ListPreference) preference;
            delimiterPref.setValue(newValue.toString());
            preference.setSummary(delimiterPref.getEntry());
            // Also copied into csv_delimiter_preference.
            saveCsvDelimiter(delimiterPref, newValue.toString());
            return true;
        }
    };

    Preference.OnPreferenceChangeListener timestampsListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            ListPreference timestampsPref = (ListPreference) preference;
            timestampsPref.setValue(newValue.toString());
            preference.setSummary(timestampsPref.getEntry());
            // Also copied into csv_timestamps_preference.
            saveCsvTimestamps(timestampsPref, newValue.toString());
            return true;
        }
    };

    Preference.OnPreferenceChangeListener connectionListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            ListPreference connectionPref = (ListPreference) preference;
            connectionPref.setValue(newValue.toString());
            preference.setSummary(connectionPref.getEntry());
            ListPreference usbBaudratePref = (ListPreference) findPreference("usb_baudrate_preference_list");
            if (null != usbBaudratePref) {
                // Values 20 and 25 are the two USB Prolific entries built in onCreate; only these
                // enable the baud-rate list, every other connection type disables it.
                if (new String("20").equals(newValue) || new String("25").equals(newValue))
                    usbBaudratePref.setEnabled(true);
                else
                    usbBaudratePref.setEnabled(false);
            }
            return true;
        }
    };

    Preference.OnPreferenceChangeListener bluetoothListListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            ListPreference list = (ListPreference) preference;
            list.setValue(newValue.toString());
            preference.setSummary(list.getEntry());
            saveBtAddress(list, newValue.toString());
            return true;
        }
    };

    Preference.OnPreferenceChangeListener macListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            EditTextPreference macPref = (EditTextPreference) preference;
            // The summary uses the edit field's current text while newValue is what gets stored;
            // 17 characters is the length of a MAC address written as six colon-separated hex
            // pairs.
            String macValue = macPref.getEditText().getText().toString();

            if (macValue.length() == 17)
                preference.setSummary(macValue);
            else
                preference.setSummary(getResources().getString(R.string.macNotSet));

            // bluetooth_mac_preference is the key populateBluetoothDevices reads, so the device
            // list rebuilt just below gets the new address as its first entry.
            saveBluetoothMac(preference, newValue.toString());
            Log.d("FSLITE_LOG_TAG", "Pref changed");
            if (null != bluetoothPreference) {
                Log.d("FSLITE_LOG_TAG", "Init BT, entry " + bluetoothPreference.getEntry());
                populateBluetoothDevices(bluetoothPreference);
                Log.d("FSLITE_LOG_TAG", "Entry" + bluetoothPreference.getEntry());
                bluetoothPreference.setSummary(bluetoothPreference.getEntry());
            }

            return true;
        }
    };

    Preference.OnPreferenceChangeListener ipPortListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            EditTextPreference editTextPreference = (EditTextPreference) preference;
            // Shared by the IP and port fields; the summary is taken from the edit field, and the
            // framework stores the value because true is returned.
            preference.setSummary(editTextPreference.getEditText().getText().toString());
            return true;
        }
    };

    Preference.OnPreferenceChangeListener baudrateListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            ListPreference listPref = (ListPreference) preference;
            listPref.setValue(newValue.toString());
            preference.setSummary(listPref.getEntry());
            return true;
        }
    };

    Preference.OnPreferenceChangeListener autoconnectListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Shared by the autoconnect and MSCAN lists; like the baud-rate listener it only
            // updates value and summary and writes no extra key.
            ListPreference listPref = (ListPreference) preference;
            listPref.setValue(newValue.toString());
            preference.setSummary(listPref.getEntry());
            return true;
        }
    };


    Preference.OnPreferenceChangeListener languageListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            ListPreference list = (ListPreference) preference;
            list.setValue(newValue.toString());
            preference.setSummary(list.getEntry());

            FSGUIEvent event = new FSGUIEvent();
            event.mLabel = getResources().getString(R.string.languageChangedMessage);
            event.mType = FSGUIEvent.F_TYPE_LABEL;
            event.mButtons = FSGUIEvent.F_BUTTON_CLOSE;
            // With no tag and no callback, the dialog only shows the notice until it is closed
            // with its single Close button.
            final GuiEventDialogFragment eventFragment = GuiEventDialogFragment.create(event, null, null);
            eventFragment.show(getFragmentManager(), "action");

            return true;
        }
    };

    /**
     * Lists a valid stored MAC first, then each paired device as "name (address)", selects one
     * entry and saves the selected address.
     */
    private void populateBluetoothDevices(ListPreference bluetoothPreference) {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (null == btAdapter)
            return;

        Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
        SharedPreferences prefs = bluetoothPreference.getSharedPreferences();
        String btAddr = prefs.getString("bt_addr_preference", null);
        String entries[];
        String entryValues[];
        // i is the index the next entry will take; j is the selected index and stays -1 until a
        // device matches.
        int i = 0, j = -1;

        ArrayList<String> arrDevices = new ArrayList<>();
        ArrayList<String> arrValues = new ArrayList<>();

        /* add the MAC-address from storage, if available */
        String macAddress = prefs.getString("bluetooth_mac_preference", null);
        if ((null != macAddress) && (macAddress.length() == 17)) {
            arrDevices.add(macAddress + " (" + macAddress + ")");
            arrValues.add(macAddress);
            ++i;
        }

        for (BluetoothDevice device : pairedDevices) {
            String elmAddress = device.getAddress();
            String elmName = device.getName();
            // A device without a name is listed under its address.
            if (elmName == null)
                elmName = elmAddress;
            arrDevices.add(elmName + " (" + elmAddress + ")");
            arrValues.add(device.getAddress());
            // Only the first match counts: the device whose address equals the saved
            // bt_addr_preference ignoring case, or, when nothing is saved, the first whose name
            // contains "OBD". With a valid stored MAC and paired devices A then B, where B's
            // address is saved, A gets index 1, B gets 2, and j becomes 2.
            if (-1 == j) {
                if (null != btAddr)
                    j = btAddr.equalsIgnoreCase(elmAddress) ? i : -1;
                else
                    j = elmName.contains("OBD") ? i : -1; // set default
            }
            i++;
        }
        // With no match the first entry is selected, which is the stored MAC when one was added;
        // that entry is never chosen through the loop itself.
        if (-1 == j)
            j = 0;

        /* Fill in the ListView */
        if (arrDevices.size() > 0) {
            /* We have devices */
            entries = arrDevices.toArray(new String[arrDevices.size()]);
            entryValues = arrValues.toArray(new String[arrValues.size()]);
            bluetoothPreference.setEntries(entries);
            bluetoothPreference.setEntryValues(entryValues);
            bluetoothPreference.setValueIndex(j);
            Log.d("FSLITE_LOG_TAG", "arrDevices size > 0, " + arrValues.get(j));
            // The selection is written back to bt_addr_preference, so a default picked here is
            // remembered as if the user chose it.
            saveBtAddress(bluetoothPreference, arrValues.get(j));
        } else {
            // With neither a stored MAC nor paired devices, the list falls back to the attrPrimary
            // and attrSecondary resource arrays with the first entry selected.
            entries = getResources().getStringArray(R.array.attrPrimary);
            entryValues = getResources().getStringArray(R.array.attrSecondary);
            bluetoothPreference.setEntries(entries);
            bluetoothPreference.setEntryValues(entryValues);
            bluetoothPreference.setValueIndex(0);
        }
    }

    private void saveBluetoothMac(Preference bluetoothMac, String mac) {
        SharedPreferences sharedPref = bluetoothMac.getSharedPreferences();

        if (null != sharedPref && mac != null) {
            SharedPreferences.Editor prefsEditor = sharedPref.edit();
            prefsEditor.putString("bluetooth_mac_preference", mac);
            // commit writes synchronously before returning, unlike apply.
            prefsEditor.commit();
        }
    }

    private void saveBtAddress(ListPreference btaddr, String value) {
        // A null value or "0" is never stored, so the previously saved address stays.
        if (value == null || "0".equals(value))
            return;

        SharedPreferences sharedPref = btaddr.getSharedPreferences();
        if (null != sharedPref) {
            SharedPreferences.Editor prefsEditor = sharedPref.edit();
            prefsEditor.putString("bt_addr_preference", value);
            prefsEditor.commit();
        }
    }

    private void saveCsvDelimiter(ListPreference delimiter, String value) {
        SharedPreferences sharedPref = delimiter.getSharedPreferences();

        if (null != sharedPref && value != null) {
            SharedPreferences.Editor prefsEditor = sharedPref.edit();
            prefsEditor.putString("csv_delimiter_preference", value);
            prefsEditor.commit();
        }
    }

    private void saveCsvTimestamps(ListPreference timestamps, String value) {
        SharedPreferences sharedPref = timestamps.getSharedPreferences();

        if (null != sharedPref && value != null) {
            SharedPreferences.Editor prefsEditor = sharedPref.edit();
            prefsEditor.putString("csv_timestamps_preference", value);
            prefsEditor.commit();
        }
    }

    private void saveInstrumentColor(ListPreference color, String value) {
        SharedPreferences sharedPref = color.getSharedPreferences();

        if (null != sharedPref && value != null) {
            SharedPreferences.Editor prefsEditor = sharedPref.edit();
            prefsEditor.putString("instrument_color_preference", value);
            prefsEditor.commit();
        }
    }

    private void saveMeasurement(ListPreference prefs, String preference) {
        SharedPreferences sharedPref = prefs.getSharedPreferences();

        if (null != sharedPref && preference != null) {
            SharedPreferences.Editor prefsEditor = sharedPref.edit();
            prefsEditor.putBoolean("measurement_preference", AppUtils.parseBoolean(preference, true));
            prefsEditor.commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(LayoutIdConstants.layoutId);

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        ListPreference preference;
        PreferenceCategory general = (PreferenceCategory) findPreference("general_section_preference");

        PreferenceCategory connectionSection =
                (PreferenceCategory) findPreference("general_section_connection");

        // Without an adapter the Bluetooth on and off checkboxes are removed from the general
        // section.
        if (null == btAdapter) {
            /* no bluetooth on the device */
            CheckBoxPreference btOnPreference =
                    (CheckBoxPreference) findPreference("bt_on_preference");
            CheckBoxPreference btOffPreference =
                    (CheckBoxPreference) findPreference("bt_off_preference");

            general.removePreference(btOnPreference);
            general.removePreference(btOffPreference);
        }

        preference = (ListPreference) findPreference("measurement_preference_list");
        if (null != preference) {
            /* Set summary */
            preference.setSummary(preference.getEntry());
            // Copies the stored value at start so the mirror key is filled even if the user never
            // changes this setting.
            saveMeasurement(preference, preference.getValue());
            preference.setOnPreferenceChangeListener(measurementListener);
        }

        preference = (ListPreference) findPreference("instrument_color_preference_list");
        if (null != preference) {
            /* Set summary */
            preference.setSummary(preference.getEntry());
            saveInstrumentColor(preference, preference.getValue());
            preference.setOnPreferenceChangeListener(colorListener);
        }

        ListPreference delimiterPref = (ListPreference) findPreference("csv_delimiter_preference_list");
        if (null != delimiterPref) {
            /* Set summary */
            delimiterPref.setSummary(delimiterPref.getEntry());
            saveCsvDelimiter(delimiterPref, delimiterPref.getValue());
            delimiterPref.setOnPreferenceChangeListener(delimiterListener);
        }

        preference = (ListPreference) findPreference("csv_timestamps_preference_list");
        if (null != preference) {
            /* Set summary */
            preference.setSummary(preference.getEntry());
            saveCsvTimestamps(delimiterPref, preference.getValue());
            preference.setOnPreferenceChangeListener(timestampsListener);
        }

        preference = (ListPreference) findPreference("resource_language_preference_list");
        if (null != preference) {
            /* Set summary */
            preference.setSummary(preference.getEntry());
            // The language list only keeps its summary current; its listener adds the notice
            // dialog but writes no mirror key.
            preference.setOnPreferenceChangeListener(languageListener);
        }

        ArrayList<String> arrDevices = new ArrayList<>();
        ArrayList<String> arrValues = new ArrayList<>();

        // Bluetooth connection types are offered only when an adapter exists; labels and values
        // are paired by index, so both lists must change together.
        if (null != btAdapter) {
            arrDevices.add("Bluetooth 0");
            arrValues.add("10");
            arrDevices.add("Bluetooth 1");
            arrValues.add("11");
            arrDevices.add("Bluetooth 2");
            arrValues.add("5");
        }
        arrDevices.add("WiFi");
        arrValues.add("1");

        arrDevices.add("USB Universal");
        arrValues.add("32");
        arrDevices.add("USB FTDI");
        arrValues.add("30");
        arrDevices.add("USB CH34x");
        arrValues.add("31");
        arrDevices.add("USB Prolific");
        arrValues.add("20");
        arrDevices.add("USB Prolific G-series");
        arrValues.add("25");

        String entries[], entryValues[];
        String forceBaudrate = null;

        ListPreference connectionPref = (ListPreference) findPreference("connection_preference_list");

        if (null != connectionPref) {
            entries = arrDevices.toArray(new String[arrDevices.size()]);
            entryValues = arrValues.toArray(new String[arrValues.size()]);
            connectionPref.setEntries(entries);
            connectionPref.setEntryValues(entryValues);
            // Without Bluetooth the first entry is "WiFi", so index 0 selects it in place of a
            // stored Bluetooth type (5 to 11).
            if (null == btAdapter && Integer.parseInt(connectionPref.getValue()) >= 5 && Integer.parseInt(connectionPref.getValue()) <= 11)
                connectionPref.setValueIndex(0);

            /* get current connection settings */
            SharedPreferences preferences = delimiterPref.getSharedPreferences();
            // Reads the stored connection type directly, with "0" when none is stored.
            String conn = preferences.getString("connection_preference_list", "0");
            // A stored "21" becomes connection 20 with 115200 baud and "22" becomes 20 with 9600;
            // forceBaudrate is applied to the baud-rate list further down.
            if (conn.equals("21") || conn.equals("22")) {
                /* map the values 21 and 22 to connection 20
                 * with a fixed baud rate */
                connectionPref.setValue("20");
                if (conn.equals("21"))
                    forceBaudrate = "115200";
                else
                    forceBaudrate = "9600";
            }
            /* Set summary */
            connectionPref.setSummary(connectionPref.getEntry());
            connectionPref.setOnPreferenceChangeListener(connectionListener);
        }

        EditTextPreference edittextPref = (EditTextPreference) findPreference("bluetooth_mac_preference");
        if (null != edittextPref) {
            String mac = edittextPref.getText();

            // The same 17-character check as in macListener chooses between showing the address
            // and the not-set message.
            if (mac.length() == 17)
                edittextPref.setSummary(edittextPref.getText());
            else
                edittextPref.setSummary(getResources().getString(R.string.macNotSet));

            edittextPref.setOnPreferenceChangeListener(macListener);
        }

        preference = (ListPreference) findPreference("bluetooth_preference_list");
        // The device list is filled and wired up only when an adapter exists; without one it is
        // removed from the connection section.
        if (null != btAdapter && null != preference) {
            populateBluetoothDevices(preference);
            /* Set summary */
            preference.setSummary(preference.getEntry());
            preference.setOnPreferenceChangeListener(bluetoothListListener);
            // Kept so macListener can refresh the list after the MAC changes.
            bluetoothPreference = preference;
        } else if (null == btAdapter) {
            connectionSection.removePreference(preference);
        }

        edittextPref = (EditTextPreference) findPreference("wifi_ip_preference");
        if (null != edittextPref) {
            /* Set summary */
            edittextPref.setSummary(edittextPref.getText());
            edittextPref.setOnPreferenceChangeListener(ipPortListener);
        }

        edittextPref = (EditTextPreference) findPreference("wifi_port_preference");
        if (null != edittextPref) {
            /* Set summary */
            edittextPref.setSummary(edittextPref.getText());
            edittextPref.setOnPreferenceChangeListener(ipPortListener);
        }

        preference = (ListPreference) findPreference("usb_baudrate_preference_list");
        if (null != preference) {
            // The baud rate forced by the 21 and 22 mapping is set before the summary is read, so
            // the summary shows it.
            if (null != forceBaudrate)
                preference.setValue(forceBaudrate);
            /* Set summary */
            preference.setSummary(preference.getEntry());
            preference.setOnPreferenceChangeListener(baudrateListener);

            // Applies connectionListener's rule to the starting state: the baud-rate list is
            // enabled only for connection values 20 and 25.
            if (connectionPref.getValue().equals("20") || connectionPref.getValue().equals("25"))
                preference.setEnabled(true);
            else
                preference.setEnabled(false);
        }

        preference = (ListPreference) findPreference("autoconnect_preference_new");
        if (null != preference) {
            /* Set summary */
            preference.setSummary(preference.getEntry());
            preference.setOnPreferenceChangeListener(autoconnectListener);
        }

        preference = (ListPreference) findPreference("mscan_support_preference_list");
        if (null != preference) {
            /* Set summary */
            preference.setSummary(preference.getEntry());
            // The MSCAN list reuses the autoconnect listener, since both only need value and
            // summary kept in step.
            preference.setOnPreferenceChangeListener(autoconnectListener);
        }
    }

    @Override
    public void onResume() {
        /* Update title */
        getActivity().setTitle(R.string.settingsTitle);
        // The settings title is set before the parent's onResume runs.
        super.onResume();
    }
}
