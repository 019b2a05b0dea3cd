/*
 * Holds the session state of a diagnostic client and links it to native code declared here with
 * the native keyword. Java methods start work in the core (connect, readDTC, initialize), and the
 * methods whose names end in FromCore, which nothing in this class calls, write results into
 * public fields and tell the attached EventListener. One external Channel in mExtChannel is built
 * by a setup method (Bluetooth or one of several USB serial drivers), and the
 * onXxxExtAdapterFromCore methods pass open, read, write and close through to it. attach or
 * initialize must run first, because several paths read the SharedPreferences loaded there without
 * a null check.
 */
package com.norledor.forscancore.model;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.norledor.forscancore.CoreActivity;
import com.norledor.forscancore.AppUtils;
import com.norledor.forscancore.R;
import com.norledor.forscancore.usb.BluetoothChannel;
import com.norledor.forscancore.usb.Channel;
import com.norledor.forscancore.usb.FtdiSerialDriver;
import com.norledor.forscancore.usb.ProlificDriver;
import com.norledor.forscancore.usb.ProlificGDriver;
import com.norledor.forscancore.usb.UsbChannel;
import com.norledor.forscancore.usb.UsbSerialDriver;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Scanner;

public class FSModelController {
    public static final String TAG = "FSLITE_LOG_TAG";

    public static final int LOG_TYPE_OK = 1;
    public static final int LOG_TYPE_WARNING = 2;
    public static final int LOG_TYPE_ERROR = 3;

    public static final String  SPREF_LAST_MODULE = "last_module_preference";
    public static final String  SPREF_WIFI_PORT = "wifi_port_preference";
    public static final String  SPREF_WIFI_IP = "wifi_ip_preference";
    public static final String  SPREF_BT_ON = "bt_on_preference";
    public static final String  SPREF_BT_OFF = "bt_off_preference";
    public static final String  SPREF_BLUETOOTH = "bluetooth_preference_list";
    public static final String  SPREF_BT_MAC = "bluetooth_mac_preference";
    public static final String  SPREF_BT_ADDR = "bt_addr_preference";
    public static final String  SPREF_USB_BAUDRATE_LIST = "usb_baudrate_preference_list";
    public static final String  SPREF_AUTOCONNECT = "autoconnect_preference";
    public static final String  SPREF_AUTOCONNECT_NEW = "autoconnect_preference_new";
    public static final String  SPREF_AGG_OUT_WARNING_DISPLAYED = "agg_out_warning_displayed";

    public long mCurrentSection = -1;

    /**
     * These flags are read by listeners after their callbacks fire. mbBusy is set directly by
     * connect and readDTC, and also by setBusyFromCore. mbConnecting is cleared by
     * setConnectedFromCore but never set to true in this class.
     */
    public boolean mbBusy = false;
    public boolean mbPM = false;
    public boolean mbLoad = false;
    public boolean mbConnected = false;
    public boolean mbConnecting = false;
    public boolean m_bStartInstrumentation = false;
    public String mAdapterInfo = "";
    public String mAdapterStatsInfo = "";

    public String mVehicleInfo = "";
    /**
     * Filled by addModuleRecordFromCore, keyed by module name, so a second record with the same
     * name replaces the first. readDTC looks names up here to get the native handle.
     */
    public HashMap<String,ModuleRecord> mModulesByName = new HashMap<>();
    /**
     * Filled by applyModuleFromCore and emptied by applyVehicleFromCore and connect. Entries get
     * extra text appended by applyModuleAddInfoFromCore.
     */
    public ArrayList<ModuleItem> mModulesList = new ArrayList<>();
    public ArrayList<ListItem> mLogRecordList = new ArrayList<>();
    /**
     * One inner list per module group closed by endDTCFromCore, in the order the groups were
     * finished.
     */
    public ArrayList<ArrayList<DtcInfo>> mDTCList = new ArrayList<>();

    /**
     * mModulePCM is also stored in mModulesByName. mModuleAll is stored only here, never in the
     * map. Both are reset to null by connect.
     */
    public ModuleRecord mModulePCM = null;
    public ModuleRecord mModuleAll = null;

    TestsModelController mModelTests;
    ServiceModelController mModelService;

    /**
     * The three sub-models all receive this controller, so they can reach the native methods and
     * shared state. The PID model is built at field initialization and the other two in the
     * constructor.
     */
    PidModel mModelPIDs = new PidModel(this);

    public FSModelController() {
        mModelTests = new TestsModelController(this);
        mModelService = new ServiceModelController(this);
    }

