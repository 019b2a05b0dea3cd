/*
 * Shows a progress bar and a TabHost whose tabs are a tests tab, a log tab and one tab per model
 * entry from index 2 on in atController.mACModelsList. Each tab's content fragment is created on
 * first selection by its tag and later swapped in by detach and attach, with the selected tab
 * recorded in atController.mCurrentTab so it is restored when the view is built again. Model index
 * 0 stands for the log and index 1 for the progress model, which drives the bar. The options menu
 * offers start, stop, save-log and clear actions depending on controller state, and save and clear
 * go through a confirmation dialog.
 */
package com.norledor.forscancore;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.norledor.forscancore.model.ATModelController;
import com.norledor.forscancore.model.FSGUIEvent;
import com.norledor.forscancore.model.FSModelController;
import com.norledor.forscancore.model.ac.ACBaseModelController;
import com.norledor.forscancore.model.ac.ACProgressModelController;
import com.norledor.forscancore.fragments.DtcFragment;
import com.norledor.forscancore.fragments.EmptyTabContentFactory;
import com.norledor.forscancore.fragments.LogFragment;
import com.norledor.forscancore.fragments.Refreshable;
import com.norledor.forscancore.fragments.TableFragment;
import com.norledor.forscancore.fragments.TestsFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class TabbedFragment extends Fragment implements FSModelController.ActionCallback {

	/**
	 * String resource set as the activity title in onResume.
	 */
	protected int titleRes;
	protected int testsTabLabel;
	/**
	 * Appended by tagFor to a tab tag to form the fragment tag.
	 */
	protected String tabSuffix;
	/**
	 * Last Refreshable content fragment shown, refreshed by onAction and onModelChanged.
	 */
	protected Refreshable refreshableTab = null;
	protected FSModelController modelController = null;
	protected ATModelController atController = null;
	protected TabHost tabHost;
	protected ProgressBar progressBar;
	protected TextView progressText;

	/**
	 * saveFileName is built from this prefix when saving starts, and is read again by
	 * saveLogToFile after a permission request.
	 */
	String saveFilePrefix;
	String saveFileName;

	/**
	 * Removed during rebuildTabs so that rebuilding the tabs does not trigger switchTab on its
	 * own.
	 */
	TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener() {
		@Override
		public void onTabChanged(String tabId) {
			switchTab(tabId);
		}
	};

	protected boolean canStartTest() {
		throw new NullPointerException();
	}

	/**
	 * Example: tab tag "tabLog" with suffix "X" gives fragment tag "tabLogX".
	 */
	protected String tagFor(String tabTag) {
		return tabTag + tabSuffix;
	}

	/**
	 * Tags are matched ignoring case; any other tag, including a model tab name, yields null, and
	 * switchTab then adds no content.
	 */
	protected Fragment createTabFragment(String tabTag) {
		if (tabTag.equalsIgnoreCase("tabTests"))
			return new TestsFragment();
		if (tabTag.equalsIgnoreCase("tabLog"))
			return new LogFragment();
		if (tabTag.equalsIgnoreCase("tabDTC"))
			return new DtcFragment();
		if (tabTag.equalsIgnoreCase("tabTable"))
			return new TableFragment();
		return null;
	}

	private void switchTab(String tabId) {
		FragmentManager fm = getFragmentManager();
		// Looked up by the previously recorded tab, before mCurrentTab is updated below.
		Fragment currentFragment = fm.findFragmentByTag(tagFor(atController.mCurrentTab));
		Fragment selFragment = fm.findFragmentByTag(tagFor(tabId));

		FragmentTransaction ft = fm.beginTransaction();
		// in order, so that detaching and attaching a fragment still shown in an older screen's
		// tab content makes its view again here
		ft.setReorderingAllowed(false);
		if (null != currentFragment) {
			ft.detach(currentFragment);
		}
		if (null != selFragment) {
			ft.detach(selFragment);
			ft.attach(selFragment);
		} else {
			// First visit to this tab: the fragment is created and added into the tab content area
			// under its suffixed tag.
			selFragment = createTabFragment(tabId);
			if (null != selFragment)
				ft.add(R.id.tabContent, selFragment, tagFor(tabId));
		}
		ft.commit();
		// Recorded after the commit so the next switch detaches this fragment. refreshableTab keeps
		// the last Refreshable tab shown.
		atController.mCurrentTab = tabId;
		if (selFragment instanceof Refreshable)
			refreshableTab = (Refreshable) selFragment;
	}
	
	private void saveLogToFile() {
		try {
			// An unmounted storage throws into the same catch, so every failure, including one
			// from doSave, ends in the error toast.
			String state = Environment.getExternalStorageState();
			if (!Environment.MEDIA_MOUNTED.equals(state))
				throw new IOException();
			String path = AppUtils.getAppDirectory();
			AppUtils.ensureDirectory(path);
			path = path + "/" + saveFileName;
			atController.doSave(path);
			Toast.makeText(
					getActivity().getBaseContext(),
					saveFileName + " " + getActivity().getString(R.string.logSaved),
					Toast.LENGTH_LONG).show();

		} catch (Exception e) {
			Toast.makeText(getActivity().getBaseContext(),
					getActivity().getString(R.string.logSaveError), Toast.LENGTH_LONG)
					.show();
		}
	}

	private void addTab(LayoutInflater inflater, TabHost tabHost, String tag,
			int titleId, String title) {
		// The tab content is an empty factory view; the real content is placed in R.id.tabContent
		// by switchTab.
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);
		// A resource title is used only when no title text is given and titleId is positive; model
		// tabs pass 0 and use the model's name.
		if ((null == title || title.isEmpty()) && titleId > 0)
			title = getResources().getString(titleId);
		tabSpec.setIndicator(title);
		tabSpec.setContent(new EmptyTabContentFactory(getActivity().getBaseContext()));
		tabHost.addTab(tabSpec);
	}

	public void addModelTab(int iTab) {
		// Indexes 0 and 1 are the log and progress models, which get no model tab; the tests and
		// log tabs are added separately.
		if (iTab < 2 || atController == null)
			return;
		ACBaseModelController acModel = atController.mACModelsList.get(iTab);
		// Entries that are null or have an empty tab name get no tab.
		if (acModel == null || acModel.mTabName.isEmpty())
			return;
		addTab(getActivity().getLayoutInflater(), tabHost, acModel.mTabName, 0, acModel.mName);
	}

	public void rebuildTabs(int iTab, String tabTag) {
		if (iTab < 2)
			return;
		// With the listener removed, clearing, re-adding and selecting tabs does not run
		// switchTab; it is called explicitly below when needed.
		tabHost.setOnTabChangedListener(null);
		// remove current tab manually
		FragmentManager fm = getFragmentManager();
		// The fragment under tabTag is removed outright, so a later visit to that tag creates a
		// new one.
		Fragment selFragment = fm.findFragmentByTag(tagFor(tabTag));
		if (selFragment != null) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(selFragment);
			ft.commit();
		}
		tabHost.clearAllTabs();
		addTab(getActivity().getLayoutInflater(), tabHost, "tabTests", testsTabLabel, null);
		addTab(getActivity().getLayoutInflater(), tabHost, "tabLog", R.string.logTabTitle, null);
		for (int i = 0; i < atController.mACModelsList.size(); i++)
			addModelTab(i);
		Log.d("FSLITE_LOG_TAG", "sel tab " + atController.mCurrentTab);
		tabHost.setCurrentTabByTag(atController.mCurrentTab);
		// the removed tab was on screen: show the tab the TabHost fell back to
		if (!tabHost.getCurrentTabTag().equals(atController.mCurrentTab))
			switchTab(tabHost.getCurrentTabTag());
		tabHost.setOnTabChangedListener(tabChangeListener);
	}

	public void selectTab(int iTab, boolean bUpdate) {
		// Index 1 is the progress model and has no tab; index 0 maps to the log tab.
		if (iTab == 1)
			return;
		String tabTag = "tabLog";
		if (iTab != 0) {
			ACBaseModelController acModel = atController.mACModelsList.get(iTab);
			if (acModel == null || acModel.mTabName.isEmpty())
				return;
			tabTag = acModel.mTabName;
		}
		// With bUpdate the TabHost selection moves and its listener runs switchTab; without it
		// only the content is swapped and the tab indicator stays.
		if (bUpdate) {
			tabHost.setCurrentTabByTag(tabTag);
		} else {
			switchTab(tabTag);
		}
	}

	public void updateProgress(int curr, int total) {
		if (curr > total)
			curr = total;
		progressBar.setProgress(curr);
		progressBar.invalidate();
		// The bar's maximum is 1000, so dividing by ten gives a percentage: curr 457 shows "45%".
		// A curr of 1200 with total 1000 is clamped to 1000 and shows "100%".
		int percent = curr / 10;
		progressText.setText(String.valueOf(percent) + "%");
	}

	@Override
	public void onAction() {
		if (refreshableTab != null)
			refreshableTab.refresh();
	}

	/**
	 * Model 0 refreshes only while the log tab is current; model 1 updates the bar only when its
	 * value differs and never refreshes; other models refresh only while their own tab is current.
	 */
	public void onModelChanged(int iModel) {
		if (iModel == 0) {
			if (refreshableTab == null)
				return;
			if (atController == null)
				return;
			if (atController.mCurrentTab == null)
				return;
			if (!atController.mCurrentTab.equals("tabLog"))
				return;
		} else {
			if (iModel == 1) {
				// Index 1 must hold an ACProgressModelController for this cast.
				ACProgressModelController acModel = (ACProgressModelController) atController.mACModelsList.get(iModel);
				int currProgress = progressBar.getProgress();
				int newProgress = acModel.iCurrent;
				if (currProgress != newProgress)
					updateProgress(newProgress, acModel.iTotal);
				return;
			} else {
				ACBaseModelController acModel = atController.mACModelsList.get(iModel);
				if (acModel == null || acModel.mTabName.isEmpty())
					return;
				if (refreshableTab == null)
					return;
				if (atController == null)
					return;
				if (atController.mCurrentTab == null)
					return;
				if (!atController.mCurrentTab.equals(acModel.mTabName))
					return;
			}
		}
		refreshableTab.refresh();
	}

	public void invalidateMenu() {
		// Nothing happens when the model reports no current activity.
		Activity act = CoreActivity.model.getCurrentActivity();
		if (null != act)
			act.invalidateOptionsMenu();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed for onCreateOptionsMenu to be called for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.tabbed_fragment_menu, menu);
		// Menu actions other than stop are offered only when the controller is neither busy nor in
		// the mbPM state.
		boolean itemsVisible = !modelController.mbBusy && !modelController.mbPM;
		if (itemsVisible) {
			// Start is hidden until a group and child are selected (both indexes at least 0).
			if (atController == null || atController.m_iGroupCurrent < 0
					|| atController.m_iChildCurrent < 0)
				menu.findItem(R.id.actionStart).setVisible(false);
			menu.findItem(R.id.actionStop).setVisible(false);

			if (atController != null && atController.isSaveAvailable())
				menu.findItem(R.id.actionSaveLog).setVisible(true);
			else
				menu.findItem(R.id.actionSaveLog).setVisible(false);
			if (atController != null && atController.isClearAvailable())
				menu.findItem(R.id.actionClear).setVisible(true);
			else
				menu.findItem(R.id.actionClear).setVisible(false);
		} else { // operation in progress
			menu.findItem(R.id.actionStart).setVisible(false);
			// While busy, stop stays visible only for a running AT operation that can be stopped.
			if (atController == null || !atController.mbAT || !atController.mbATCanBeStopped)
				menu.findItem(R.id.actionStop).setVisible(false);
			menu.findItem(R.id.actionSaveLog).setVisible(false);
			menu.findItem(R.id.actionClear).setVisible(false);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.tabbed_fragment, container, false);

		progressBar = (ProgressBar) rootView
				.findViewById(R.id.progressBar);
		// The maximum of 1000 is what updateProgress relies on for its percentage.
		progressBar.setMax(1000);
		progressText = (TextView) rootView.findViewById(R.id.progressText);
		if (atController == null)
			return rootView;
		// The bar starts at the progress model's current values.
		ACProgressModelController acModel = (ACProgressModelController) atController.mACModelsList
				.get(1);
		updateProgress(acModel.iCurrent, acModel.iTotal);

		tabHost = (TabHost) rootView.findViewById(android.R.id.tabhost);
		tabHost.setup();
		tabHost.getTabWidget().setStripEnabled(false);
		addTab(inflater, tabHost, "tabTests", testsTabLabel, null);
		addTab(inflater, tabHost, "tabLog", R.string.logTabTitle, null);
		// Model 0 is named with the log tab title.
		atController.mACModelsList.get(0).mName = getResources().getString(R.string.logTabTitle);
		for (int i = 0; i < atController.mACModelsList.size(); i++) {
			addModelTab(i);
		}
		String currTab = "tabTests";
		if (atController != null && atController.mCurrentTab != null)
			currTab = atController.mCurrentTab;
		// The listener is not yet installed, so switchTab is called directly to place the content;
		// the listener is set last.
		tabHost.setCurrentTabByTag(currTab);
		switchTab(currTab);
		tabHost.setOnTabChangedListener(tabChangeListener);
		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.actionStart) {
			// A false result passes the item to the superclass; true consumes it.
			if (!canStartTest())
				return super.onOptionsItemSelected(item);
			return true;
		} else if (id == R.id.actionStop) {
			// Stop acts only while an AT operation runs; the item is consumed either way.
			if (atController.mbAT) {
				atController.doStopComponent();
			}
			return true;
		} else if (id == R.id.actionSaveLog) {
			if (!atController.isSaveAvailable())
				return super.onOptionsItemSelected(item);
			DateFormat df = new DateFormat();
			CharSequence now = df.format("yyyy-MM-dd_kk.mm.ss",
					new Date());
			// Name is the prefix plus a local timestamp in the pattern
			// year-month-day_hour.minute.second, plus ".txt".
			saveFileName = saveFilePrefix + now + ".txt";
			// Show dialog for "Save Log" button
			{
				FSGUIEvent evnt = new FSGUIEvent();
				evnt.mLabel = getResources().getString(
						R.string.saveLogPrompt);
				evnt.mType = FSGUIEvent.F_TYPE_FB_REQUIRED | FSGUIEvent.F_TYPE_LIST;
				evnt.mButtons = FSGUIEvent.F_BUTTON_CANCEL;

				ArrayList<String> items = new ArrayList<String>();
				items.add(getResources().getString(R.string.saveToFile));
				items.add(getResources().getString(R.string.shareLog));
				// List order fixes the button index: 0 is save to file and 1 is share.
				evnt.mnItems = items.toArray(new String[items.size()]);

				Fragment fragment = this;
				GuiEventDialogFragment.ResultCallback inputCallback = new GuiEventDialogFragment.ResultCallback() {
					@Override
					public void onResult(int code, int userButton, int userData, String userText) {
						// Any result code other than 1 ends with no action.
						if (code != 1)
							return;
						if (userButton == 0) {
							// Save button
							if (!AppUtils
									.ensurePermission(
											getActivity(),
											fragment,
											"android.permission.WRITE_EXTERNAL_STORAGE",
											1))
								return;
							saveLogToFile();
						} else if (userButton == 1) {
							// Share button
							try {
								// Sharing saves a copy under the app cache's temp folder and
								// shares that path; any failure shows the share error toast.
								String savePath = getActivity().getCacheDir() + "/temp/"
										+ saveFileName;
								atController.doSave(savePath);
								AppUtils.shareFiles(getActivity(), null, getResources()
										.getString(R.string.shareLogSubject), null, savePath);
							} catch (Exception e) {
								Toast.makeText(getActivity().getBaseContext(),
										getActivity().getString(R.string.shareError), Toast.LENGTH_LONG)
										.show();
							}
						}
					}
				};
				GuiEventDialogFragment.create(evnt,
						"LOG_SAVE_MENU_CALLBACK", inputCallback).show(
						getFragmentManager(), "action");
			}
			return true;
		} else if (id == R.id.actionClear) {
			if (!atController.isClearAvailable())
				return super.onOptionsItemSelected(item);
			// Show dialog for "Clear" button
			{
				FSGUIEvent evnt = new FSGUIEvent();
				evnt.mLabel = getResources().getString(
						R.string.clearWarning);
				evnt.mType = FSGUIEvent.F_TYPE_FB_REQUIRED | FSGUIEvent.F_TYPE_LABEL;
				evnt.mButtons = FSGUIEvent.F_BUTTON_YES | FSGUIEvent.F_BUTTON_NO;

				GuiEventDialogFragment.ResultCallback inputCallback = new GuiEventDialogFragment.ResultCallback() {
					@Override
					public void onResult(int code, int userButton, int userData, String userText) {
						if (code != 1)
							return;
						// After clearing, the menu is rebuilt and the current tab refreshed so
						// both reflect the cleared state.
						atController.doClear();
						invalidateMenu();
						onAction();
					}
				};
				GuiEventDialogFragment.create(evnt, "AC_CLEAR_WARNING_CALLBACK",
						inputCallback).show(getFragmentManager(), "action");
			}
			return true;
		} 
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// Pairs with attachFragment in onResume, so this fragment is registered with the
		// controller only while resumed.
		if (atController != null)
			atController.detachFragment(this);
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Runs saveLogToFile for request code 1 regardless of the grant results.
		if (requestCode == 1)
			saveLogToFile();
	}

	@Override
	public void onResume() {
		getActivity().setTitle(titleRes);
		if (atController != null)
			atController.attachFragment(this);
		super.onResume();
	}

}
