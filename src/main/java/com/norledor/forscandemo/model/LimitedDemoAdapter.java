package com.norledor.forscandemo.model;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import com.norledor.forscancore.CoreActivity;
import com.norledor.forscancore.GuiEventDialogFragment;
import com.norledor.forscancore.model.DtcExpandableAdapter;
import com.norledor.forscancore.model.DtcInfo;
import com.norledor.forscancore.model.FSGUIEvent;
import com.norledor.forscandemo.R;

import java.util.ArrayList;

/**
 * DTC list whose group action never runs a command. The button only shows the limited-demo dialog.
 */
public class LimitedDemoAdapter extends DtcExpandableAdapter {

	public LimitedDemoAdapter(Context context,
			ArrayList<ArrayList<DtcInfo>> groups) {
		super(context, groups);
	}

	@Override
	protected void bindGroupAction(ImageButton button, final int groupPosition) {
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The group is read at click time, not when the row is bound, so it reflects the
				// list as it is then; a module without DTCs has an empty group.
				ArrayList<DtcInfo> group = groups.get(groupPosition);
				
				Activity activity = CoreActivity.getModel().getCurrentActivity();

				// Nothing is shown when that group is null or no activity is current.
				if (group != null && activity != null) {

					FSGUIEvent event = new FSGUIEvent();

					event.mLabel = activity.getResources().getString(R.string.message_app_demo_limited) + ". " + activity.getResources().getString(R.string.message_app_install_lite);
					event.mType = FSGUIEvent.F_TYPE_LABEL;
					event.mButtons = FSGUIEvent.F_BUTTON_CANCEL;

					DialogFragment newFragment = GuiEventDialogFragment.create(event, null, null);

					newFragment.show(activity.getFragmentManager(), "action");

				}
			}

		});
	}

}
