/*
 * Binds the abstract operations of FSModelController to the native FORScanDemo library. Nearly
 * every override is a native method, so PID calculation, profile and buffer handling, connection,
 * logging and resource lookup all run in native code, mostly addressed by long handle or state
 * values. The library loads in a static initializer, so it is present before any instance calls a
 * native method. Only getLocalSocketName and resetDTC have Java bodies.
 */
package com.norledor.forscandemo.model;

import android.content.Context;

import com.norledor.forscancore.model.FSModelController;
import com.norledor.forscancore.model.OBDPidType;

public class FSModelControllerDemo extends FSModelController {

    static {
        // If the library cannot be found, System.loadLibrary throws UnsatisfiedLinkError and class
        // initialization fails, so no controller of this class can be created.
        System.loadLibrary("FORScanDemo");
    }

    @Override
    public native float calcPidFloatCore(long handle, int nSample);
    
    @Override
    protected native int checkResourcesCore(String language_path, String language);
    
    @Override
    protected native void closeLoggerCore();

    @Override
    protected native void connectCore(boolean bdemo, boolean bDebug, boolean bMetricSystem, int nConnType, String sDeviceName, String sDeviceMAC, String sHost, int nPort, int nMScanSupport, boolean bAcceptBadClone, boolean bAcceptNotMeasured);
    
    @Override
    public native int copyDefaultFSLCore(String fsl_file);
    
    @Override
    public native void deinitialize();
    
    @Override
    public native long getBufferSize();
    
    @Override
    public native int getCurrentPidTypeIdCore(long handle);

    @Override
    public native int getItemCore(long line, int pid);
    
    @Override
    public native String getKernelVersion();
        
    @Override
    public native int getPIDSNumCore();

    @Override
    public native int[] getPidUserMaxCore(long handle);
    
    @Override
    public native int[] getPidUserMinCore(long handle);
    
    @Override
    public native int getPidUserPrecisionCore(long handle);

    @Override
    public native void setPidUserMaxCore(long handle, int value, boolean user);

    @Override
    public native void setPidUserMinCore(long handle, int value, boolean user);
    
    @Override
    public native void setPidUserPrecisionCore(long handle, int value);

    @Override
    public native String getPidUnitNameCore(long handle);

    @Override
    public native int getProfilePIDsInModuleCore(long handle);

    /**
     * The native side receives the Context as well as the folders, language and signing certificate.
     */
    @Override
    protected native int initializeCore(String config_folder, String fsl_folder, String language, String autodata_folder, boolean isDebug, String resignSig, Context context);

    @Override
    public native int loadAllPIDsCore(long state);
    
    @Override
    public native int loadBufferCore(String fileName);

    /**
     * The returned array holds Java objects that the native side constructs for the given handle.
     */
    @Override
    public native OBDPidType[] loadPidTypesCore(long handle);

    @Override
    public native int loadPIDProfileCore(long state, String file);

    @Override
    public native int loadPIDProfileToModuleCore(long state);

    @Override
    public native String loadResourceFromCore(int resID);
    
    @Override
    public native int[] reversePidCore(long handle, float value);
    
    /**
     * The items array is handed to native code together with the target file and state.
     */
    @Override
    public native int savePIDProfileCore(String file, long state, long[] items);
    
    @Override
    public native void setBufferMinMaxCore(int type, int min, int max);
    
    @Override
    public native void setConverterChainCore(long handle, int value);
    
    @Override
    public native void setCurrentPidTypeIdCore(long handle, int nType, boolean fMetric);
    
    @Override
    public native void startPMCore(long state);
    
    @Override
    public native int startPMBufferCore(long state);
    
    @Override
    public native int stopPMBufferCore();
    
    @Override
    public native void stopPMCore();
    
    @Override
    public native int updatePIDProfileCore(long state, long[] selectedProfilePids);
    
    @Override
    public native String calcPidStringCore(long handle, int nSample);
    
    @Override
    public native String calcPidWithUnitCore(long handle, int nSample);

    @Override
    public native int loadDefaultBufferCore(long state);

    @Override
    public native float getPidMaxCore(long handle);

    @Override
    public native float getPidMinCore(long handle);

    @Override
    public native int[] getBufferMinMaxCore(int type);

    @Override
    protected native void openLoggerCore();

    @Override
    public native void writeLog(String tag, String message);

    @Override
    public native int getVersionCore();

    @Override
    public native String getPidHelp(long state);

    @Override
    public native String getBufferTimeForLineCore(long line);

    @Override
    public native String cutTemplates(String value, String leftTag, String rightTag, String separator);
    
    /**
     * Carries no override marker and is package-private; it returns a fixed socket name belonging
     * to the demo package.
     */
    String getLocalSocketName() {
        return "com.norledor.forscandemo.socket.command";
    }
    
    /**
     * The override has an empty body, so a call does nothing in the demo.
     */
    @Override
    public void resetDTC(String value) {
    }

}
