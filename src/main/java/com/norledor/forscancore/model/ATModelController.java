/*
 * Keeps the Java side of an AT run driven by native code: a list of component models, a list of AT
 * records grouped by name, and an optional tab fragment that is told of each change. Native code
 * calls routeToComponentFromCore with command packets to add, select, remove or update components,
 * and calls addATRecordFromCore to fill the record list. doStartComponent rebuilds the component
 * list from the packets of a chosen record before it starts the run. getSession and updateFragment
 * are hooks that subclasses override to choose the session and report changes.
 */
package com.norledor.forscancore.model;

import com.norledor.forscancore.TabbedFragment;
import com.norledor.forscancore.model.ac.ACBaseModelController;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;

public class ATModelController {
    protected FSModelController mModel = null;
    public ATModelController(FSModelController mainModel) {
        mModel = mainModel;
        // The packets for components 0 and 1 exist only to build the two permanent components and
        // are released straight away; doStartComponent and command 23 never remove these two.
        long p = createACPacketCore(0,0,0);
        ACBaseModelController mc = ACBaseModelController.createComponentFromPacket(this, p);
        mACModelsList.add(mc);
        releaseACPacketCore(p);
        p = createACPacketCore(0,0,1);
        mc = ACBaseModelController.createComponentFromPacket(this, p);
        mACModelsList.add(mc);
        releaseACPacketCore(p);
    }

    /**
     * This is an optional UI target; every notification checks it for null, so the model keeps
     * working when no fragment is attached.
     */
    private TabbedFragment mFragment = null;

    public class ATRecord
    {
        public String name;         // name of AT
        public String group;        // group of AT
        public String description;
        long packetId;      // packet ID for each name
        long sessionId;
    }

    /**
     * Groups are contiguous runs of records with equal group names; see addATRecordFromCore.
     */
    public ArrayList<ArrayList<ATRecord>> mATList = new ArrayList<>();
    public ArrayList<ACBaseModelController> mACModelsList = new ArrayList<>();
    public String mCurrentTab = null;
    /**
     * These hold the selected group and child in mATList; -1 means none, and clear() resets both.
     */
    public int m_iGroupCurrent = -1;
    public int m_iChildCurrent = -1;
    public boolean mbAT = false;
    public boolean mbATCanBeStopped = false;

    /**
     * Log messages go to the first component, the one that clearACs(false) skips; nothing is
     * logged when the list is empty.
     */
    public void addToACLog(int level, int iMsg) {
        if (!mACModelsList.isEmpty()) {
            ACBaseModelController c = mACModelsList.get(0);
                if (c != null)
			        addToACLogCore(c, c.mNativeId, level, iMsg);
        }
    }

    public void routeToComponentFromCore(int iCmd, long p) {
        // A zero handle means no packet, so nothing is done and nothing is released.
        if (p == 0)
            return;
        int iComponent = getACPacketComponentCore(p);
        // Command 21 appends the new component at the end and adds its tab at the last index,
        // whatever component number the packet carries.
        if (iCmd == 21) {
            ACBaseModelController mc = ACBaseModelController.createComponentFromPacket(this, p);
            mACModelsList.add(mc);
            if (mFragment != null) {
                mFragment.addModelTab(mACModelsList.size()-1);
            }
        } else if (iCmd == 22) {
            if (mFragment != null) {
                mFragment.selectTab(iComponent, true);
            }
        } else if (iCmd == 23) {
            // remove the component, the first two are never removed
            if (iComponent >= 2 && iComponent < mACModelsList.size()) {
                // The native model is deleted before the Java entry is removed; the tab rebuild
                // receives the old index and the removed component's tab name.
                ACBaseModelController mc = mACModelsList.get(iComponent);
                deleteNativeACModelCore(mc);
                mACModelsList.remove(iComponent);
                if (mFragment != null) {
                    mFragment.rebuildTabs(iComponent, mc.mTabName);
                }
            }
        } else if (iComponent >= 0 && iComponent < mACModelsList.size()){
            mACModelsList.get(iComponent).updateWithPacket(iCmd, p);
            if (mFragment != null) {
                mFragment.onModelChanged(iComponent);
            }
            return;
        }
        // Commands 21, 22 and 23 reach this line, as do out-of-range component numbers, and each
        // of them releases the packet.
        releaseACPacketCore(p);
    }

