/*
 * Holds no fields and adds no logic: every method passes its arguments unchanged to the same-named
 * method of ShadowFSModelController and returns what that gives, so any state, required call order
 * or failure behaviour seen under test comes entirely from that parent shadow.
 */
package engine;

import android.content.Context;

import com.norledor.forscancore.model.OBDPidType;
import com.norledor.forscandemo.model.FSModelControllerDemo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the demo's native engine library, as a Robolectric shadow of FSModelControllerDemo:
 * Robolectric looks for a shadow method on the shadow of the class that declares the native, so
 * each native that FSModelControllerDemo declares again is served here as the base engine
 * (ShadowFSModelController) serves it.
 */
@Implements(FSModelControllerDemo.class)
public class ShadowFSModelControllerDemo extends ShadowFSModelController {
    @Implementation
    protected float calcPidFloatCore(long pid, int nSample) {
        return super.calcPidFloatCore(pid, nSample);
    }

    @Implementation
    protected int checkResourcesCore(String language_path, String language) {
        return super.checkResourcesCore(language_path, language);
    }

    @Implementation
    protected void closeLoggerCore() {
        super.closeLoggerCore();
    }

    @Implementation
    protected void connectCore(boolean bdemo, boolean bDebug, boolean bMetricSystem, int nConnType, String sDeviceName, String sDeviceMAC, String sHost, int nPort, int nMScanSupport, boolean bAcceptBadClone, boolean bAcceptNotMeasured) {
        super.connectCore(bdemo, bDebug, bMetricSystem, nConnType, sDeviceName, sDeviceMAC, sHost, nPort, nMScanSupport, bAcceptBadClone, bAcceptNotMeasured);
    }

    @Implementation
    protected int copyDefaultFSLCore(String fsl_file) {
        return super.copyDefaultFSLCore(fsl_file);
    }

    @Implementation
    protected void deinitialize() {
        super.deinitialize();
    }

    @Implementation
    protected long getBufferSize() {
        return super.getBufferSize();
    }

    @Implementation
    protected int getCurrentPidTypeIdCore(long handle) {
        return super.getCurrentPidTypeIdCore(handle);
    }

    @Implementation
    protected int getItemCore(long line, int pid) {
        return super.getItemCore(line, pid);
    }

    @Implementation
    protected String getKernelVersion() {
        return super.getKernelVersion();
    }

    @Implementation
    protected int getPIDSNumCore() {
        return super.getPIDSNumCore();
    }

    @Implementation
    protected int[] getPidUserMaxCore(long pid) {
        return super.getPidUserMaxCore(pid);
    }

    @Implementation
    protected int[] getPidUserMinCore(long pid) {
        return super.getPidUserMinCore(pid);
    }

    @Implementation
    protected int getPidUserPrecisionCore(long pid) {
        return super.getPidUserPrecisionCore(pid);
    }

    @Implementation
    protected void setPidUserMaxCore(long pid, int user_max, boolean isDefault) {
        super.setPidUserMaxCore(pid, user_max, isDefault);
    }

    @Implementation
    protected void setPidUserMinCore(long pid, int user_min, boolean isDefault) {
        super.setPidUserMinCore(pid, user_min, isDefault);
    }

    @Implementation
    protected void setPidUserPrecisionCore(long pid, int precision) {
        super.setPidUserPrecisionCore(pid, precision);
    }

    @Implementation
    protected String getPidUnitNameCore(long pid) {
        return super.getPidUnitNameCore(pid);
    }

    @Implementation
    protected int getProfilePIDsInModuleCore(long instance) {
        return super.getProfilePIDsInModuleCore(instance);
    }

    @Implementation
    protected int initializeCore(String config_folder, String fsl_folder, String language, String autodata_folder, boolean isDebug, String resignSig, Context context) {
        return super.initializeCore(config_folder, fsl_folder, language, autodata_folder, isDebug, resignSig, context);
    }

    @Implementation
    protected int loadAllPIDsCore(long module) {
        return super.loadAllPIDsCore(module);
    }

    @Implementation
    protected int loadBufferCore(String file) {
        return super.loadBufferCore(file);
    }

    @Implementation
    protected OBDPidType[] loadPidTypesCore(long instance) {
        return super.loadPidTypesCore(instance);
    }

    @Implementation
    protected int loadPIDProfileCore(long profile, String file) {
        return super.loadPIDProfileCore(profile, file);
    }

    @Implementation
    protected int loadPIDProfileToModuleCore(long profile_handle) {
        return super.loadPIDProfileToModuleCore(profile_handle);
    }

    @Implementation
    protected String loadResourceFromCore(int ident) {
        return super.loadResourceFromCore(ident);
    }

    @Implementation
    protected int[] reversePidCore(long pid, float value) {
        return super.reversePidCore(pid, value);
    }

    @Implementation
    protected int savePIDProfileCore(String file, long profile, long[] items) {
        return super.savePIDProfileCore(file, profile, items);
    }

    @Implementation
    protected void setBufferMinMaxCore(int cell, int min, int max) {
        super.setBufferMinMaxCore(cell, min, max);
    }

    @Implementation
    protected void setConverterChainCore(long pid, int chain) {
        super.setConverterChainCore(pid, chain);
    }

    @Implementation
    protected void setCurrentPidTypeIdCore(long pid, int nType, boolean fMetric) {
        super.setCurrentPidTypeIdCore(pid, nType, fMetric);
    }

    @Implementation
    protected void startPMCore(long module) {
        super.startPMCore(module);
    }

    @Implementation
    protected int startPMBufferCore(long module) {
        return super.startPMBufferCore(module);
    }

    @Implementation
    protected int stopPMBufferCore() {
        return super.stopPMBufferCore();
    }

    @Implementation
    protected void stopPMCore() {
        super.stopPMCore();
    }

    @Implementation
    protected int updatePIDProfileCore(long profile_handle, long[] items) {
        return super.updatePIDProfileCore(profile_handle, items);
    }

    @Implementation
    protected String calcPidStringCore(long pid, int nSample) {
        return super.calcPidStringCore(pid, nSample);
    }

    @Implementation
    protected String calcPidWithUnitCore(long pid, int nSample) {
        return super.calcPidWithUnitCore(pid, nSample);
    }

    @Implementation
    protected int loadDefaultBufferCore(long module) {
        return super.loadDefaultBufferCore(module);
    }

    @Implementation
    protected float getPidMaxCore(long pid) {
        return super.getPidMaxCore(pid);
    }

    @Implementation
    protected float getPidMinCore(long pid) {
        return super.getPidMinCore(pid);
    }

    @Implementation
    protected int[] getBufferMinMaxCore(int cell) {
        return super.getBufferMinMaxCore(cell);
    }

    @Implementation
    protected void openLoggerCore() {
        super.openLoggerCore();
    }

    @Implementation
    protected void writeLog(String tag, String text) {
        super.writeLog(tag, text);
    }

    @Implementation
    protected int getVersionCore() {
        return super.getVersionCore();
    }

    @Implementation
    protected String getPidHelp(long pid) {
        return super.getPidHelp(pid);
    }

    @Implementation
    protected String getBufferTimeForLineCore(long line) {
        return super.getBufferTimeForLineCore(line);
    }

    @Implementation
    protected String cutTemplates(String text, String before, String after, String endline) {
        return super.cutTemplates(text, before, after, endline);
    }
}
