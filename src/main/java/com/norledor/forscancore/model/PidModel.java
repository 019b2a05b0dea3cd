/*
 * Holds the PID lists, the checked set and the recorded buffer for the selected module, and passes
 * most work on to core calls on the controller. selectModule sets currentModule, which most other
 * calls need. It then reloads and sorts pids, loads the module's profile and default buffer, and
 * seeks to the last buffer row. A buffer seek copies each column's sample into the matching
 * profilePids item and reports it to the single registered listener. User limits, precision and
 * display type are stored in shared preferences under keys built from pidId, and limits and
 * precision are also pushed to the core.
 */
package com.norledor.forscancore.model;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.norledor.forscancore.PidsFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

public class PidModel {

	/**
	 * One PID entry: its ids from the core (pidId, uniqueId, nativeId), its labels, and the last
	 * sample set by a buffer seek.
	 */
	public class PidItem {

		public int pidId;
		public long uniqueId;
		public String name;
		public String moduleName;
		public String description;
		/**
		 * Null means there is no active sample at the current buffer position.
		 */
		public Integer lastValue = null;
		public long timestamp = 0;
		public int minSeen = Integer.MAX_VALUE;
		public int maxSeen = Integer.MIN_VALUE;
		long nativeId;

		public void loadFromBundle(Bundle s) {
			// The value key is optional, so a bundle without it leaves lastValue as it was. The
			// other keys read as 0 or null when they are missing.
			if (s.containsKey("mLastValue")) {
				this.lastValue = s.getInt("mLastValue");
			}
			this.timestamp = s.getLong("mTimestamp");
			this.nativeId = s.getLong("mNativeId");
			this.pidId = s.getInt("mId");
			this.name = s.getString("mName");
			this.moduleName = s.getString("mModuleName");
			this.description = s.getString("mDescr");
		}

		public String getDisplayName(boolean fWithModulesName) {
			// For example, module "ECU" and name "RPM" give "ECU.RPM" with the flag and "RPM"
			// without it.
			return fWithModulesName ? (this.moduleName + "." + this.name) : this.name;
		}

		public void saveToBundle(Bundle d) {
			// Leaving out the key for a null value is what lets loadFromBundle tell "no value"
			// apart from 0.
			if (this.lastValue != null) {
				d.putInt("mLastValue", this.lastValue);
			}
			d.putLong("mTimestamp", this.timestamp);
			d.putLong("mNativeId", this.nativeId);
			d.putInt("mId", this.pidId);
			d.putString("mName", this.name);
			d.putString("mModuleName", this.moduleName);
			d.putString("mDescr", this.description);
		}
	}

	/**
	 * Called back by this class from seekBuffer, through notifyPidSample and notifyTimeLabel, and
	 * from stopPmBuffer.
	 */
	public interface PidListener {
		public void onPidSampled(int nPidIndex, int nSample, long time, boolean fTimeStamp, boolean fMarker);

		public void onBufferStopped();

		public void onTimeLabel(String strLabel);
	}

	private PidListener listener = null;

	private FSModelController controller = null;

	public BufferModel buffer;
	public FSModelController.ModuleRecord currentModule = null;
	/**
	 * pids holds every PID of the current module. profilePids is the chosen, ordered profile, and
	 * seekBuffer indexes it by buffer column.
	 */
	public ArrayList<PidItem> pids = new ArrayList<PidItem>();
	public ArrayList<PidItem> profilePids = new ArrayList<PidItem>();
	/**
	 * These are the uniqueIds ticked in the check list. filterChecked turns them into a new
	 * profile.
	 */
	public HashSet<Long> checkedIds = new HashSet<Long>();

	public PidModel(FSModelController c) {
		this.buffer = new BufferModel();
		this.controller = c;
	}