    public boolean isClearAvailable() {
        boolean b = false;
        // The result is true as soon as one component supports clearing, and false for an empty
        // list.
        for(int i=0; i<mACModelsList.size(); i++) {
            ACBaseModelController mc = mACModelsList.get(i);
            if (mc.isClearSupported()) {
                b = true;
                break;
            }
        }
        return b;
    }

    public boolean isSaveAvailable() {
        boolean b = false;
        // This is the same scan as in isClearAvailable, applied to saving.
        for(int i=0; i<mACModelsList.size(); i++) {
            ACBaseModelController mc = mACModelsList.get(i);
            if (mc.isSaveSupported()) {
                b = true;
                break;
            }
        }
        return b;
    }

    /**
     * Removes previous results and resets the AT state
     */
    public void clear() {
        // Removing the list from itself empties it; both selections go back to -1 and both run
        // flags to false.
        mATList.removeAll(mATList);
        mbAT = false;
        mbATCanBeStopped = false;
        m_iGroupCurrent = -1;
        m_iChildCurrent = -1;
    }

    public void doStopComponent() {
			// The run is stopped through the main model, using this controller's session (0 in
			// this base class).
			mModel.stopATCore(getSession());
    }

    /**
     * starts new component
     */
    public boolean doStartComponent(ATRecord rec) {
        // The method returns false without starting when there is no first component, or when the
        // native side gives no packet list for the record.
        if (mACModelsList.isEmpty())
            return false;
        ACBaseModelController c = mACModelsList.get(0);
        if (c == null)
            return false;
        long gcPackets[] = getGCPacketIdsCore(c, c.mNativeId, rec.packetId);
        if (gcPackets == null)
            return false;
        // Now we need to process packet list, and replace everything which is not needed
        // First find the first packet whose component type differs from the current model
        int i = 2; // components 0 and 1 are the permanent ones created in the constructor
        // Keeps the longest run of components from index 2 whose type matches the packet type at
        // the same index. Example: component types [log, x, A, B, C] against packet types [_, _,
        // A, D] stop at i = 3, so indexes 4 and 3 are deleted and one new component is built from
        // packet 3.
        while (i < mACModelsList.size() && i < gcPackets.length) {
            ACBaseModelController newMM = mACModelsList.get(i);
            int iType = getACPacketComponentCore(gcPackets[i]);
            if (iType != newMM.mTypeId)
                break;
            i++;
        }
        // i starts at 2 and only grows, so this block always runs; it deletes from the end down to
        // i, so each index passed to rebuildTabs is still the current last one.
        if ( i > 0 ) {
            // i is the number of components we can leave
            // remove others
            for (int iDel = mACModelsList.size()-1; iDel >= i; iDel--) {
                ACBaseModelController mc = mACModelsList.get(iDel);
                deleteNativeACModelCore(mc);
                mACModelsList.remove(iDel);
                if (mFragment != null) {
                    mFragment.rebuildTabs(iDel, mc.mTabName);
                }
            }
        }
        // Only packets past the kept length become new components, with each tab added at the new
        // index.
        for(int j=mACModelsList.size(); j<gcPackets.length; j++) {
            ACBaseModelController newMM = ACBaseModelController.createComponentFromPacket(this, gcPackets[j]);
            mACModelsList.add(newMM);
            if (mFragment != null) {
                mFragment.addModelTab(j);
            }
        }
        // Every packet in the array is released, including those used only for the type
        // comparison.
        for(int k=0; k<gcPackets.length; k++ ) {
            releaseACPacketCore(gcPackets[k]);
        }
        // clear all models except the log
        clearACs(false);
        // Components are reset before the native run starts, so old results don't mix with new
        // ones.
        mModel.startATCore(rec.sessionId, rec.packetId, getSession());
        return true;
    }

    public void clearACs(boolean bClearAll) {
        // Index 0 is skipped unless bClearAll is set; each component gets its own CMD_CLEAR
        // packet, which is not released here.
        int iFirst = bClearAll?0: 1;
        for(int i=iFirst; i<mACModelsList.size(); i++) {
            long p = createACPacketCore(0,ACBaseModelController.CMD_CLEAR,0);
            mACModelsList.get(i).updateWithPacket(ACBaseModelController.CMD_CLEAR, p);
            if (mFragment != null) {
                mFragment.onModelChanged(i);
            }
        }
    }