    /**
     * Positive codes mean success or a non-error state, zero means empty, and negatives are
     * failures.
     */
    public static final int FS_RESULT_EMPTY = 0;
    public static final int FS_RESULT_OK = 1;
    public static final int FS_RESULT_OK_7F22 = 2;
    public static final int FS_RESULT_UPDATE = 3;
    public static final int FS_RESULT_BUSY = 4;
    public static final int FS_RESULT_INTERRUPTED = 5;
    public static final int FS_RESULT_ERROR = -1;
    public static final int FS_RESULT_ERROR_NOT_READY = -2;
    public static final int FS_RESULT_ERROR_COMM = -3;
    public static final int FS_RESULT_ERROR_NOT_SUPPORTED = -4;
    public static final int FS_RESULT_ERROR_TIMEOUT = -5;
    public static final int FS_RESULT_ERROR_NOT_SUPPORTED_PIDS_MUM = -6;
    public static final int FS_RESULT_ERROR_WRONG_CONDITIONS = -7;
    public static final int FS_RESULT_ERROR_SHUTDOWN = -8;
    public static final int FS_RESULT_ERROR_CONNECTION_LOST = -9;
    public static final int FS_RESULT_ERROR_ABORTED = -10;
    public static final int FS_RESULT_ERROR_FAILED = -11;
    public static final int FS_RESULT_ERROR_SECURITY_DENIED = -12;
    public static final int FS_RESULT_ERROR_NOT_SUPPORTED_METHOD = -13;
    public static final int FS_RESULT_ERROR_CAN_FLOW_OVFLW = -14;
    public static final int FS_RESULT_ERROR_MISMATCH = -15;
    public static final int FS_RESULT_ERROR_INCORRECT_VALUE = -16;
    public static final int FS_RESULT_ERROR_INCORRECT_CHECKSUM = -17;
    public static final int FS_RESULT_ERROR_COMM_SERVER = -18;
    public static final int FS_RESULT_ERROR_CAN_FLOW_TIMEOUT = -19;
    public static final int FS_RESULT_ERROR_SECURITY_KEY_WRONG = -20;
    public static final int FS_RESULT_ERROR_SECURITY_KEY_EXCEEDED_ATTEMPTS = -21;
    public static final int FS_RESULT_ERROR_NOT_COMPATIBLE = -22;
    public static final int FS_RESULT_ERROR_SUBNODE_NOT_RESPOND = -23;
    public static final int FS_RESULT_ERROR_GENERAL = -24;

    /**
     * A separate negative range, starting at -101, reserved for license-check failures.
     */
    public static final int FS_RESULT_ERROR_LICENSE_CHECK_FAILED = -101;
    public static final int FS_RESULT_ERROR_LICENSE_WRONG = -102;
    public static final int FS_RESULT_ERROR_LICENSE_CHECK_FAILED_NO_GOOGLE = -103;
    public static final int FS_RESULT_ERROR_LICENSE_CHECK_AC_MISTYPED = -104;
    public static final int FS_RESULT_ERROR_LICENSE_CHECK_AC_WRONG = -105;
    public static final int FS_RESULT_ERROR_LICENSE_CHECK_LIMIT_EXCEEDED = -106;

    public static final int CPS_NONE = 0;
    public static final int CPS_PROGRESS = 1;
    public static final int CPS_ADAPTER = 2;
    public static final int CPS_VEHICLE = 3;
    public static final int CPS_ERROR = -1;

    /**
     * Last value pushed by updateProgressFromCore, read by the listener inside onProgressChanged.
     */
    public int miProgress = 0;

    public static final String SPREF_LAST_VERSION = "LAST_VERSION";
    public static final String SPREF_LAST_VERSION_URL = "LAST_VERSION_URL";
    public static final String SPREF_LAST_VERSION_CHANGELOG_URL = "SPREF_LAST_VERSION_CHANGELOG_URL";
    public static final String SPREF_LAST_VERSION_TS = "LAST_VERSION_TS";
    public static final String SPREF_LAST_VERSION_ASK_DOWNLOAD_TS = "LAST_VERSION_ASK_DOWNLOAD_TS";
    public static final String SPREF_LAST_VERSION_ASK_INSTALL_TS = "LAST_VERSION_ASK_INSTALL_TS";
    public static final String SPREF_DB_TIMESTAMP = "DB_TIMESTAMP";

    public static final String SPREF_SERVICE_RISK_ACKNOWLEDGED = "service_risk_acknowledged";

    public static final String SPREF_SHOW_PLAYPANE = "show_play_pane";

    public static final String SPREF_PIDMIN = "PID_MIN";
    public static final String SPREF_PIDMAX = "PID_MAX";
    public static final String SPREF_PID_DISPLAY_TYPE = "PID_DISPLAY_TYPE";
    public static final String SPREF_PID_PRECISION = "PID_PRECISION";

