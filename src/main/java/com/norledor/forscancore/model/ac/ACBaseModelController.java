/*
 * Factory and packet router for AC components. createComponentFromPacket picks the subclass from
 * the packet's component type and links it to its controller. It then lets the engine create the
 * native model, whose id goes with every later update. updateWithPacket turns each command either
 * into a Java clear or into an engine call that writes back through the subclass's ...FromCore
 * methods. Subclasses override only storage, clear, save and the two support flags.
 */
package com.norledor.forscancore.model.ac;

import com.norledor.forscancore.model.ATModelController;

import java.io.PrintWriter;

/**
 * Java side of one AC component (a pane of a test or service run) kept by ATModelController.
 *
 * Contract with the engine:
 * - A creating packet's component number is the component type: 0 log, 1 progress, 2 DTC,
 *   7 table (any other type gets this plain model, which holds no data).
 * - createNativeACModelCore(model, packet) makes the engine's model and returns its id
 *   (mNativeId); the engine may name the component there with setNameFromCore.
 * - A routed packet reaches updateWithPacket: command 1 calls
 *   updateAddWithPacketCore(model, mNativeId, packet) and the engine appends the packet's content
 *   through the model's ...FromCore methods; command 2 calls
 *   updateUpdWithPacketCore(model, mNativeId, packet) and the engine calls clear() and then adds
 *   the packet's whole content the same way; command 4 clears the model in Java alone. Every
 *   packet handed to updateWithPacket is released here.
 * - addToACLogCore(logModel, mNativeId, level, message) routes a command 1 packet with the line
 *   to component 0 (routeToComponentFromCore), which appends it as above.
 * The engine calls: setNameFromCore and clear (all), ACLogModelController.addRecordFromCore,
 * ACProgressModelController.setProgressFromCore, ACDTCModelController.addDescriptionFromCore,
 * ACTableModelController.addGroupFromCore and addRowFromCore.
 */
public class ACBaseModelController {
    public static final int TYPE_LOG = 0;
    public static final int TYPE_PROGRESS = 1;
    public static final int TYPE_DTC = 2;
    public static final int TYPE_TABLE = 7;

    public static final int CMD_ADD = 1;
    public static final int CMD_UPDATE = 2;
    public static final int CMD_CLEAR = 4;

    /**
     * Stays 0 until createNativeACModelCore returns. Every update passes it so the engine reaches
     * its own model.
     */
    public long mNativeId = 0;
    public int mTypeId = -1;
    public String mName = "";
    // tag of the component's tab, "" when it has none
    public String mTabName = "";
    protected ATModelController mController = null;

    public static ACBaseModelController createComponentFromPacket(ATModelController controller, long p) {
        int iType = controller.getACPacketComponentCore(p);
        ACBaseModelController mc;
        if (iType == TYPE_LOG)
            mc = new ACLogModelController();
        else if (iType == TYPE_PROGRESS)
            mc = new ACProgressModelController();
        else if (iType == TYPE_DTC)
            mc = new ACDTCModelController();
        else if (iType == TYPE_TABLE)
            mc = new ACTableModelController();
        else
            mc = new ACBaseModelController();
        // Type and controller are filled before the engine sees mc, so any callback during
        // creation, such as setNameFromCore, finds them set.
        mc.mTypeId = iType;
        mc.mController = controller;
        mc.mNativeId = controller.createNativeACModelCore(mc, p);
        return mc;
    }

    public void updateWithPacket(int cmd, long p) {
        // Any command other than 1, 2 or 4 does nothing except the release below.
        if (cmd == CMD_CLEAR)
            clear();
        else if (cmd == CMD_ADD)
            mController.updateAddWithPacketCore(this, mNativeId, p);
        else if (cmd == CMD_UPDATE)
            mController.updateUpdWithPacketCore(this, mNativeId, p);
        // Runs for every command, including unknown ones, so the caller must not use p after this
        // returns.
        mController.releaseACPacketCore(p);
    }

    public void setNameFromCore(String name) {
        // A null name becomes "", so mName is never null.
        mName = name == null ? "" : name;
    }

    public void clear() {
    }

    /**
     * The base keeps no data, so it reports clear and save as unsupported. Subclasses that hold
     * data return true.
     */
    public boolean isClearSupported() {
        return false;
    }

    public boolean isSaveSupported() {
        return false;
    }

    /**
     * Writes the component's data, each line ending in \r as ATModelController.doSave expects.
     */
    public void saveDataToTxt(PrintWriter w) {
    }
}