	/**
	 * The new profile keeps the checked profile items in their order, then appends the other
	 * checked items from pids. With profile [A,B], pids [A,B,C] and checked {B,C}, the result is
	 * [B,C], and checkedIds is left as {C}.
	 */
	public void filterChecked() {
		ArrayList<PidItem> newSelected = new ArrayList<PidItem>();
		PidItem p;
		for (int n = 0; n < this.profilePids.size(); n++) {
			p = this.profilePids.get(n);
			if (p != null && this.checkedIds.contains(p.uniqueId)) {
				newSelected.add(p);
				// Removing the id stops the second pass from adding the same item again.
				this.checkedIds.remove(p.uniqueId);
			}
		}
		for (int n = 0; n < this.pids.size(); n++) {
			p = this.pids.get(n);
			if (p != null && this.checkedIds.contains(p.uniqueId)) {
				newSelected.add(p);
			}
		}
		this.profilePids = newSelected;
	}

	private long[] nativeIds(ArrayList<PidItem> pl) {
		// The array lines up index by index with the list, and a null entry leaves 0 in its slot.
		long[] nl = new long[pl.size()];
		for (int i = 0; i < pl.size(); i++) {
			PidItem p = pl.get(i);
			if (p != null) {
				nl[i] = p.nativeId;
			}
		}
		return nl;
	}

	public void syncCheckedIds() {
		// Rebuilds checkedIds from the profile, the reverse direction of filterChecked.
		this.checkedIds.clear();
		PidItem p;
		for (int n = 0; n < this.profilePids.size(); n++) {
			p = this.profilePids.get(n);
			if (p != null) {
				this.checkedIds.add(p.uniqueId);
			}
		}
	}

	public void stopPmBuffer() {
		this.controller.stopPMBufferCore();
		// After a stop, lastLine points at the final buffer row.
		this.buffer.lastLine = this.buffer.getBufferSize() - 1;
		if (this.listener != null) {
			this.listener.onBufferStopped();
		}
	}

	void notifyPidSample(int nPidIndex, int nSample, boolean fTimeStamp, boolean fMarker) {
		if (this.listener != null) {
			this.listener.onPidSampled(nPidIndex, nSample, System.currentTimeMillis(), fTimeStamp, fMarker);
		}
	}

	public int loadBuffer(String path) {
		// The current profile is copied so that a failed load can put it back.
		ArrayList<PidItem> temp = new ArrayList<PidItem>(this.profilePids);
		this.profilePids.clear();

		int rc = this.controller.loadBufferCore(path);
		// Any code other than 1 counts as failure and restores the saved list as a new list
		// object. Success marks the model loaded and shows the first row.
		if (rc != 1) {
			this.profilePids = temp;
		} else {
			this.controller.mbLoad = true;
			this.buffer.lastLine = 0;
			seekBuffer(0);
		}

		return rc;
	}

	public ArrayList<OBDPidType> getPidTypes(PidItem p) {
		OBDPidType[] arr = this.controller.loadPidTypesCore(p.nativeId);
		if (arr == null) {
			return null;
		}
		ArrayList<OBDPidType> types = new ArrayList<OBDPidType>();
		for (OBDPidType t : arr) {
			if (t != null) {
				types.add(t);
			}
		}
		return types;
	}

	void notifyTimeLabel(String s) {
		if (this.listener != null) {
			this.listener.onTimeLabel(s);
		}
	}

	public void seekBuffer(long timeIndex) {
		// Out-of-range indexes and a buffer whose column count differs from profilePids are
		// ignored, with no listener calls at all.
		if (this.buffer != null && timeIndex >= 0 && timeIndex < this.buffer.getBufferSize()) {
			int n_pids = this.buffer.getPidsNum();
			if (n_pids != this.profilePids.size()) {
				return;
			}

			for (int ik = 0; ik < n_pids; ik++) {
				int val = this.buffer.getItem(timeIndex, ik);
				boolean fMarker = this.buffer.isActive(val);
				PidItem p = this.profilePids.get(ik);
				if (p != null) {
					p.lastValue = null;
					// An inactive sample leaves lastValue null but is still reported. The active
					// flag goes in the timestamp argument, and the marker argument is always
					// false.
					if (fMarker) {
						p.lastValue = val;
					}
					notifyPidSample(ik, val, fMarker, false);
				}
			}
			// The time label is sent once, after every column has been reported.
			notifyTimeLabel(this.buffer.getBufferTime(timeIndex));
		}
	}