    public static final String SPREF_MEASUREMENT = "measurement_preference";
    public static final String SPREF_MEASUREMENT_LIST = "measurement_preference_list";

    public static final String SPREF_AUTOUPDATE = "autoupdate_preference";

    public static final String SPREF_FILEPROVIDER = "fileprovider_preference";

    public static final String SPREF_DEMO = "demo_preference";

    public static final String SPREF_CONN_TYPE = "connection_preference_list";

    public static final String SPREF_CSV_DELIMITER = "csv_delimiter_preference";
    public static final String SPREF_CSV_DELIMITER_LIST = "csv_delimiter_preference_list";
    public static final String SPREF_CSV_TIMESTAMPS = "csv_timestamps_preference";
    public static final String SPREF_CSV_TIMESTAMPS_LIST = "csv_timestamps_preference_list";

    public static final String SPREF_DEBUG = "debug_preference";

    public static final String SPREF_INSTRUMENT_COLOR = "instrument_color_preference";
    public static final String SPREF_INSTRUMENT_COLOR_LIST = "instrument_color_preference_list";

    public static final String SPREF_PID_SCALE = "pid_scale_preference";

    public static final String SPREF_RESOURCE_LANGUAGE = "resource_language_preference_list";

    public static final String SPREF_MSCAN_SUPPORT= "mscan_support_preference_list";

    /**
     * Loaded lazily by attach, initialize or getCurrentLanguage, whichever runs first with a
     * non-null context. Later calls keep the first instance.
     */
    SharedPreferences mPreferences = null;

    /**
     * The attached activity. getCurrentActivity and getDBTS cast it to CoreActivity and Context,
     * so only an activity of that kind should be attached.
     */
    protected EventListener mEventCallbacks = null;

    /**
     * Events queued by the FromCore message methods and drained by popGUIEvent. Both sides lock on
     * the queue itself, so pushes and pops from different threads do not interleave.
     */
    protected Queue<FSGUIEvent> mGUIQueue = new LinkedList<FSGUIEvent>();

    /**
     * Bound to the main looper at construction, so runnables posted through it run on the UI
     * thread whatever thread posts them.
     */
    protected Handler mMainLoopHandler = new Handler(Looper.getMainLooper());

    public interface EventListener {
        public void onGUIEventPending();
        public void onProgressChanged();
        public void onBusyChanged();
        public void onPMChanged();
        public void onConnected();
        public void onNetworkStatusChanged(boolean netStatus);
        public void onDataChanged(String dataChanged);
        public void onTip(long flags);
    }

    public interface ActionCallback {
        public void onAction();
    }

    /**
     * Returns null when detached. The cast throws ClassCastException if the listener is not a
     * CoreActivity.
     */
    public CoreActivity getCurrentActivity() { return (CoreActivity)mEventCallbacks; }

    public PidModel getPIDSModel() { return mModelPIDs; }
    public TestsModelController getTestsModel() { return mModelTests; }
    public ServiceModelController getServiceModel() { return mModelService; }

    /**
     * The single transport in use. Each setup method closes and drops the previous one before
     * building a new one, so at most one channel stays open.
     */
    Channel mExtChannel = null;
    /**
     * Returns -1 without touching the current channel when device is null. Otherwise the old
     * channel is always closed and replaced, even if it was already Bluetooth, and the method
     * returns 1.
     */
    public int setupBTChannel(BluetoothDevice device, int nType) {
        if (device == null) {
            return -1;
        }

        if (mExtChannel != null) {
            mExtChannel.close();
            mExtChannel = null;
        }

        mExtChannel = new BluetoothChannel(device, nType);

        return 1;
    }
    /**
     * Always rebuilds the Prolific driver so the given baud rate takes effect. If initialize
     * returns anything but 1, that code is returned and mExtChannel stays null, because the old
     * channel was already closed.
     */
    public int setupUSBPLChannel(String baud) {
        if (mExtChannel != null) {
            mExtChannel.close();
            mExtChannel = null;
        }

        ProlificDriver prolificDriver = new ProlificDriver();
        int nRes = prolificDriver.initialize(getCurrentActivity(), baud);
        if (nRes != 1) {
            return nRes;
        }

        mExtChannel = prolificDriver;

        return 1;
    }

    /**
     * Same flow as setupUSBPLChannel with the other Prolific driver: rebuilt on every call, and
     * left null on failure.
     */
    public int setupUSBPLGChannel(String baud) {
        if (mExtChannel != null) {
            mExtChannel.close();
            mExtChannel = null;
        }

        ProlificGDriver prolificGDriver = new ProlificGDriver();
        int nRes = prolificGDriver.initialize(getCurrentActivity(), baud);
        if (nRes != 1) {
            return nRes;
        }

        mExtChannel = prolificGDriver;

        return 1;
    }

