/*
 * Every native method is delegated to Engine, Connection, Dtcs or Pids. Connection and Pids are
 * built lazily around the real model on first use, so their state lasts as long as that shadow
 * instance. checkEventForParam, resetDTCCore, stopATCore and startATCore have empty bodies, and
 * getKernelVersion and getVersionCore return fixed values. connectCore forwards only part of its
 * arguments, setCurrentPidTypeIdCore drops fMetric, and saveCSVCore drops lHandle.
 */
package engine;

import android.content.Context;

import com.norledor.forscancore.model.FSModelController;
import com.norledor.forscancore.model.OBDPidType;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the native diagnostic engine behind FSModelController, as a Robolectric shadow:
 * Robolectric routes each native method of the model here. It plays the engine and, through the
 * car file (Car), the car; it answers the app through the model's ...FromCore callbacks on the
 * main looper. Engine texts fetched by number stay hidden: they show as a marker of the number.
 */
@Implements(FSModelController.class)
public class ShadowFSModelController {
    @RealObject
    protected FSModelController real;

    // ---- engine: start, resources, log

    @Implementation
    protected int initializeCore(String config_folder, String fsl_folder, String language, String autodata_folder,
                                 boolean isDebug, String resignSig, Context context) {
        return Engine.initialize(config_folder, fsl_folder, language);
    }

    @Implementation
    protected void deinitialize() {
        Engine.write("Engine", "deinitialized");
        Engine.closeLog();
    }

    @Implementation
    protected int checkResourcesCore(String language_path, String language) {
        return Engine.checkResources(language_path, language);
    }

    @Implementation
    protected String loadResourceFromCore(int ident) {
        return "[" + ident + "]";
    }

    @Implementation
    protected String getKernelVersion() {
        return "engine stand-in 1.0";
    }

    @Implementation
    protected int getVersionCore() {
        return 1;
    }

    @Implementation
    protected void writeLog(String tag, String text) {
        Engine.write(tag, text);
    }

    @Implementation
    protected void openLoggerCore() {
        Engine.openLog();
    }

    @Implementation
    protected void closeLoggerCore() {
        Engine.closeLog();
    }

    @Implementation
    protected void checkEventForParam(int evType) {
    }

    // ---- connection and engine messages

    private Connection connection;

    private Connection connection() {
        if (connection == null)
            connection = new Connection(real);
        return connection;
    }

    @Implementation
    protected void connectCore(boolean bdemo, boolean bDebug, boolean bMetricSystem, int nConnType,
                               String sDeviceName, String sDeviceMAC, String sHost, int nPort, int nMScanSupport,
                               boolean bAcceptBadClone, boolean bAcceptNotMeasured) {
        connection().connect(bdemo, nConnType, sDeviceName, sDeviceMAC, sHost, nPort);
    }

    @Implementation
    protected void disconnectCore() {
        connection().disconnect();
    }

    @Implementation
    protected void returnFB(int host_fb, int result, int button, String variant) {
        connection().answer(host_fb, result, button, variant);
    }

    // ---- trouble codes

    @Implementation
    protected void readDTCCore(long module) {
        Dtcs.read(real, module);
    }

    @Implementation
    protected void resetDTCCore(long module) {
    }

    @Implementation
    protected String cutTemplates(String text, String before, String after, String endline) {
        return Dtcs.cutTemplates(text, before, after, endline);
    }

    // ---- PIDs, profiles, monitoring and the recorded buffer (engine/Pids.java)

    private Pids pids;

    private Pids pids() {
        if (pids == null)
            pids = new Pids(real);
        return pids;
    }

    @Implementation
    protected int getPIDSNumCore() {
        return pids().columns();
    }

    @Implementation
    protected int getItemCore(long line, int pid) {
        return pids().item(line, pid);
    }

    @Implementation
    protected int getProfilePIDsInModuleCore(long instance) {
        return pids().reportProfile(instance);
    }

    @Implementation
    protected int updatePIDProfileCore(long profile_handle, long[] items) {
        return pids().updateProfile(profile_handle, items);
    }

    @Implementation
    protected String calcPidWithUnitCore(long pid, int nSample) {
        return pids().withUnit(pid, nSample);
    }