	/**
	 * nInProfile 1 adds to profilePids, and any other value adds to pids. getPrecision pushes any
	 * stored precision into the core, and its result is not used here.
	 */
	public void addPid(int nInProfile, int pidId, long uniqueId, long nativeId, String name, String moduleName,
			String desc) {
		PidItem p = new PidItem();
		p.pidId = pidId;
		p.uniqueId = uniqueId;
		p.name = name;
		p.moduleName = moduleName;
		p.description = desc;
		p.nativeId = nativeId;
		getPrecision(p);
		if (nInProfile == 1) {
			this.profilePids.add(p);
		} else {
			this.pids.add(p);
		}
	}

	/**
	 * Sends the profile's native ids, in list order, for record r. It returns -1 for a null record
	 * and otherwise the core's result.
	 */
	public int updatePidProfile(FSModelController.ModuleRecord r) {
		if (r == null) {
			return -1;
		}
		return this.controller.updatePIDProfileCore(r.handle, nativeIds(this.profilePids));
	}

	public void setListener(PidsFragment p) {

		// A fragment that doesn't implement PidListener leaves no listener set.
		this.listener = !(p instanceof PidListener) ? null : (PidListener) p;
	}

	public int selectModule(String name) {
		if (this.controller == null) {
			return -1;
		}
		FSModelController.ModuleRecord r = null;
		// Selecting the module that is already current returns 1 without reloading anything.
		if (this.currentModule != null && name.equals(this.currentModule.name)) {
			return 1;
		} else if (name.equals(this.controller.mModuleAll.name)) {
			r = this.controller.mModuleAll;
		} else {
			r = this.controller.mModulesByName.get(name);
		}
		if (r != null) {
			if (loadAllPids(r) != 1) {
				return -1;
			}
			// currentModule is set before sorting, so isAllModule, and with it the sort key,
			// reflects the new module. If a later step fails, it stays set anyway.
			this.currentModule = r;

			final boolean fCombined = isAllModule();
			// Items are sorted by display name. In the combined module they therefore group by
			// module prefix, so "A.X" comes before "B.A".
			Collections.sort(this.pids, new Comparator<PidItem>() {
				@Override
				public int compare(PidItem pid1, PidItem pid2) {
					return pid1.getDisplayName(fCombined).compareTo(pid2.getDisplayName(fCombined));
				}
			});

			if (this.controller.loadPIDProfileToModuleCore(r.handle) != 1) {
				return -1;
			}
			if (loadModulePids(r) != 1) {
				return -1;
			}
			// When the module has a default buffer, the view jumps to its last row. Otherwise,
			// values left from the previous module are cleared.
			if (this.controller.loadDefaultBufferCore(r.handle) == 1) {
				this.buffer.lastLine = this.buffer.getBufferSize() - 1;
				seekBuffer(this.buffer.lastLine);
			} else {
				for (PidItem pid : this.profilePids) {
					if (pid != null) {
						pid.lastValue = null;
					}
				}
			}
			return 1;
		}
		return -1;
	}

	int loadModulePids(FSModelController.ModuleRecord r) {
		// The profile is cleared before the core call, and it stays empty if that call fails.
		this.profilePids.clear();
		if (this.controller.getProfilePIDsInModuleCore(r.handle) != 1) {
			return -1;
		}
		return 1;
	}

	public int loadPidProfile(String path) {
		this.profilePids.clear();

		// Needs a selected module, because currentModule is dereferenced without a check.
		if (this.controller.loadPIDProfileCore(this.currentModule.handle, path) != 1) {
			return -1;
		}
		return 1;
	}