    /**
     * Unlike the Prolific setups, an existing FTDI channel is kept and 1 is returned at once, so
     * repeated calls do not reopen the device. Any other channel type is closed first.
     */
    public int setupUSBFTDIChannel() {
        if (mExtChannel != null) {
            if (mExtChannel instanceof FtdiSerialDriver) {
                return 1;
            }

            mExtChannel.close();
            mExtChannel = null;
        }

        FtdiSerialDriver ftdiSerialDriver = new FtdiSerialDriver();

        int nRes = ftdiSerialDriver.initialize(getCurrentActivity());

        if (nRes != 1) {
            return nRes;
        }

        mExtChannel = ftdiSerialDriver;

        return 1;
    }

    /**
     * Reuses an existing UsbSerialDriver channel, returning 1. Otherwise it closes the old channel
     * and returns the driver's initialize result, which is stored only when it equals 1.
     */
    public int setupUSBFelhrChannel() {
        if (mExtChannel != null) {
            if (mExtChannel instanceof UsbSerialDriver) {
                return 1;
            }

            mExtChannel.close();
            mExtChannel = null;
        }

        UsbSerialDriver usbDriver = new UsbSerialDriver();
        int nRes = usbDriver.initialize(getCurrentActivity());
        if (nRes != 1) {
            return nRes;
        }

        mExtChannel = usbDriver;

        return 1;
    }

    /**
     * Reuses an existing UsbChannel. Otherwise the result of openUsb decides the outcome: 1 stores
     * the new channel, any other value is returned with mExtChannel left null.
     */
    public int setupUSBCH34xChannel() {
        if (mExtChannel != null) {
            if (mExtChannel instanceof UsbChannel) {
                return 1;
            }

            mExtChannel.close();
            mExtChannel = null;
        }

        UsbChannel usbDriver = new UsbChannel();
        int nRes = usbDriver.openUsb(getCurrentActivity());
        if (nRes != 1) {
            return nRes;
        }

        mExtChannel = usbDriver;

        return 1;
    }

    public boolean isClearCacheRequired() {
        return false;
    }

    /**
     * Reads the first long in files/data/dbid.txt under the listener's context. It returns 0 when
     * no listener is attached, when the file holds no leading long, or on any exception, which is
     * only logged.
     */
    public long getDBTS() {
        long oldTS = 0;

        if (mEventCallbacks != null) {
            Context context = (Context) mEventCallbacks;
            try {
                String DBIDFileFullPath = context.getFilesDir().getAbsolutePath() + "/data/dbid.txt";

                Scanner sc = new Scanner(new File(DBIDFileFullPath));

                if (sc.hasNextLong())
                    oldTS = sc.nextLong();
                sc.close();

            } catch (Exception ex) {
                Log.d(TAG, "dbid error: " + ex.getMessage());
            }
        }

        return oldTS;
    }

    /**
     * Stores the current file timestamp under SPREF_DB_TIMESTAMP with a synchronous commit. It
     * needs preferences already loaded.
     */
    public void removeClearCacheCheck() {
        long newTS = getDBTS();

        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putLong(SPREF_DB_TIMESTAMP, newTS);
        editor.commit();
    }

    /**
     * Preferences are fetched only on the first attach with a non-null activity. The listener is
     * replaced on every call, and an activity that is not an EventListener clears it.
     */
    public void attach(Activity activity) {
        if (mPreferences == null && activity != null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        }

        if (activity instanceof EventListener) {
            mEventCallbacks = (EventListener) activity;
        } else {
            mEventCallbacks = null;
        }
    }

    public SharedPreferences getSharedPreferences() {
        return mPreferences;
    }

    public void detach() {
        mEventCallbacks = null;
    }

