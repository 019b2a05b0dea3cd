/*
 * Swaps the DTC page's adapter for LimitedDemoAdapter over the controller's mDTCList. The options
 * action gets a label dialog with a cancel button in place of any options.
 */
package com.norledor.forscandemo;

import android.app.DialogFragment;

import com.norledor.forscancore.DtcFragment;
import com.norledor.forscancore.GuiEventDialogFragment;
import com.norledor.forscancore.model.FSGUIEvent;
import com.norledor.forscandemo.model.LimitedDemoAdapter;

/**
 * DTC page for the demo. Rows use LimitedDemoAdapter, and the options action only shows the
 * limited-demo message with the install hint.
 */
public class DemoLimitedDtcFragment extends DtcFragment {

	public DemoLimitedDtcFragment() {
		
	}

	@Override
	protected void createAdapter() {
		
		// mDTCList is read from modelController when the adapter is created.
		adapter = new LimitedDemoAdapter(getActivity(), modelController.mDTCList);
		
	}

	@Override
	protected void showOptions() {
		FSGUIEvent event = new FSGUIEvent();

		// The label joins the limited-demo message and the install message with ". ".
		event.mLabel = getResources().getString(R.string.message_app_demo_limited) + ". " + getResources().getString(R.string.message_app_install_lite);
		event.mType = FSGUIEvent.F_TYPE_LABEL;
		event.mButtons = FSGUIEvent.F_BUTTON_CANCEL;

		DialogFragment newFragment = GuiEventDialogFragment.create(event, null, null);

		// Shown through the fragment manager under the tag "action".
		newFragment.show(this.getFragmentManager(), "action");
	}

}