	public Integer reversePidValue(PidItem p, float f) {
		int rc[] = this.controller.reversePidCore(p.nativeId, f);
		// rc[0] is the status and rc[1] the raw value reversed from f. The result is null unless
		// the status is 1.
		if (rc[0] != 1) {
			return null;
		}
		return rc[1];
	}

	public void reloadBuffer() {
		// Acts only after a successful loadBuffer has set mbLoad, and needs currentModule to be
		// set.
		if (!this.controller.mbLoad) {
			return;
		}
		FSModelController.ModuleRecord r = this.currentModule;
		if (loadModulePids(r) != 1) {
			return;
		}
		if (this.controller.loadDefaultBufferCore(r.handle) == 1) {
			this.buffer.lastLine = this.buffer.getBufferSize() - 1;
			seekBuffer(this.buffer.lastLine);
		}
	}

	public void clearModule() {
		this.currentModule = null;
	}

	public int startPm() {
		if (this.currentModule == null) {
			return -1;
		}
		// The buffer starts before measurement, and mbBusy and the network status callback follow.
		// The method returns -1 only when no module is selected.
		this.controller.startPMBufferCore(this.currentModule.handle);
		this.controller.startPMCore(this.currentModule.handle);
		this.controller.mbBusy = true;
		FSModelController.EventListener callbacks = this.controller.getEventCallbacks();
		if (callbacks != null) {
			callbacks.onNetworkStatusChanged(true);
		}
		return 1;
	}

	public void stopPm() {
		this.controller.stopPMCore();
		this.controller.mbBusy = false;
	}

	public void setPidMax(PidItem p, Integer val) {
		SharedPreferences sharedPref = this.controller.getSharedPreferences();
		SharedPreferences.Editor editor = sharedPref.edit();
		String key = "PID_MAX" + p.pidId;
		// The preference is written before the core is told. A null value clears both: the core
		// gets -1 with its enable flag false.
		if (val != null) {
			editor.putInt(key, val);
		} else {
			editor.remove(key);
		}
		editor.commit();
		this.controller.setPidUserMaxCore(p.nativeId, val == null ? -1 : val, val != null);
	}

	public void setPidMin(PidItem p, Integer val) {
		SharedPreferences sharedPref = this.controller.getSharedPreferences();
		SharedPreferences.Editor editor = sharedPref.edit();
		String key = "PID_MIN" + p.pidId;
		// Same pattern as setPidMax, under the "PID_MIN" key.
		if (val != null) {
			editor.putInt(key, val);
		} else {
			editor.remove(key);
		}
		editor.commit();
		this.controller.setPidUserMinCore(p.nativeId, val == null ? -1 : val, val != null);
	}

	public void setConverterChain(PidItem p, int n) {
		this.controller.setConverterChainCore(p.nativeId, n);
	}

	public void setPidPrecision(PidItem p, int nPrecision) {
		SharedPreferences sharedPref = this.controller.getSharedPreferences();
		SharedPreferences.Editor editor = sharedPref.edit();
		String key = "PID_PRECISION" + p.pidId;
		// A negative precision removes the preference, and the core still receives the value as
		// given.
		if (nPrecision >= 0) {
			editor.putInt(key, nPrecision);
		} else {
			editor.remove(key);
		}
		editor.commit();
		this.controller.setPidUserPrecisionCore(p.nativeId, nPrecision);
	}

	public void setPidType(PidItem p, int nType) {
		SharedPreferences sharedPref = this.controller.getSharedPreferences();
		// measurement_preference counts as metric when it is unset.
		boolean fMetric = sharedPref.getBoolean("measurement_preference", true);
		this.controller.setCurrentPidTypeIdCore(p.nativeId, nType, fMetric);
	}

