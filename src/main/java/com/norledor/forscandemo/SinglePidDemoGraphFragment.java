/*
 * Limits the graph gauge grid to a single PID. isStartAllowed counts the profile's PIDs; when
 * there are more than one, it shows a label dialog with the one-PID and install messages and
 * refuses the start.
 */
package com.norledor.forscandemo;

import android.app.DialogFragment;

import com.norledor.forscancore.GraphGaugeGridFragment;
import com.norledor.forscancore.GuiEventDialogFragment;
import com.norledor.forscancore.model.FSGUIEvent;

public class SinglePidDemoGraphFragment extends GraphGaugeGridFragment {

	public SinglePidDemoGraphFragment() {

	}

	@Override
	protected boolean isStartAllowed() {
		// Starting is refused with a dialog when the profile holds more than one PID. Zero or one
		// PID may start.
		if (pidsModel.profilePids.size() > 1) {
			
			// pidsModel is read without a null check, so it must exist when a start is asked for.
			FSGUIEvent event = new FSGUIEvent();

			event.mLabel = getResources().getString(R.string.message_app_demo_one_pid) + ". " + getResources().getString(R.string.message_app_install_lite);
			event.mType = FSGUIEvent.F_TYPE_LABEL;
			event.mButtons = FSGUIEvent.F_BUTTON_CANCEL;

			DialogFragment newFragment = GuiEventDialogFragment.create(event, null, null);

			newFragment.show(this.getFragmentManager(), "action");

			// The dialog only informs, and this false is what refuses the start.
			return false;
		}
		
		return true;
	}

}
