/*
 * Shows live or recorded PID values in a grid. A play pane steps through a recorded buffer, and a
 * menu starts and stops measurement and loads, saves or shares logs. refreshPids fetches the
 * shared PidModel from CoreActivity.model, and that model sends events to this fragment between
 * onResume and onPause. The buffer's lastLine is the playback cursor: the seek bar, the repeat
 * buttons and the time label all read and move it. Pinching scales the grid live, and on release a
 * stored step from 1 to 5 changes and the section is opened again. Starting measurement hides the
 * action bar and play pane, onBufferStopped shows them again, and while measuring a plain tap
 * toggles the bar.
 */
package com.norledor.forscancore;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norledor.forscancore.model.FSGUIEvent;
import com.norledor.forscancore.model.FSModelController;
import com.norledor.forscancore.model.PidModel;

import java.util.ArrayList;
import java.util.Date;

/**
 * Subclasses supply isStartAllowed, which can veto a start requested from the menu or from
 * onResume.
 */
public abstract class PidsFragment extends ModelFragment  implements PidModel.PidListener, FSModelController.ActionCallback {

	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;
	private TextView timeLabel = null;
	private LinearLayout playPane = null;
	private SeekBar progressBar = null;
	/**
	 * Limits for the live pinch factor, set for each step in onScaleBegin and applied in onScale.
	 */
	private float maxScale, minScale;
	/**
	 * Size step of the grid, kept in 1..5 by changeScale and stored under pid_scale_preference;
	 * onCreate reads it with a default of 2.
	 */
	protected int pidScale;
	/**
	 * Tracks whether the action bar is shown, so onResume can restore it and a tap can invert it.
	 */
	protected boolean paneVisible = true;
	protected PidModel pidsModel;
	GridView gridView = null;
	/**
	 * Kept so showToast can cancel the previous toast before showing a new one.
	 */
	Toast toast = null;
	/**
	 * The last time label, seek bar range and position are cached here, so onViewCreated can
	 * restore them into freshly inflated views.
	 */
	String timeText = "0.00/0.00 s";
	int maxProgress = 0;
	int progress = 0;
	/**
	 * Set to 1 by a press during measurement and cleared by a scroll or a pinch; a release while
	 * it is still set counts as a tap.
	 */
	int touchHold = 0;