	public void refreshPidTypes() {

		SharedPreferences sharedPref = this.controller.getSharedPreferences();
		boolean fMetric = sharedPref.getBoolean("measurement_preference", true);
		for (int ik = 0; ik < this.pids.size(); ik++) {
			PidItem p = this.pids.get(ik);
			int type = this.controller.getCurrentPidTypeIdCore(p.nativeId);
			// Only PIDs whose current type id is 0xFFFF are written back, with that same id and
			// the metric flag.
			if (type == 0xFFFF) {
				this.controller.setCurrentPidTypeIdCore(p.nativeId, type, fMetric);
			}
		}
	}

	public void setPidDisplayType(PidItem p, int n) {
		SharedPreferences sharedPref = this.controller.getSharedPreferences();
		SharedPreferences.Editor editor = sharedPref.edit();
		String key = "PID_DISPLAY_TYPE" + p.pidId;
		// 0 removes the key, and getDisplayType reads a missing key as 0 again.
		if (n == 0) {
			editor.remove(key);
		} else {
			editor.putInt(key, n);
		}
		editor.commit();
	}

	public void removeListener(PidsFragment p) {
		// Clears the listener only when p is the one registered.
		if (this.listener != null && p.equals(this.listener)) {
			this.listener = null;
		}
	}

	public String calcPidWithUnit(PidItem p, int nSample) {
		return this.controller.calcPidWithUnitCore(p.nativeId, nSample);
	}

	public float calcPidFloat(PidItem p, int nSample) {
		return this.controller.calcPidFloatCore(p.nativeId, nSample);
	}

	public String calcPidString(PidItem p, int nSample) {
		return this.controller.calcPidStringCore(p.nativeId, nSample);
	}

	public int saveCsv(String path) {
		if (this.currentModule == null) {
			return -1;
		}

		SharedPreferences sharedPref = this.controller.getSharedPreferences();
		// Only the delimiter's first character reaches the core. The timestamp preference is
		// stored as a string and parsed as an int.
		String sDelimiter = sharedPref.getString("csv_delimiter_preference", ";");
		String sTimestamp = sharedPref.getString("csv_timestamps_preference", "0");

		return this.controller.saveCSVCore(path, this.currentModule.handle, isLoaded(), sDelimiter.charAt(0),
				Integer.parseInt(sTimestamp));
	}

	public int savePidProfile(String path) {
		// A null or empty path, no module, or a zero handle returns -1 before the core is touched.
		if (path == null || path.isEmpty() || this.currentModule == null || this.currentModule.handle == 0) {
			return -1;
		}
		return this.controller.savePIDProfileCore(path, this.currentModule.handle, nativeIds(this.profilePids));
	}

	public boolean isNumericPid(PidItem p) {
		float fMin = getPidMin(p);
		float fMax = getPidMax(p);
		// A PID whose min equals its max is never numeric, for example when user min and max are
		// set to the same sample.
		if (fMin == fMax) {
			return false;
		}

		// the type group is kept in the high bits of the type id
		int n_type = (this.controller.getCurrentPidTypeIdCore(p.nativeId)) >> 8;

		// For example, type id 0x0C05 shifts to 12, which is inside 10..24, so the PID is numeric.
		// 0x0505 gives 5, which falls in no range.
		return ((n_type >= 1 && n_type <= 4) ||
				(n_type >= 10 && n_type <= 24) ||
				(n_type >= 38 && n_type <= 51) ||
				(n_type >= 53 && n_type <= 54) ||
				(n_type >= 56 && n_type <= 96));
	}

	public float getPidMax(PidItem p) {
		Integer userMax = getUserMax(p);
		// A user max is a raw sample, so calcPidFloatCore converts it. Without one, the core's own
		// max is used.
		return (userMax != null) ? this.controller.calcPidFloatCore(p.nativeId, userMax)
				: this.controller.getPidMaxCore(p.nativeId);
	}

