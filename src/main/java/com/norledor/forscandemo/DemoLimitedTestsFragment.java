/*
 * Blocks every test run in the demo. canStartTest shows a label dialog with the limited-demo and
 * install messages and a cancel button, and returns false.
 */
package com.norledor.forscandemo;

import android.app.DialogFragment;

import com.norledor.forscancore.GuiEventDialogFragment;
import com.norledor.forscancore.TestsFragment;
import com.norledor.forscancore.model.FSGUIEvent;

public class DemoLimitedTestsFragment extends TestsFragment {

	@Override
	protected boolean canStartTest() {

		FSGUIEvent event = new FSGUIEvent();

		event.mLabel = getResources().getString(R.string.message_app_demo_limited) + ". " + getResources().getString(R.string.message_app_install_lite);
		event.mType = FSGUIEvent.F_TYPE_LABEL;
		event.mButtons = FSGUIEvent.F_BUTTON_CANCEL;

		DialogFragment newFragment = GuiEventDialogFragment.create(event, null, null);

		newFragment.show(getFragmentManager(), "action");

		// Always false, so the dialog is the only result of a start request.
		return false;
	}

}