    @Implementation
    protected String calcPidStringCore(long pid, int nSample) {
        return pids().text(pid, nSample);
    }

    @Implementation
    protected float calcPidFloatCore(long pid, int nSample) {
        return pids().value(pid, nSample);
    }

    @Implementation
    protected int loadPIDProfileCore(long profile, String file) {
        return pids().loadProfile(profile, file);
    }

    @Implementation
    protected int savePIDProfileCore(String file, long profile, long[] items) {
        return pids().saveProfile(file, profile, items);
    }

    @Implementation
    protected int saveCSVCore(String outName, long lHandle, boolean bExportHeader, char cDelimeter, int flag) {
        return pids().saveCsv(outName, bExportHeader, cDelimeter, flag);
    }

    @Implementation
    protected int[] reversePidCore(long pid, float value) {
        return pids().reverse(pid, value);
    }

    @Implementation
    protected OBDPidType[] loadPidTypesCore(long instance) {
        return pids().types(instance);
    }

    @Implementation
    protected void setCurrentPidTypeIdCore(long pid, int nType, boolean fMetric) {
        pids().setType(pid, nType);
    }

    @Implementation
    protected int getCurrentPidTypeIdCore(long handle) {
        return pids().type(handle);
    }

    @Implementation
    protected void setPidUserMaxCore(long pid, int user_max, boolean isDefault) {
        pids().setUserLimit(pid, true, user_max, isDefault);
    }

    @Implementation
    protected void setPidUserMinCore(long pid, int user_min, boolean isDefault) {
        pids().setUserLimit(pid, false, user_min, isDefault);
    }

    @Implementation
    protected int[] getPidUserMaxCore(long pid) {
        return pids().userLimit(pid, true);
    }

    @Implementation
    protected int[] getPidUserMinCore(long pid) {
        return pids().userLimit(pid, false);
    }

    @Implementation
    protected float getPidMaxCore(long pid) {
        return pids().max(pid);
    }

    @Implementation
    protected float getPidMinCore(long pid) {
        return pids().min(pid);
    }

    @Implementation
    protected void setPidUserPrecisionCore(long pid, int precision) {
        pids().setPrecision(pid, precision);
    }

    @Implementation
    protected int getPidUserPrecisionCore(long pid) {
        return pids().precision(pid);
    }

    @Implementation
    protected String getPidUnitNameCore(long pid) {
        return pids().unit(pid);
    }

    @Implementation
    protected String getPidHelp(long pid) {
        return pids().help(pid);
    }

    @Implementation
    protected void setConverterChainCore(long pid, int chain) {
        pids().setChain(pid, chain);
    }

    @Implementation
    protected void startPMCore(long module) {
        pids().start(module);
    }

    @Implementation
    protected void stopPMCore() {
        pids().stop();
    }

    @Implementation
    protected int loadPIDProfileToModuleCore(long profile_handle) {
        return pids().loadProfileToModule(profile_handle);
    }

    @Implementation
    protected int loadAllPIDsCore(long module) {
        return pids().loadAll(module);
    }

    @Implementation
    protected int loadDefaultBufferCore(long module) {
        return pids().loadDefault(module);
    }

    @Implementation
    protected String getBufferTimeForLineCore(long line) {
        return pids().time(line);
    }

    @Implementation
    protected int[] getBufferMinMaxCore(int cell) {
        return pids().minMax(cell);
    }

    @Implementation
    protected void setBufferMinMaxCore(int cell, int min, int max) {
        pids().setMinMax(cell, min, max);
    }

    @Implementation
    protected long getBufferSize() {
        return pids().size();
    }

    @Implementation
    protected int startPMBufferCore(long module) {
        return pids().startBuffer(module);
    }

    @Implementation
    protected int stopPMBufferCore() {
        return pids().stopBuffer();
    }

    @Implementation
    protected int loadBufferCore(String file) {
        return pids().load(file);
    }

    @Implementation
    protected int copyDefaultFSLCore(String fsl_file) {
        return pids().save(fsl_file);
    }

    // ---- test and service procedures

    @Implementation
    protected void stopATCore(int nFlags) {
    }

    @Implementation
    protected void startATCore(long handle, long message, int nFlags) {
    }
}