	public Integer getUserMax(PidItem p) {
		int[] rc = this.controller.getPidUserMaxCore(p.nativeId);
		// An rc[0] of 0 means the core holds no user max, so the stored preference is used, or
		// null when there is none. Otherwise rc[1] is the core's value.
		if (rc[0] == 0) {
			SharedPreferences sharedPref = this.controller.getSharedPreferences();
			String key = "PID_MAX" + p.pidId;
			if (sharedPref.contains(key)) {
				return sharedPref.getInt(key, 0);
			} else {
				return null;
			}
		}
		return rc[1];
	}

	public float getPidMin(PidItem p) {
		Integer userMin = getUserMin(p);
		return (userMin != null) ? this.controller.calcPidFloatCore(p.nativeId, userMin)
				: this.controller.getPidMinCore(p.nativeId);
	}

	public Integer getUserMin(PidItem p) {
		int[] rc = this.controller.getPidUserMinCore(p.nativeId);
		if (rc[0] == 0) {
			SharedPreferences sharedPref = this.controller.getSharedPreferences();
			String key = "PID_MIN" + p.pidId;
			if (sharedPref.contains(key)) {
				return sharedPref.getInt(key, 0);
			} else {
				return null;
			}
		}
		return rc[1];
	}

	/**
	 * Raw limits ignore any user limit set through setPidMax or setPidMin.
	 */
	public float getRawMax(PidItem p) {
		return this.controller.getPidMaxCore(p.nativeId);
	}

	public float getRawMin(PidItem p) {
		return this.controller.getPidMinCore(p.nativeId);
	}

	public int getDisplayType(PidItem p) {

		SharedPreferences sharedPref = this.controller.getSharedPreferences();
		String key = "PID_DISPLAY_TYPE" + p.pidId;
		if (sharedPref.contains(key)) {
			return sharedPref.getInt(key, 0);
		}
		return 0;
	}

	public int getPidColorType(PidItem p) {
		// Non-numeric PIDs always get 1. Numeric ones get their display type, with 0 mapped to 3.
		if (!isNumericPid(p)) {
			return 1;
		}
		int type = getDisplayType(p);
		if (type == 0) {
			type = 3;
		}
		return type;
	}

	public String getPidHelp(PidItem p) {
		String hlp = this.controller.getPidHelp(p.nativeId);
		// Null help text becomes a single space.
		return (hlp == null) ? " " : hlp;
	}

	public String getPidUnit(PidItem p) {
		return this.controller.getPidUnitNameCore(p.nativeId);
	}

	public int getInstrumentColor() {
		// The preference is stored as a string and parsed, and it is 0 when unset.
		return Integer.parseInt(this.controller.getSharedPreferences().getString("instrument_color_preference", "0"));
	}

	public int getPrecision(PidItem p) {
		// A negative core precision means none is set there. A stored preference is then pushed
		// into the core so later calls find it there. The result stays negative when neither has
		// one.
		int nPr = this.controller.getPidUserPrecisionCore(p.nativeId);
		if (nPr < 0) {
			SharedPreferences sharedPref = this.controller.getSharedPreferences();
			String key = "PID_PRECISION" + p.pidId;
			if (sharedPref.contains(key)) {
				nPr = sharedPref.getInt(key, 0);
				this.controller.setPidUserPrecisionCore(p.nativeId, nPr);
			}
		}
		return nPr;
	}

	public boolean isLoaded() {
		return this.controller.mbLoad;
	}

	public boolean isBusy() {
		return this.controller.mbBusy;
	}

	public boolean isAllModule() {
		// Compares by name. It is false when no module is selected or the controller has no
		// combined record.
		return this.currentModule != null && this.controller != null && this.controller.mModuleAll != null
				&& this.currentModule.name.equals(this.controller.mModuleAll.name);
	}

	public boolean isMeasuring() {
		return this.controller.mbPM;
	}

	int loadAllPids(FSModelController.ModuleRecord r) {

		// pids is cleared first and stays empty if the core call fails.
		this.pids.clear();
		if (this.controller.loadAllPIDsCore(r.handle) != 1) {
			return -1;
		}
		return 1;
	}
}