    /**
     * Adds new AT name+group+packetId.sessionId item to list
     * @param name - name
     * @param group - group name
     * @param description
     * @param packetId - ID of the first packet
     * @param sessionId - session ID
     */
    public void addATRecordFromCore(String name, String group, String description, long packetId, long sessionId, boolean bSetModified ) {
        ATRecord rec = new ATRecord();
        rec.name = name;
        rec.group = group;
        rec.description = description;
        rec.packetId = packetId;
        rec.sessionId = sessionId;
        ArrayList<ATRecord> gr = null;
        // A record joins the last group only if that group is empty or its first record has the
        // same group name; otherwise a new group starts. Records must therefore arrive ordered by
        // group: A, A, B, A gives [[A, A], [B], [A]].
        if (!mATList.isEmpty()) {
            gr = mATList.get(mATList.size() - 1);
            if (!gr.isEmpty() && !gr.get(0).group.equals(rec.group)) {
                gr = null;
            }
        }
        if (gr != null) {
            gr.add(rec);
        } else {
            gr = new ArrayList<>();
            gr.add(rec);
            mATList.add(gr);
        }
        // This is a subclass hook for reporting the change, and it does nothing in this base
        // class.
        updateFragment();
    }

    public void updateToolbarState() {
        if (mFragment != null)
            mFragment.invalidateMenu();
    }

    public FSGUIEvent prepareStartMessageEvent(ATRecord c) {
        // A null record or a packet ID of 0 has no start message.
        if (c == null || c.packetId == 0)
            return null;
        FSGUIEvent ev = new FSGUIEvent();
        int iRes = prepareStartMessageEventCore(c.packetId,ev);
        // Only a native result of 1 yields an event, shown as formatted text with a single OK
        // button; any other result returns null.
        if (iRes == 1) {
            ev.mType = FSGUIEvent.F_TYPE_TEXT_FORMATTED;
            ev.mButtons= FSGUIEvent.F_BUTTON_OK;
            return ev;
        }
        return null;
    }

    public void doClear() {
        // Unlike the clear done at start, this also clears component 0.
        clearACs(true);
    }

    public void doSave(String fileName) throws FileNotFoundException {
        // This throws if the file can't be opened. Each save-capable component is framed by a
        // header with its name and a closing marker, and each of these lines ends in \r before the
        // platform line separator.
        PrintWriter w = new PrintWriter(fileName);
        for(int i=0; i<mACModelsList.size(); i++) {
            ACBaseModelController r = mACModelsList.get(i);
            if (r.isSaveSupported()) {
                w.println("=== "+r.mName+" ===\r");
                r.saveDataToTxt(w);
                w.println("===\r");
            }
        }
        w.close();
    }

    /**
     * Marks the AT as stopped
     */
    public void onATStopped() {
        // Only mbAT is cleared; mbATCanBeStopped keeps its value.
        mbAT = false;
    }

    public void attachFragment(TabbedFragment fragment) {
        mFragment = fragment;
    }

    public void detachFragment(TabbedFragment fragment) {
        // Detaching a fragment other than the attached one leaves the attachment in place, so a
        // late detach can't drop a newer fragment.
        if (mFragment != null && fragment.equals(mFragment))
            mFragment = null;
    }

    /**
     * Model updates - template, overriden by subclasses
     */
    protected void updateFragment() {
    }

    /**
     * This is the session number passed to the native start and stop calls; subclasses return
     * their own.
     */
    protected int getSession() { return 0; }
    /**
     * In these native calls, packets are long handles, and components are passed as Java objects
     * together with their native IDs.
     */
    public native int updateAddWithPacketCore(ACBaseModelController newMM, long p, long sourcePacket);
    public native int updateUpdWithPacketCore(ACBaseModelController newMM, long p, long sourcePacket);
    public native int prepareStartMessageEventCore(long p, FSGUIEvent ev);
    public native long createACPacketCore(int iLen, int iCmd, int iComp);
    public native int getACPacketComponentCore(long p);
    public native int createNativeACModelCore(ACBaseModelController mm, long p);
    public native void releaseACPacketCore(long p);
    public native void deleteNativeACModelCore(ACBaseModelController mc);
    public native void addToACLogCore(ACBaseModelController mc, long pNative, int level, int iMsg);
    public native int getSessionTest();
    public native int getSessionService();
    public native long[] getGCPacketIdsCore( final ACBaseModelController c, long pNative, long p);
}