	// While measuring, a tap (without scroll or pinch) toggles the action bar
	View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent e) {
			// Both detectors run before the action checks, so onScroll and onScaleBegin can clear
			// touchHold before ACTION_UP is examined.
			scaleDetector.onTouchEvent(e);
			gestureDetector.onTouchEvent(e);

			if (e.getAction() == MotionEvent.ACTION_DOWN) {
				if (model.mbPM) {
					touchHold = 1;
					return false;
				}
			}

			if (e.getAction() == MotionEvent.ACTION_UP) {
				if (model.mbPM && touchHold > 0) {
					setActionBarVisible(!paneVisible);
					touchHold = 0;
				}
			}
			// The event is never consumed, so the view's own touch handling still runs.
			return false;
		}
	};

	/**
	 * Also records the state in paneVisible; this needs the activity to have an action bar.
	 */
	protected void setActionBarVisible(boolean visible){
		ActionBar ab = getActivity().getActionBar();
		if (visible)
			ab.show();
		else
			ab.hide();
		paneVisible = visible;
	}

	/**
	 * Example: at step 2 a shift of +4 gives 6, which is clamped to 5. If the clamped value equals
	 * the current step, nothing is stored or reopened; otherwise the new step is committed and the
	 * current section is opened again through navigateTo.
	 */
	protected void changeScale(int shift) {
		int scale = pidScale + shift;
		if (scale < 1)
			scale = 1;
		if (scale > 5)
			scale = 5;
		if (scale != pidScale) {
			pidScale = scale;
			SharedPreferences.Editor e = CoreActivity.model
					.getSharedPreferences().edit();
			e.putInt("pid_scale_preference", pidScale);
			e.commit();
			if (model!=null)
				model.getCurrentActivity().navigateTo(
						model.mCurrentSection, true);
		}
	}

	@Override
	public void onAction() {
		refreshPids();
	}

	@Override
	public void onBufferStopped() {
		// When the buffer holds data, the time label and seek bar move to its last line; then the
		// pane follows the show_play_pane preference and the action bar is shown.
		if (pidsModel.buffer.getBufferSize() > 0) {
			String ts = pidsModel.buffer.getBufferTime(pidsModel.buffer.lastLine);
			if (ts != null)
				onTimeLabel(ts);
			updateSeekBar(pidsModel.buffer.lastLine);
		}
		SharedPreferences prefs = model
				.getSharedPreferences();
		setPlayPaneVisible(prefs.getBoolean("show_play_pane",
				true));
		setActionBarVisible(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no model, nothing else is set up here: neither the menu nor the gesture detectors.
		if (model==null)
			return;
		setHasOptionsMenu(true);
		pidScale = model.getSharedPreferences().getInt("pid_scale_preference", 2);
		scaleDetector = new ScaleGestureDetector(getActivity().getBaseContext(),
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					// The pinch range depends on how far the current scale step can still change
					@Override
					public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
						// A pinch cancels a pending tap.
						touchHold = 0;
						// Both limits start at 1, so a step outside 1..5 allows no visible
						// scaling. At step 1 the grid cannot shrink and at step 5 it cannot grow,
						// matching the steps left in each direction.
						maxScale = 1f;
						minScale = 1f;
						if (pidScale == 1) maxScale = 4.026f;
						else
						if (pidScale == 2) {
							maxScale = 3.0192f; minScale = 0.750f;
						} else 
						if (pidScale == 3) {
							maxScale = 2.0f; minScale = 0.497f;
						} else 
						if (pidScale == 4) {
							maxScale = 1.51f; minScale = 0.375f;						
						} else
						if (pidScale == 5) {
							minScale = 0.248f;
						} else
							return true;
						return true;
					}

					@Override
					public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
						// The final factor picks a step shift. For example, 0.5 falls in 0.4..0.6
						// and gives -2, and 2.0 falls in 1.9..2.5 and gives +2. Factors from 0.83
						// to 1.2 change no step and reset the grid to its normal size.
						double f = scaleGestureDetector.getScaleFactor();
						if (f < 0.28)
							changeScale(-4);
						else
						if (f >= 0.28 && f < 0.4)
							changeScale(-3);
						else
						if (f >= 0.4 && f < 0.6)
							changeScale(-2);
						else
						if (f >= 0.6 && f < 0.83)
							changeScale(-1);
						else
						if (f > 1.2 && f <= 1.9)
							changeScale(1);
						else
						if (f > 1.9 && f <= 2.5)
							changeScale(2);
						else
						if (f > 2.5 && f <= 3.1)
							changeScale(3);
						else
						if (f > 3.1)
							changeScale(4);
						else {
							applyScale(1f);
							return;
						}
					}

					@Override
					public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
						// Clamped to this step's limits; for example, at step 3 a factor of 2.5 is
						// drawn as 2.0 and 0.3 as 0.497.
						float f = scaleGestureDetector.getScaleFactor();
						if (f > maxScale)
							f = maxScale;
						else
							if (f < minScale)
								f = minScale;
						applyScale(f);
						// Returning false keeps the detector measuring from the start of the
						// gesture, so the factor here and in onScaleEnd is the total since the
						// pinch began, not a per-event change.
						return false;
					}
				});
		gestureDetector = new GestureDetector(getActivity().getBaseContext(),
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onScroll(MotionEvent event, MotionEvent event1, float x, float y) {
						// Scrolling cancels a pending tap, so the action bar is not toggled.
						touchHold = 0;
						return super.onScroll(event, event1, x, y);
					}
				});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		int hide = 0;
		inflater.inflate(R.menu.pids_base, menu);
		
		if (model==null) {
			super.onCreateOptionsMenu(menu, inflater);
			return;
		}

		// While measuring on a connection, recording start, load, save, profile settings and both
		// play pane items are hidden, leaving stop and the scale items.
		if (model.mbPM && model.mbConnected) {
			menu.findItem(R.id.startRecording).setVisible(false);
			menu.findItem(R.id.loadFile).setVisible(false);
			menu.findItem(R.id.saveFile).setVisible(false);
			menu.findItem(R.id.pidSettings).setVisible(false);
			menu.findItem(R.id.showPlayPane).setVisible(false);
			hide = R.id.hidePlayPane;
		} else {
			// Otherwise stop is hidden, and of the two play pane items the one matching the stored
			// state is hidden, so only the toggle to the other state shows.
			menu.findItem(R.id.stopRecording).setVisible(false);
			SharedPreferences prefs = CoreActivity.model.getSharedPreferences();
			if (prefs.getBoolean("show_play_pane", true))
				hide = R.id.showPlayPane;
			else
				hide = R.id.hidePlayPane;
		}
		menu.findItem(hide).setVisible(false);
		super.onCreateOptionsMenu(menu, inflater);		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem aItem) {
		if (aItem.getItemId() == R.id.startRecording){
			// startPm returns false when it refuses or shows a dialog instead of starting, and the
			// item is then passed on to the superclass.
			if (!startPm())
				return super.onOptionsItemSelected(aItem);
			return true;
		}
		if (aItem.getItemId() == R.id.stopRecording){
			if (model!=null && model.mbPM) {
				pidsModel.stopPm();
			}
			return true;
		}
		
		if (aItem.getItemId() == R.id.pidSettings){
			if (model == null)
				return true;
			// Editing the profile needs a connection and no running work or measurement.
			if (model.mbConnected == false ) {
				FSGUIEvent ge = new FSGUIEvent();
				ge.mLabel = getResources().getString(R.string.notConnected);
				ge.mType = FSGUIEvent.F_TYPE_LABEL;
				ge.mButtons = FSGUIEvent.F_BUTTON_OK;
				DialogFragment f = GuiEventDialogFragment.create(ge, null, null); 
				f.show(getFragmentManager(), "action");
				return super.onOptionsItemSelected(aItem);
			}
			if (model.mbBusy || model.mbPM)
				return super.onOptionsItemSelected(aItem);	
			showPidProfileFragment();
			return true;
		}

		if (aItem.getItemId() == R.id.incScale) {
			changeScale(+1);
			return true;
		}
		
		if (aItem.getItemId() == R.id.decScale) {
			changeScale(-1);
			return true;
		}
		
		if (aItem.getItemId() == R.id.saveFile){
			if (model==null)
				return true;
			// Saving needs a non-empty buffer and no measurement or other work in progress.
			if (pidsModel.isMeasuring() || pidsModel.isBusy() || pidsModel.buffer.getBufferSize() == 0)
				return super.onOptionsItemSelected(aItem);
			FSGUIEvent ge = new FSGUIEvent();
			ge.mLabel = getResources().getString(R.string.saveMenuLabel);
			ge.mType = FSGUIEvent.F_TYPE_FB_REQUIRED | FSGUIEvent.F_TYPE_LIST;
			ge.mButtons = FSGUIEvent.F_BUTTON_CANCEL;
			ArrayList<String> menu = new ArrayList<String>();
			menu.add(getResources().getString(R.string.saveFsl));
			menu.add(getResources().getString(R.string.saveCsv));
			menu.add(getResources().getString(R.string.shareFsl));
			menu.add(getResources().getString(R.string.shareCsv));
			ge.mnItems = menu.toArray(new String[menu.size()]);
			final Fragment fragment = this;
			DialogFragment f = GuiEventDialogFragment.create(ge, "PIDS_BASE_SAVE_MENU_CALLBACK",
					new GuiEventDialogFragment.ResultCallback() {
						@Override
						public void onResult(int aButton, int aItem, int aPositive, String aText) {
							if (aButton != 1)
								return;
							// Item positions match the list above: 0 and 1 save as FSL and CSV
							// after storage permission, while 2 and 3 share. Request codes 1 and 2
							// let onRequestPermissionsResult resume the same save once access is
							// granted.
							if (aItem == 0) {
								if (!AppUtils.ensurePermission(getActivity(), fragment,
										Manifest.permission.WRITE_EXTERNAL_STORAGE, 1))
									return;
								saveFile(false);
							} else
							if (aItem == 1) {
								if (!AppUtils.ensurePermission(getActivity(), fragment,
										Manifest.permission.WRITE_EXTERNAL_STORAGE, 2))
									return;
								saveFile(true);								
							} else
							if (aItem == 2) {
								shareFsl();
							} else
							if (aItem == 3) {
								shareCsv();
							}
						}
					});
			f.show(getFragmentManager(),"action");
			return true;
		}
		
		if (aItem.getItemId() == R.id.loadFile){
			// Request code 3 lets onRequestPermissionsResult open the load dialog once access is
			// granted.
			if (!AppUtils.ensurePermission(getActivity(), this,
					Manifest.permission.READ_EXTERNAL_STORAGE, 3)) 
				return true;				
			showLoadDialog();
			return true;
		}

		// Each pane item updates the view, stores the choice and rebuilds the menu, so
		// onCreateOptionsMenu swaps which item is offered.
		if (aItem.getItemId() == R.id.showPlayPane){
			setPlayPaneVisible(true);
			SharedPreferences.Editor e = CoreActivity.model
					.getSharedPreferences().edit();
			e.putBoolean("show_play_pane", true);
			e.commit();
			Activity a = CoreActivity.model.getCurrentActivity();
			if (a != null)
				a.invalidateOptionsMenu();
			return true;
		}
		if (aItem.getItemId() == R.id.hidePlayPane){
			setPlayPaneVisible(false);
			SharedPreferences.Editor e = CoreActivity.model
					.getSharedPreferences().edit();
			e.putBoolean("show_play_pane", false);
			e.commit();
			Activity a = CoreActivity.model.getCurrentActivity();
			if (a != null)
				a.invalidateOptionsMenu();
			return true;
		}

		return super.onOptionsItemSelected(aItem);
	}

	@Override
	public void onPause() {
		if (pidsModel != null)
			pidsModel.removeListener(this);
		// The action bar is shown again, so it is not left hidden when leaving this screen during
		// measurement.
		setActionBarVisible(true);
		super.onPause();
	}

	@Override
	public void onTimeLabel(String aLabel) {
		// Stored even when no view exists, so onViewCreated can show it later.
		timeText = aLabel;
		if (timeLabel != null && aLabel != null)
			timeLabel.setText(aLabel);
	}

	@Override
	public void onRequestPermissionsResult(int aRequestCode, String permissions[], int[] aGrantResults)
	{
		super.onRequestPermissionsResult(aRequestCode, permissions, aGrantResults);
		// The codes match the requests from the save menu and the load item: 1 saves FSL, 2 saves
		// CSV and 3 opens the load dialog. A denial shows a toast, and other codes are ignored.
		if (aRequestCode == 1) {
			if (aGrantResults.length > 0 && aGrantResults[0] == PackageManager.PERMISSION_GRANTED) {
				saveFile(false);
				return;
			} else {
				Toast.makeText(getActivity().getBaseContext(), getActivity().getString(R.string.operationFailed),
						   Toast.LENGTH_LONG).show();
			}
			return;
		}
		if (aRequestCode == 2) {
			if (aGrantResults.length > 0 && aGrantResults[0] == PackageManager.PERMISSION_GRANTED) {
				saveFile(true);
				return;
			} else {
				Toast.makeText(getActivity().getBaseContext(), getActivity().getString(R.string.operationFailed),
						   Toast.LENGTH_LONG).show();
			}
			return;
		}
		if (aRequestCode == 3) {
			if (aGrantResults.length > 0 && aGrantResults[0] == PackageManager.PERMISSION_GRANTED) {
				showLoadDialog();
				return;
			}
			Toast.makeText(getActivity().getBaseContext(), "No access to storage", Toast.LENGTH_LONG).show();
			return;
		}
	}


	@Override
	public void onResume() {
		getActivity().setTitle(fragmentName);
		if (pidsModel != null)
			pidsModel.setListener(this);
		// Registers for model events again and restores the action bar state kept across the
		// pause.
		setActionBarVisible(paneVisible);
		super.onResume();
		// A start request flagged on the model runs startPm once and is then cleared, whether or
		// not the start succeeded.
		if (model!=null && model.m_bStartInstrumentation == true) {
			startPm();
			model.m_bStartInstrumentation = false;
		}
	}

	@Override
	public void onViewCreated(View aView, Bundle savedInstanceState) {
		super.onViewCreated(aView, savedInstanceState);
		if (model==null)
			return;
		// refreshPids runs first because it sets pidsModel, which the repeat buttons below read.
		refreshPids();

		playPane = (LinearLayout) aView.findViewById(R.id.playPanel);
		// During measurement the pane and action bar stay hidden; otherwise the pane follows the
		// stored preference.
		if (model.mbPM) {
			setPlayPaneVisible(false);
			setActionBarVisible(false);
		} else 
		{
			SharedPreferences prefs = model.getSharedPreferences();
			setPlayPaneVisible(prefs.getBoolean("show_play_pane", true));
			setActionBarVisible(true);
		}

		timeLabel = (TextView) aView.findViewById(R.id.buffer_time);
		if (timeLabel!=null && timeText != null)
			timeLabel.setText(timeText);
		progressBar = (SeekBar) aView.findViewById(R.id.seekBar);
		if (progressBar != null) {
			progressBar.setMax(maxProgress);
			progressBar.setProgress(progress);
		}

		ImageButton button = (ImageButton) aView.findViewById(R.id.fastRewind);
		// Fast buttons move by buffer.step and plain ones by buffer.count lines per repeat;
		// bindRepeatButton skips any button the layout lacks.
		bindRepeatButton(button, true, pidsModel.buffer.step);
		button = (ImageButton) aView.findViewById(R.id.rewind);
		bindRepeatButton(button, true, pidsModel.buffer.count);
		button = (ImageButton) aView.findViewById(R.id.fastForward);
		bindRepeatButton(button, false, pidsModel.buffer.step);
		button = (ImageButton) aView.findViewById(R.id.forward);
		bindRepeatButton(button, false, pidsModel.buffer.count);
		
		progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags seek, so setProgress calls from fastForward, rewind and
					// updateSeekBar do not seek again.
					if (fromUser) {
						pidsModel.buffer.lastLine = progress;
						pidsModel.seekBuffer(pidsModel.buffer.lastLine);
					}
				}
			
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
			
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});
	}
	
	/**
	 * Called by startPm after the connection and busy checks; false cancels the start without a
	 * message.
	 */
	protected abstract boolean isStartAllowed();
	
	/**
	 * Scales gridView about its pivot during a pinch; gridView must already be set when this runs.
	 */
	protected void applyScale(float aScale){
		gridView.setScaleX(aScale);
		gridView.setScaleY(aScale);
	}

	private void bindRepeatButton(ImageButton button, boolean rewind, int step) {
		if (button != null)
			button.setOnTouchListener(new RepeatTouchListener(this, rewind, step));
	}
	
	/**
	 * Moves the cursor forward but stops at the last line: with 100 lines, lastLine 95 and step
	 * 10, the cursor lands on 99. On an empty buffer nothing happens; otherwise the seek bar and
	 * the model's position follow.
	 */
	void fastForward(int step) {
		if (pidsModel.buffer.getBufferSize() == 0)
			return;
		if (pidsModel.buffer.lastLine + step >= pidsModel.buffer.getBufferSize())
			pidsModel.buffer.lastLine = pidsModel.buffer.getBufferSize()-1;
		else
			pidsModel.buffer.lastLine += step;
		if (progressBar!=null) 
			progressBar.setProgress((int)pidsModel.buffer.lastLine);
		pidsModel.seekBuffer(pidsModel.buffer.lastLine);
	}

	/**
	 * Moves the cursor back but stops at 0: lastLine 3 with step 10 gives 0, as does step 3 by
	 * plain subtraction.
	 */
	void rewind(int step) {
		if (pidsModel.buffer.getBufferSize() == 0)
			return;
		if (step > pidsModel.buffer.lastLine)
			pidsModel.buffer.lastLine = 0;
		else
			pidsModel.buffer.lastLine -= step;
		if (progressBar!=null) 
			progressBar.setProgress((int)pidsModel.buffer.lastLine);
		pidsModel.seekBuffer(pidsModel.buffer.lastLine);
	}
	
	private void refreshPids() {
		if (CoreActivity.model == null) return;

		// When a PCM module exists, the current module is reselected if set; otherwise the last
		// stored name is tried, falling back to the PCM name if selection returns -1. PID types
		// are then refreshed.
		pidsModel = CoreActivity.model.getPIDSModel();
		SharedPreferences prefs = model.getSharedPreferences();
		if (CoreActivity.model.mModulePCM!=null) {
			if (pidsModel.currentModule == null) {
				String module = prefs.getString("last_module_preference", CoreActivity.model.mModulePCM.name);
				if (pidsModel.selectModule(module) == -1)
					pidsModel.selectModule(CoreActivity.model.mModulePCM.name);
			} else
				pidsModel.selectModule(pidsModel.currentModule.name);
			pidsModel.refreshPidTypes();
		}
		
		// The chosen module is stored so that the next refresh starts from it.
		if (pidsModel.currentModule != null) {
			SharedPreferences.Editor e = prefs.edit();
			e.putString("last_module_preference", pidsModel.currentModule.name);
			e.commit();
		}
		
		// With data, the seek bar and label follow lastLine, and the label is left unchanged if
		// that line has no time; an empty buffer resets both to zero.
		if (pidsModel.buffer.getBufferSize() > 0) {
			updateSeekBar(pidsModel.buffer.lastLine);
			String ts = pidsModel.buffer.getBufferTime(pidsModel.buffer.lastLine);
			if (ts == null)
				return;
			onTimeLabel(ts);
		} else {
			updateSeekBar(0);
			onTimeLabel("0.00/0.00 s");
		}
	}

	private void saveFile(boolean aCsvFormat) {

		// Asks for a file name prefilled with a timestamp and writes it into the app directory
		// with the extension appended. A status of 1 counts as success and any other value shows a
		// failure toast; an empty name does nothing.
		final String dir = AppUtils.getAppDirectory();
		AppUtils.ensureDirectory(dir);
		FSGUIEvent ge = new FSGUIEvent();
		ge.mLabel = getResources().getString(R.string.fileNameLabel);
		ge.mType = FSGUIEvent.F_TYPE_FB_REQUIRED | FSGUIEvent.F_TYPE_INPUT;
        ge.mText = timestampName("");
		ge.mButtons = FSGUIEvent.F_BUTTON_OK | FSGUIEvent.F_BUTTON_CANCEL;
		final boolean csv = aCsvFormat;
		DialogFragment f = GuiEventDialogFragment.create(ge, "PIDS_BASE_SAVE_FSL",
			    new GuiEventDialogFragment.ResultCallback() {
					@Override
					public void onResult(int aButton, int aItem, int aPositive, String aText) {
						if (aButton != 1)
							return;
						if (aText != null && aText.isEmpty() == false) {
							int status;
							if (csv)
								status = pidsModel.saveCsv(dir + "/" + aText + ".csv");
							else
								status = model.copyDefaultFSLCore(dir + "/" + aText + ".fsl");
							if (status == 1)
								Toast.makeText(getActivity().getBaseContext(), aText + " " +
											   getActivity().getString(R.string.saved),
											   Toast.LENGTH_LONG).show();
							else
								Toast.makeText(getActivity().getBaseContext(), getActivity().getString(R.string.operationFailed),
									   Toast.LENGTH_LONG).show();
						}
					}
				});
		f.show(getFragmentManager(),"action");
	}
	
	private void setPlayPaneVisible(boolean visible) {
		// Does nothing until onViewCreated has found the pane.
		if (playPane == null)
			return;
		// The cast requires the pane to sit in a RelativeLayout. A shown pane is 88 dp tall,
		// converted to pixels; a hidden one gets zero height as well as INVISIBLE, so it stops
		// taking space.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) playPane.getLayoutParams();
		if (visible)
			params.height = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 88, playPane.getResources().getDisplayMetrics());
		else
			params.height = 0;
		playPane.setLayoutParams(params);
		if (visible)
			playPane.setVisibility(View.VISIBLE);
		else
			playPane.setVisibility(View.INVISIBLE);
	}

	private void showLoadDialog() {
		
		// With no .fsl files only an informational dialog appears. Picking a file loads it into
		// the buffer and, on result 1, refreshes through onAction.
		final ArrayList<String> files = AppUtils.listFilesByExtension(AppUtils.getAppDirectory(), ".fsl");
		DialogFragment f;
		
		if (files.isEmpty()) {
			FSGUIEvent ge = new FSGUIEvent();
			ge.mLabel = getResources().getString(R.string.noFilesFound);
			ge.mType = FSGUIEvent.F_TYPE_LABEL;
			ge.mButtons = FSGUIEvent.F_BUTTON_CANCEL;
			f = GuiEventDialogFragment.create(ge, null, null); 
		} else {
			FSGUIEvent ge = new FSGUIEvent();
			ge.mLabel = getResources().getString(R.string.loadFileLabel);
			ge.mType = FSGUIEvent.F_TYPE_FB_REQUIRED | FSGUIEvent.F_TYPE_LIST;
			ge.mButtons = FSGUIEvent.F_BUTTON_CANCEL;
			ge.mnItems = files.toArray(new String[files.size()]);
			f = GuiEventDialogFragment.create(ge, "PIDS_BASE_LOAD_CALLBACK",
				    new GuiEventDialogFragment.ResultCallback() {
						@Override
						public void onResult(int aButton, int aItem, int aPositive, String aText) {
							if (aButton != 1)
								return;
							
							// The index is checked against the list captured when the dialog was
							// built.
							if (aItem >= 0 && aItem < files.size()) {
								int loadResult =
										pidsModel.loadBuffer(AppUtils.getAppDirectory() + files.get(aItem));
								if (loadResult==1) {
									onAction();
								}
							}
						}
					});
		}
		
		f.show(getFragmentManager(),"action");
	}
	
	private void shareFsl() {
		// Writes a timestamped file into a temp folder in the app cache and hands its path to the
		// share dialog; a result other than 1 shows a failure toast.
		String dir = getActivity().getCacheDir() + "/temp/";
		String filePath = dir + timestampName(".fsl");
		if (model.copyDefaultFSLCore(filePath)==1)
			AppUtils.shareFiles(getActivity(), null, getResources().getString(R.string.shareTitle), null, filePath);
		else
			Toast.makeText(getActivity().getBaseContext(), getActivity().getString(R.string.operationFailed),
					   Toast.LENGTH_LONG).show();
	}
	
	private void shareCsv() {
		// Same flow as shareFsl, with the CSV written by pidsModel.
		String dir = getActivity().getCacheDir() + "/temp/";
		String filePath = dir + timestampName(".csv");
		if (pidsModel.saveCsv(filePath) == 1)
			AppUtils.shareFiles(getActivity(), null, getResources().getString(R.string.shareTitle), null, filePath);
		else
			Toast.makeText(getActivity().getBaseContext(), getActivity().getString(R.string.operationFailed),
					   Toast.LENGTH_LONG).show();
	}
	
	void showToast(String s) {
		// The previous toast is cancelled first, so rapid messages replace one another instead of
		// queueing; each is shown at the top.
		if (toast != null)
			toast.cancel();
		toast = Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP, 0, 0);
		toast.show();
	}
	
	void showUpdateProfileFragment(PidModel.PidItem pid) {
		// Opens PidEditFragment for this pid with update_profile set, replacing the container and
		// adding to the back stack so Back returns here.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		Fragment f = new PidEditFragment();
		Bundle args = new Bundle();
		args.putString("fragment_name", getResources().getString(R.string.pidEditTitle));
		args.putString("parent_fragment_name", fragmentName);
		pid.saveToBundle(args);
		args.putString("update_profile", "1");
		f.setArguments(args);
		ft.replace(R.id.fragment_container, f);
		ft.addToBackStack(null);
		ft.commit();
	}

	private void showPidProfileFragment() {
		// The buffer is reloaded before the profile editor opens.
		pidsModel.reloadBuffer();
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		Fragment f = new PidProfileFragment();
		Bundle args = new Bundle();
		args.putString("fragment_name", getResources().getString(R.string.pidProfileTitle));
		args.putString("parent_fragment_name", fragmentName);
		f.setArguments(args);
		ft.replace(R.id.fragment_container, f);
		ft.addToBackStack(null);
		ft.commit();
	}
	
	/**
	 * Checks run in order: connection (with a dialog), busy or measuring, the subclass check, then
	 * a non-empty profile. A loaded file's buffer is reloaded and the view refreshed first. An
	 * empty profile shows a yes/no warning whose yes opens the profile editor. Returns true only
	 * when measurement starts, after the pane and bar are hidden.
	 */
	boolean startPm() {
		DialogFragment f;

		if (model.mbConnected == false) {
			FSGUIEvent ge = new FSGUIEvent();
			ge.mLabel = getResources().getString(R.string.notConnected);
			ge.mType = FSGUIEvent.F_TYPE_LABEL;
			ge.mButtons = FSGUIEvent.F_BUTTON_OK;
			f = GuiEventDialogFragment .create(ge, null, null);
			f.show(getFragmentManager(), "action");
			return false;
		}
		if (model.mbBusy || model.mbPM)
			return false;
		if (isStartAllowed() == false)
			return false;
		
		if (pidsModel.isLoaded()) {
			pidsModel.reloadBuffer();
			onAction();
		}
	
		if (pidsModel.profilePids.isEmpty()) {
			FSGUIEvent ge = new FSGUIEvent();
			ge.mLabel = getResources().getString(R.string.emptyProfileWarning);
			ge.mType = FSGUIEvent.F_TYPE_FB_REQUIRED | FSGUIEvent.F_TYPE_LABEL;
			ge.mButtons = FSGUIEvent.F_BUTTON_YES | FSGUIEvent.F_BUTTON_NO;
			f = GuiEventDialogFragment.create(ge, "START_PM_WARNING_CALLBACK", new GuiEventDialogFragment.ResultCallback() {
				@Override
				public void onResult(int aButton, int aItem, int aPositive, String aText) {
					if (aButton == 1)
						showPidProfileFragment();
				}
			});
			f.show(getFragmentManager(), "action");
			return false;
		}

		setPlayPaneVisible(false);
		setActionBarVisible(false);
		pidsModel.startPm();
		return true;
	}

	private String timestampName(String ext) {
        DateFormat dtf = new DateFormat();
        // Names are LiveData_ followed by the date, an underscore and the time with dots between
        // hour, minute and second, then ext; saveFile passes an empty ext because its callback
        // appends one.
        CharSequence timestamp = dtf.format("yyyy-MM-dd_kk.mm.ss", new Date());
		return "LiveData_" + timestamp + ext;
	}
	
	private void updateSeekBar(long progress) {
		// The maximum is the last line index, so a buffer of 100 lines gives a range of 0..99;
		// values are cached for views created later.
		maxProgress = (int) pidsModel.buffer.getBufferSize() - 1;
		this.progress = (int) progress;
		if (progressBar!=null) {
			progressBar.setMax(maxProgress);
			progressBar.setProgress(this.progress);
		}
	}
}
