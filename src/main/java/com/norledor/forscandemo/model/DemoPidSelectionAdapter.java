/*
 * PID list adapter that allows at most one checked PID. bindCheckBox attaches a listener that adds
 * an item's uniqueId to model.checkedIds when the set is empty. If another id is already checked,
 * it clears the new box again and shows a limit dialog. Clearing a box removes that item's id.
 */
package com.norledor.forscandemo.model;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.norledor.forscancore.CoreActivity;
import com.norledor.forscancore.GuiEventDialogFragment;
import com.norledor.forscancore.model.FSGUIEvent;
import com.norledor.forscancore.model.PidCheckAdapter;
import com.norledor.forscancore.model.PidModel;
import com.norledor.forscandemo.R;

import java.util.ArrayList;

public class DemoPidSelectionAdapter extends PidCheckAdapter {

	public DemoPidSelectionAdapter(PidModel model, Context context,
			ArrayList<PidModel.PidItem> items) {
		super(model, context, items);
	}

	@Override
	protected void bindCheckBox(CheckBox checkBox, final PidModel.PidItem item) {
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				if (isChecked) {
					// When any id is already checked, the new one is not added (its box is
					// cleared again) and a dialog explains the one-PID limit instead. No dialog
					// appears without a current activity.
					if (model.checkedIds.size() > 0) {
						Activity activity = CoreActivity.getModel().getCurrentActivity();
						
						if (activity != null) {
							FSGUIEvent event = new FSGUIEvent();

							event.mLabel = activity.getResources().getString(R.string.message_app_demo_one_pid) + ". " + activity.getResources().getString(R.string.message_app_install_lite);
							event.mType = FSGUIEvent.F_TYPE_LABEL;
							event.mButtons = FSGUIEvent.F_BUTTON_CANCEL;

							DialogFragment newFragment = GuiEventDialogFragment.create(event, null, null);

							newFragment.show(activity.getFragmentManager(), "action");
						}
						// Unchecking here fires this same listener again with isChecked false, so
						// remove is called for this item's id.
						buttonView.setChecked(false);
				    } else {
				    	model.checkedIds.add(item.uniqueId);
				    }
				} else {
					// Removing the id empties the single slot, so another PID can be checked
					// afterwards.
					model.checkedIds.remove(item.uniqueId);
				}

			}

		});
	}

	
}