    /**
     * Loads preferences if needed, then passes the language, the debug flag (default false) and
     * the app signature string to the native initializer. With a null context and no earlier
     * attach, mPreferences stays null and the debug lookup throws.
     */
    public int initialize(String config_folder, String fsl_folder, String autodata_folder, Context context){
        if (mPreferences == null && context != null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        return initializeCore(config_folder, fsl_folder,
                getCurrentLanguage(context),
                autodata_folder,
                mPreferences.getBoolean(SPREF_DEBUG, false),
                getResignSig(context),
                context);
    }

    /**
     * An empty or "default" stored value (case ignored) falls back to the app's default_language
     * string, so the result is always a concrete language. For example, a stored "Default" yields
     * the resource value. context must not be null.
     */
    public String getCurrentLanguage(Context context) {
        if (mPreferences == null && context != null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        String currentDefault = context.getString(R.string.default_language);
        String resources_language = mPreferences.getString(SPREF_RESOURCE_LANGUAGE, "default");

        if (resources_language.isEmpty() || resources_language.equalsIgnoreCase("default")) {
            resources_language = currentDefault;
        }

        return resources_language;
    }

    /**
     * Takes the first signing signature of this package as a char string. If the package lookup
     * throws NameNotFoundException, the initial value is returned.
     */
    private String getResignSig(Context context) {
        String res = "00";

        try {
            res = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toCharsString();
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return res;
    }

    public int checkResources(String language_path, Context context){
        return checkResourcesCore(language_path, getCurrentLanguage(context));
    }

    /**
     * Does nothing when preferences are not loaded yet. commit writes synchronously on the calling
     * thread.
     */
    protected void setBoolPreferenceFromCore(String name, boolean value) {
        SharedPreferences prf = getSharedPreferences();
        if (prf != null) {
            SharedPreferences.Editor edit = prf.edit();
            edit.putBoolean(name, value);
            edit.commit();
        }
    }

    /**
     * Opens a DTC group. Codes passed to addDTCFromCore are collected into it until endDTCFromCore
     * moves it into mDTCList, so calls must come in start, add, end order.
     */
    protected void startDTCFromCore(String name, String info) {
        mDTCModule = new DtcInfo.Group(name, info);
        mDTCModuleName = name;
        mDTCModuleDescription = info;
    }

    ArrayList<DtcInfo> mDTCModule = null;
    String mDTCModuleName = null;
    String mDTCModuleDescription = null;

    /**
     * Ignored unless a group is open and its name and description are non-null, so a code sent
     * outside start/end is dropped. Each entry is tagged with the open group's name.
     */
    protected void addDTCFromCore(String code, String info, String status) {
        if ((mDTCModule != null) && (mDTCModuleName != null) && (mDTCModuleDescription != null)) {
            DtcInfo dtc = new DtcInfo();
            dtc.code = code;
            dtc.description = info;
            dtc.text = status;
            dtc.module = mDTCModuleName;
            // A null code gives an empty link rather than null.
            dtc.link = code == null ? "" : code;

            mDTCModule.add(dtc);
        }
    }

    /**
     * Closing with no open group does nothing. Otherwise the group is added to mDTCList, the
     * open-group fields are cleared so a later add is ignored, and the listener gets "DTC".
     */
    protected void endDTCFromCore() {
        if (mDTCModule != null) {
            mDTCList.add(mDTCModule);
            mDTCModule = null;
            mDTCModuleName = null;
            mDTCModuleDescription = null;

            if (mEventCallbacks != null) {
                mEventCallbacks.onDataChanged("DTC");
            }
        }
    }

    /**
     * Clears earlier results before the native call, so the list is rebuilt only from groups the
     * core closes. A null or unknown module name maps to handle 0. After readDTCCore returns, the
     * listener gets a network-status true.
     */
    public void readDTC(String moduleName) {
        mDTCList.clear();
        mbBusy = true;

        ModuleRecord record;
        long handle;
        if (moduleName != null && (record = mModulesByName.get(moduleName)) != null) {
            handle = record.handle;
        } else {
            handle = 0;
        }

        readDTCCore(handle);

        if (mEventCallbacks != null) {
            mEventCallbacks.onNetworkStatusChanged(true);
        }
    }

    public void resetDTC(String moduleName) {
        throw new NullPointerException();
    }

    /**
     * Each call appends a new item even when the id repeats. Ids are matched later by
     * applyModuleAddInfoFromCore.
     */
    protected void applyModuleFromCore(int id, String name){
        ModuleItem moduleItem = new ModuleItem();
        moduleItem.moduleId = id;
        moduleItem.moduleName = name;
        mModulesList.add(moduleItem);

        if (mEventCallbacks != null) {
            mEventCallbacks.onDataChanged("INFORMATION");
        }
    }

    /**
     * Appends one line to the first module with a matching id, choosing the metric or imperial
     * value by SPREF_MEASUREMENT (default metric). For example, tag "A", what "B" and metric "5"
     * add "A: B 5\n". An unknown id is ignored.
     */
    protected void applyModuleAddInfoFromCore(int moduleId, String tag, String what, String metricValue, String imperialValue) {
        boolean bMetricSystem = getSharedPreferences().getBoolean(FSModelController.SPREF_MEASUREMENT, true);

        for (ModuleItem m : mModulesList) {
            if (m.moduleId == moduleId) {
                String moduleAddInfo = tag + ": " + what + " ";

                moduleAddInfo += bMetricSystem ? metricValue : imperialValue;

                moduleAddInfo += "\n";

                if (m.moduleInfo == null) {
                    m.moduleInfo = "";
                }
                m.moduleInfo = m.moduleInfo + moduleAddInfo;

                break;
            }
        }
    }

    protected void applyAdapterFromCore(String info){
        mAdapterInfo = info;
        if (mEventCallbacks != null)
            mEventCallbacks.onDataChanged("INFORMATION");
    }

    protected void applyAdapterStatsFromCore(String info){
        mAdapterStatsInfo = info;

        if (mEventCallbacks != null)
            mEventCallbacks.onDataChanged("INFORMATION");
    }

    protected void applyVehicleFromCore(String info){
        mVehicleInfo = info;
        // Removing the list from itself empties it, so new vehicle info drops all module items
        // gathered for the previous vehicle.
        mModulesList.removeAll(mModulesList);

        if (mEventCallbacks != null)
            mEventCallbacks.onDataChanged("INFORMATION");
    }

    /**
     * Builds a dialog event from the core's arguments. Null detail, ref or value leave the event's
     * own defaults in place. The event is queued before the listener is told, so onGUIEventPending
     * can pop it at once.
     */
    protected void displayMessageFromCore(int type, boolean one, String text,
                                          String detail, String ref,
                                          String[] value, int value_flags, int timeout) {
        FSGUIEvent event = new FSGUIEvent();
        event.mType = type;
        event.mIsNotOwned = one;
        event.mLabel = text;

        if (detail != null) event.mInfo = detail;
        if (ref != null) event.mText = ref;

        event.mButtons = value_flags;
        if (value != null) event.mnItems = value;

        event.mStartDelay = timeout;

        pushGUIEvent(event);
        if (mEventCallbacks != null) {
            mEventCallbacks.onGUIEventPending();
        }
    }

    protected void updateMessageFromCore(String text) {
        FSGUIEvent event = new FSGUIEvent();
        // event type 2: update the text of the shown message
        event.mEventType = FSGUIEvent.F_EVENT_TYPE_UPDATE_FB;
        if (text != null) event.mText = text;

        pushGUIEvent(event);
        if (mEventCallbacks != null) {
            mEventCallbacks.onGUIEventPending();
        }
    }

    protected void killFBDialogFromCore() {
        FSGUIEvent event = new FSGUIEvent();
        // event type 1: close the shown message dialog
        event.mEventType = FSGUIEvent.F_EVENT_TYPE_KILL_FB;
        pushGUIEvent(event);

        if (mEventCallbacks != null) {
            mEventCallbacks.onGUIEventPending();
        }
    }

    public void onCloseExtAdapterFromCore() {
        if (mExtChannel != null) {
            mExtChannel.close();
        }
    }

    /**
     * The adapter I/O pass-throughs return -1, or null for read, when no channel has been set up,
     * and otherwise the channel's own result.
     */
    public int onOpenExtAdapterFromCore() {
        if (mExtChannel == null)
            return -1;

        return mExtChannel.open();
    }

    public int onWriteExtAdapterFromCore(byte baBuffer[], int nLen) {
        if (mExtChannel == null)
            return -1;

        return mExtChannel.write(baBuffer, nLen);
    }

    public byte[] onReadExtAdapterFromCore(int nMax) {
        if (mExtChannel == null)
            return null;

        return mExtChannel.read(nMax);
    }

    /**
     * Despite the parameter name, this forwards nRTS to the channel's getStatus and returns that
     * value.
     */
    public int onSetRTSExtAdapterFromCore(int nRTS) {
        if (mExtChannel == null)
            return -1;

        return mExtChannel.getStatus(nRTS);
    }

    public void onSetReadTimeoutExtAdapterFromCore(int nMsecs) {
        mExtChannel.setTimeout(nMsecs);
    }

    protected void setBusyFromCore(boolean mode){
        mbBusy = mode;
        if (mEventCallbacks != null) {
            mEventCallbacks.onBusyChanged();
        }
    }

    /**
     * Clears mbConnecting for both true and false, so a failed connect also ends the connecting
     * state. The listener gets onConnected and then a "PIDS" data change.
     */
    protected void setConnectedFromCore(boolean mode){
        mbConnected = mode;
        mbConnecting = false;

        if (mEventCallbacks != null) {
            mEventCallbacks.onConnected();
            mEventCallbacks.onDataChanged("PIDS");
        }
    }

    protected void setPMFromCore(boolean mode){
        mbPM = mode;
        if (mEventCallbacks != null) {
            mEventCallbacks.onPMChanged();
        }
    }

    protected void setPMStoppedFromCore() {
        if (mModelPIDs != null) {
            mModelPIDs.stopPmBuffer();
        }
    }

    protected void updateNetworkOperationStatusFromCore(boolean mode) {
        if (mEventCallbacks != null) {
            mEventCallbacks.onNetworkStatusChanged(mode);
        }
    }

    /**
     * Empties the vehicles, pids and fsl cache subfolders, then records the current file
     * timestamp. Without an attached activity it does nothing.
     */
    public void clearCache() {
        if (getCurrentActivity() != null) {
            AppUtils.clearDirectory(getCurrentActivity().getCacheDir() + "/vehicles");
            AppUtils.clearDirectory(getCurrentActivity().getCacheDir() + "/pids");
            AppUtils.clearDirectory(getCurrentActivity().getCacheDir() + "/fsl");

            removeClearCacheCheck();
        }
    }

    /**
     * The native logger is closed before the folder is emptied and reopened afterwards, so it does
     * not hold files being removed.
     */
    public void removeLogFiles(String folder) {
        closeLoggerCore();
        AppUtils.clearDirectory(folder);
        openLoggerCore();
    }

    public void callTip(long nCode) {
        if (mEventCallbacks != null)
            mEventCallbacks.onTip(nCode);
    }

    /**
     * The record's handle is the value later passed to native calls such as readDTCCore. An "all"
     * record is kept only in mModuleAll and never enters mModulesByName, so readDTC cannot find it
     * by name.
     */
    protected void addModuleRecordFromCore(String name,
                                           String desciption,
                                           long nPID,
                                           boolean bIsPCM,
                                           boolean bIsAll){
        ModuleRecord record = new ModuleRecord();

        record.name = name;
        record.handle = nPID;

        if (bIsAll) {
            mModuleAll = record;
        }
        else {
            mModulesByName.put(name, record);

            if (bIsPCM) {
                mModulePCM = record;
            }
        }
    }

    /**
     * Log lines accumulate until the list is cleared elsewhere. The listener is told with "LOG"
     * after each add.
     */
    protected void addToLogFromCore(String text, int type){
        ListItem item = new ListItem();
        item.type = type;
        item.text = text;
        mLogRecordList.add(item);

        if (mEventCallbacks != null) {
            mEventCallbacks.onDataChanged("LOG");
        }
    }

    public class ModuleRecord {
        public String name;
        long handle;
    }

    public class ModuleItem {
        public int moduleId;
        public String moduleName;
        public String moduleInfo;
    }

    public EventListener getEventCallbacks() { return mEventCallbacks; }

    /**
     * Returns null when the queue is empty, so a caller can loop until null to drain every pending
     * event.
     */
    public FSGUIEvent popGUIEvent() {
        synchronized (mGUIQueue) {
            FSGUIEvent ev = null;
            if (!mGUIQueue.isEmpty()) {
                ev = mGUIQueue.poll();
            }

            return ev;
        }
    }

    protected void pushGUIEvent(FSGUIEvent event) {
        synchronized (mGUIQueue) {
            mGUIQueue.add(event);
        }
    }

    void addPidItemFromCore(int nInProfile, int pidId, long uniqueId, long nativeId, String name, String moduleName, String desc) {
        mModelPIDs.addPid(nInProfile, pidId, uniqueId, nativeId, name, moduleName, desc);
    }

    /**
     * Forwards the sample index for that PID position to the PID model with both flags set to
     * true.
     */
    void updatePIDsOnWrFromCore(int nPidIndex, int nSample, long nativeId) {
        mModelPIDs.notifyPidSample(nPidIndex, nSample, true, true);
    }

    protected void updateProgressFromCore(int value) {
        miProgress = value;

        if (mEventCallbacks != null) {
            mEventCallbacks.onProgressChanged();
        }
    }

    /**
     * May be called on any thread. The event type is captured and checkEventForParam is run later
     * on the main looper through mMainLoopHandler.
     */
    public void onEventFromCore(final int evType) {
        mMainLoopHandler.post(new Runnable() {
            public void run() {
                checkEventForParam(evType);
            }
        });
    }

    protected native void checkEventForParam(int evType);

    protected native int initializeCore(String config_folder,
                                     String fsl_folder,
                                     String language,
                                     String autodata_folder,
                                     boolean isDebug,
                                     String resignSig,
                                     Context context
    );
    public native void deinitialize();

    protected native void connectCore(boolean bdemo,
                                   boolean bDebug,
                                   boolean bMetricSystem,
                                   int nConnType,
                                   String sDeviceName,
                                   String sDeviceMAC,
                                   String sHost,
                                   int nPort,
                                   int nMScanSupport,
                                   boolean bAcceptBadClone,
                                   boolean bAcceptNotMeasured
    );

    /**
     * Resets every per-vehicle field and sub-model before starting the native connect, so stale
     * modules or DTCs from a previous session never mix with new results. mbBusy is set before the
     * call. Preferences must be loaded.
     */
    public void connect(boolean bdemo,
    boolean bDebug,
    boolean bMetricSystem,
    int nConnType,
    String sDeviceName,
                        String sDeviceMAC,
                        String sHost,
                        int nPort,
                        int nMScanSupport) {
        mbBusy = true;
        mAdapterInfo = "";
        mVehicleInfo = "";
        mModulePCM = null;
        mModuleAll = null;
        mModulesByName.clear();
        mModulesList.removeAll(mModulesList);
        mDTCList.removeAll(mDTCList);

        mModelPIDs.clearModule();
        mModelTests.clear();
        mModelService.clear();

        SharedPreferences pref = getSharedPreferences();
        pref.getBoolean(SPREF_MEASUREMENT, true);
        // Both flags are the inverse of their stored preferences, defaulting to false, so an unset
        // preference passes true to the core.
        boolean bAcceptBadClone = !pref.getBoolean("ADAPTER_BAD_CLONE", false);
        boolean bAcceptNotMeasured = !pref.getBoolean("ADAPTER_NOT_RECOMMENDED", false);

        connectCore(bdemo, bDebug, bMetricSystem, nConnType, sDeviceName,
                sDeviceMAC, sHost, nPort, nMScanSupport, bAcceptBadClone, bAcceptNotMeasured);
    }

    public native void disconnectCore();

    /**
     * Flushes the external channel before telling the core to disconnect. The channel itself is
     * not closed here.
     */
    public void disconnect() {
        if (mExtChannel != null) {
            mExtChannel.flush();
        }

        disconnectCore();

    }

    public native int getVersionCore();

    public native void returnFB(int host_fb, int result, int button, String variant);
    public native void stopATCore(int nFlags);
    public native void startATCore(long handle, long message, int nFlags);

    public native void writeLog(String tag, String text);
    public native String loadResourceFromCore(int ident);
    protected native int checkResourcesCore(String language_path, String language);
    public native int copyDefaultFSLCore(String fsl_file);
    public native String cutTemplates(String text, String before, String after, String endline);

    public native int getPIDSNumCore();
    public native int getItemCore(long line, int pid);

    public native int getProfilePIDsInModuleCore(long instance);
    public native int updatePIDProfileCore(long profile_handle, long[] items);
    public native String calcPidWithUnitCore(long pid, int nSample);
    public native String calcPidStringCore(long pid, int nSample);

    public native float calcPidFloatCore(long pid, int nSample);
    public native int loadPIDProfileCore(long profile, String file);
    public native int savePIDProfileCore(String file, long profile, long[] items);
    public native int saveCSVCore(String outName, long lHandle, boolean bExportHeader, char cDelimeter, int flag);

    public native int[] reversePidCore(long pid, float value);

    public native OBDPidType[] loadPidTypesCore (long instance);
    public native void setCurrentPidTypeIdCore(long pid, int nType, boolean fMetric);


    public native int getCurrentPidTypeIdCore(long handle);

    public native void setPidUserMaxCore(long pid, int user_max, boolean isDefault);
    public native void setPidUserMinCore(long pid, int user_min, boolean isDefault);

    public native int[] getPidUserMaxCore(long pid);
    public native int[] getPidUserMinCore(long pid);

    public native float getPidMaxCore(long pid);
    public native float getPidMinCore(long pid);

    public native void setPidUserPrecisionCore(long pid, int precision);
    public native int getPidUserPrecisionCore(long pid);
    public native String getPidUnitNameCore(long pid);

    public native String getPidHelp(long pid);

    public native String getKernelVersion();

    public native void setConverterChainCore(long pid, int chain);


    public native void startPMCore(long module);
    public native void stopPMCore();
    protected native void readDTCCore(long module);
    protected native void resetDTCCore(long module);
    public native int loadPIDProfileToModuleCore(long profile_handle);
    public native int loadAllPIDsCore(long module);
    public native int loadDefaultBufferCore(long module);
    public native String getBufferTimeForLineCore(long line);
    public native int[] getBufferMinMaxCore(int cell);

    public native void setBufferMinMaxCore(int cell, int min, int max);

    public native long getBufferSize();
    public native int startPMBufferCore(long module);
    public native int stopPMBufferCore();
    public native int loadBufferCore(String file);

    protected native void openLoggerCore();
    protected native void closeLoggerCore();

}
