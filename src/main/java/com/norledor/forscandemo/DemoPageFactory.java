/*
 * Maps a page id to the fragment that shows it. Ids 2 to 7 (DTC, PID text, dial and graph, tests
 * and service) get demo-limited fragments, while 0, 1 and 8 get the shared info, log and settings
 * pages. The factory also supplies a PID selection adapter built from the model's own pid list.
 */
package com.norledor.forscandemo;

import android.app.Activity;
import android.app.Fragment;

import com.norledor.forscancore.FragmentFactory;
import com.norledor.forscancore.InfoFragment;
import com.norledor.forscancore.ItemFragment;
import com.norledor.forscancore.LogFragment;
import com.norledor.forscancore.SettingsFragment;
import com.norledor.forscancore.model.PidCheckAdapter;
import com.norledor.forscancore.model.PidModel;

public class DemoPageFactory extends FragmentFactory {

	public DemoPageFactory() {

	}

	@Override
	public Fragment createFragment(long id) {
		if (id == 0) {
			return new InfoFragment();
		} else if (id == 1) {
			return new LogFragment();
		} else if (id == 2) { // DTC
			return new DemoLimitedDtcFragment();
		} else if (id == 3) {
			return new SinglePidDemoTextFragment();
		} else if (id == 4) {
			return new SinglePidDemoDialFragment();
		} else if (id == 5) {
			return new SinglePidDemoGraphFragment();
		} else if (id == 6) {
			return new DemoLimitedTestsFragment();
		} else if (id == 7) {
			return new DemoLimitedServiceFragment();
		} else if (id == 8) {
			return new SettingsFragment();
		} else {
			// Every id outside 0 to 8, including negative ones, falls back to a plain
			// ItemFragment.
			return new ItemFragment();
		}
	}
	
	@Override
	public PidCheckAdapter createPidCheckAdapter(PidModel model, Activity activity) {
		// The adapter receives the activity as its Context and model.pids as its item list.
		return new com.norledor.forscandemo.model.DemoPidSelectionAdapter(model, activity, model.pids);
	}

}
