/*
 * Shows and edits the settings of one PID item: its type, its minimum and maximum limits, its
 * display precision and its display mode. onCreate rebuilds the item from the fragment arguments
 * and loads its candidate types from the shared PID model. onCreateView wires the limit fields
 * first, then builds one checkbox row per type and the two spinners, because the row builder
 * refreshes the limit fields. Every edit is written straight to the model. On back, the model's
 * profile is updated only when the arguments carried "update_profile".
 */
package com.norledor.forscancore;

import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.norledor.forscancore.model.FSGUIEvent;
import com.norledor.forscancore.model.OBDPidType;
import com.norledor.forscancore.model.PidModel;

import java.util.ArrayList;
import java.util.List;

public class PidEditFragment extends NavigableFragment {
	/**
	 * Item being edited; it is filled from the arguments bundle in onCreate and passed to every
	 * model call.
	 */
	PidModel.PidItem pidParams=null;
	PidModel pidsModel;
	/**
	 * Candidate types for pidParams; this list is replaced by a fresh copy from the model each
	 * time the user picks another type.
	 */
	ArrayList<OBDPidType> pidList=null;

	TableLayout pidTable;
	EditText minEdit;
	EditText maxEdit;
	/**
	 * Index of the checked type in both pidList and rowViews; it stays 0 when no type is flagged
	 * selected.
	 */
	int selectedIndex;
	ArrayList<View> rowViews = null;
	
	

	/**
	 * Inserts one row and one separator per type into the existing table, with each row's checkbox
	 * acting as one option of a single choice. minEdit, maxEdit and unitLabel must already be
	 * assigned, since refreshSelectedPid runs on every pass.
	 */
	private void buildPidRows(LayoutInflater inflater, ViewGroup container, View v) {
		if (pidTable==null)
			pidTable=(TableLayout)v.findViewById(R.id.pid_table);
	    rowViews = new ArrayList<View> ();
		for (int c=0;c<pidList.size();c++) {
			final OBDPidType pid=pidList.get(c);
			final int position=c;
			View row = inflater.inflate(R.layout.pid_type_row, container, false);
			TextView textLabel=(TextView)row.findViewById(R.id.pid_type_name);
			textLabel.setText(pid.mName);
			// Label ids use 100+c so they stay distinct from the checkbox ids at 200+c.
			textLabel.setId(100+c);
			final CheckBox cb=(CheckBox)row.findViewById(R.id.pid_type_check);
			// checkbox ids are offset by 200 so the selected row's checkbox can be found again
			cb.setId(200+c);
    		cb.setChecked(pid.mSelected);
    		if (pid.mSelected) {
    			selectedIndex=c;
    			// The preselected type's converter is applied before the limit fields are filled,
    			// so stored raw limits are shown in that type's units.
    			pidsModel.setConverterChain(pidParams, pid.mType);
    		}
			cb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					OBDPidType clickedPid = pidList.get(position);
					// Picking a new type unchecks the old row, stores the new type and converter,
					// and reloads the type list so the selection flags match the model.
					if (clickedPid.mSelected==false) {
						InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(minEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						imm.hideSoftInputFromWindow(maxEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						View rv = rowViews.get(selectedIndex);
		    			// The previous checkbox is found inside its own row by the id it got
		    			// earlier, selectedIndex+200.
		    			CheckBox prevCb = (CheckBox)rv.findViewById(selectedIndex+200);
		    			prevCb.setChecked(false);
		    			selectedIndex=position;
		    			cb.setChecked(true);
		    			pidsModel.setPidType(pidParams, clickedPid.mType);
		    			pidsModel.setConverterChain(pidParams, clickedPid.mType);
		    			pidList=pidsModel.getPidTypes(pidParams);
		    			refreshSelectedPid();
					} else {
						// Tapping the already checked box would toggle it off, so it is re-checked
						// to keep exactly one type selected.
						cb.setChecked(true);
					}
					
				}
				
			});
			// Rows and separators alternate after the first 10 table children: for c=0 the row
			// goes to 10 and its separator to 11, and for c=1 to 12 and 13.
			pidTable.addView(row, 10 + c * 2 );
			rowViews.add(row);

			View v2 = inflater.inflate(R.layout.table_separator,container, false);
			pidTable.addView(v2,11+c*2);
		    refreshSelectedPid();
		}
	}
	
	/**
	 * Set only by the presence of the "update_profile" argument key; its value is not read.
	 */
	boolean updateProfile=false;
	@Override
	public void handleBack() {
		if (updateProfile)
			pidsModel.updatePidProfile(pidsModel.currentModule);
		super.handleBack();
	}
	/**
	 * Offers the default item, plus three display modes only for numeric PIDs, so the stored
	 * display type is used directly as the list position.
	 */
	void setupModeSpinner(View v) {
		final Spinner s=(Spinner)v.findViewById(R.id.display_mode_spinner);
		List<String> list = new ArrayList<String>();
		list.add(getResources().getString(R.string.default_item));
		if (pidsModel.isNumericPid(pidParams)) {
			list.add(getResources().getString(R.string.display_mode_1));
			list.add(getResources().getString(R.string.display_mode_2));
			list.add(getResources().getString(R.string.display_mode_3));
		}
		   ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, list);
		   s.setAdapter(dataAdapter);
		   s.setSelection(pidsModel.getDisplayType(pidParams));
		   s.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					pidsModel.setPidDisplayType(pidParams, s.getSelectedItemPosition());
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					
				}
		    	
		    });	
	}
	/**
	 * Position 0 means default and positions 1 to 5 show precisions 0 to 4, so positions are the
	 * stored precision plus one. For example, a stored precision of -1 selects default, and 2
	 * selects the item "2".
	 */
	void setupPrecisionSpinner(View v) {
		final Spinner s=(Spinner)v.findViewById(R.id.precision_spinner);
		List<String> list = new ArrayList<String>();
		list.add(getResources().getString(R.string.default_item));
		for	(int c=0;c<5;c++) {
			list.add(""+c);
		}
		   ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, list);
		   s.setAdapter(dataAdapter);
				  	s.setSelection(pidsModel.getPrecision(pidParams)+1);
				  	s.setOnItemSelectedListener(new OnItemSelectedListener() {

							@Override
							public void onItemSelected(AdapterView<?> arg0, View arg1,
									int arg2, long arg3) {
								pidsModel.setPidPrecision(pidParams, s.getSelectedItemPosition() - 1);
							}

							@Override
							public void onNothingSelected(AdapterView<?> arg0) {
								
							}
					    	
					    });	
	}
	/**
	 * Returns the display text for a new raw minimum, or "" to clear it, when it is null or not
	 * below the current maximum.
	 */
	String formatMinValue(Integer minRaw) {
		if (minRaw==null)
			return "";
		Integer maxRaw=pidsModel.getUserMax(pidParams);
		// The bounds are compared after conversion with calcPidFloat. For example, if the maximum
		// shows 100 and the entered minimum is 120, the error dialog appears and "" is returned.
		if (maxRaw!=null && pidsModel.calcPidFloat(pidParams, maxRaw) <= pidsModel.calcPidFloat(pidParams, minRaw)) {
			showLimitError();
			return "";
		}
		return pidsModel.calcPidString(pidParams, minRaw);
	}
	String formatMaxValue(Integer maxRaw) {
		if (maxRaw==null)
			return "";
		Integer minRaw=pidsModel.getUserMin(pidParams);
		if (minRaw!=null && pidsModel.calcPidFloat(pidParams, maxRaw) <= pidsModel.calcPidFloat(pidParams, minRaw)) {
			showLimitError();
			return "";
		}
		return pidsModel.calcPidString(pidParams, maxRaw);
	}
	void showLimitError() {
		GuiEventDialogFragment dlgFragment;
		FSGUIEvent guiEvent = new FSGUIEvent();
		guiEvent.mLabel=getResources().getString(R.string.limit_error);
		guiEvent.mType=FSGUIEvent.F_TYPE_LABEL;
		guiEvent.mButtons=FSGUIEvent.F_BUTTON_OK;
		dlgFragment = GuiEventDialogFragment.create(guiEvent, null , null);
		dlgFragment.show(getFragmentManager(), "action");
	}
	/**
	 * Parses the field as a float, converts it back to a raw value, then validates it against the
	 * other limit. An empty result from the formatter clears the limit in the model and also
	 * replaces the field's text.
	 */
	void applyLimit(boolean isMinEdit) {
		EditText et=minEdit;
		if (!isMinEdit)
				et=maxEdit;
		String valueString = et.getText().toString();
		Integer rawValue = null;
		// Text that is no number, such as a lone "-" or ".", is rejected like an invalid limit.
		if (valueString!=null && valueString.length()>0) {
			try {
				float fValue = Float.parseFloat(valueString);
				rawValue = pidsModel.reversePidValue(pidParams, fValue);
			} catch (NumberFormatException e) {
			}
		}
		if (isMinEdit) {
			String min = formatMinValue(rawValue);
			minEdit.setText(min);
			// Empty text, unparsable text and a rejected limit all end here as a null limit.
			if (min==null || min.length()<1)
				rawValue=null;
			pidsModel.setPidMin(pidParams, rawValue);
			// Each change of a limit resets the recorded seen value for that bound to the opposite
			// extreme of int.
			pidParams.minSeen=Integer.MAX_VALUE;
		} else {
			String max = formatMaxValue(rawValue);
			maxEdit.setText(max);
			if (max==null || max.length()<1)
				rawValue=null;
			pidsModel.setPidMax(pidParams, rawValue);
			pidParams.maxSeen=Integer.MIN_VALUE;
		}
	}
	void setLimitsVisible(boolean visible) {
		int mode=View.GONE;
		if (visible==true)
			mode=View.VISIBLE;
		pidTable.findViewById(R.id.limits_header).setVisibility(mode);
		pidTable.findViewById(R.id.min_limit_row).setVisibility(mode);
		pidTable.findViewById(R.id.max_limit_row).setVisibility(mode);
		pidTable.findViewById(R.id.limits_footer).setVisibility(mode);
	}

	TextView unitLabel;
	/**
	 * Limits are offered only when the selected type has a unit, shown as the limit label followed
	 * by the unit. Stored limits overwrite the fields, while absent ones leave the field text
	 * unchanged.
	 */
	void refreshSelectedPid() {
		OBDPidType pid = pidList.get(selectedIndex);
		if (pid!=null && pid.mUnit!=null) {
			String unitText = getResources().getString(R.string.limits_unit_label);
			if (pid.mUnit!=null)
				unitText += ", " + pid.mUnit;
			unitLabel.setText(unitText);
			setLimitsVisible(true);
		
			Integer theRawMax = pidsModel.getUserMax(pidParams);
			if (theRawMax!=null) {
				String theMax = pidsModel.calcPidString(pidParams, theRawMax);
				maxEdit.setText(theMax);
			}
			Integer theRawMin = pidsModel.getUserMin(pidParams);
			if (theRawMin!=null) {
				String theMin = pidsModel.calcPidString(pidParams, theRawMin);
				minEdit.setText(theMin);
			}
		} else {
			setLimitsVisible(false);			
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no global model the fragment keeps pidsModel null, and onCreateView then shows an
		// empty layout.
		if (CoreActivity.model==null)
			return;
		pidsModel = CoreActivity.model.getPIDSModel();
		pidParams=pidsModel.new PidItem();
		Bundle args=this.getArguments();
		pidParams.loadFromBundle(args);
		updateProfile=false;
		if (args.containsKey("update_profile"))
			updateProfile=true;
		pidList=pidsModel.getPidTypes(pidParams);
		setHasOptionsMenu(true);	  
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.pid_edit, container, false);
		// Without a model, onCreate set nothing up, so the editor stays empty.
		if (pidsModel == null)
			return v;
		final TextView overview=(TextView)v.findViewById(R.id.overview_text);
		final View overviewButton=v.findViewById(R.id.overview_button);
		setupLinkText(overview, overviewButton);
		TextView pidName = (TextView)v.findViewById(R.id.pid_name);
		pidName.setText(pidParams.getDisplayName(pidsModel.isAllModule())+" - "+pidParams.description);
		unitLabel = (TextView)v.findViewById(R.id.unit_label);;
		minEdit = (EditText)v.findViewById(R.id.min_edit);
		minEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Leaving a limit field commits it, so a value typed and then abandoned by tapping
				// elsewhere is still applied.
				if (hasFocus==false) {
					applyLimit(true);
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(minEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}					
			}
		});
		minEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId==EditorInfo.IME_ACTION_DONE)
					applyLimit(true);
				// Returning false leaves the Done action to the default handling after the limit
				// has been applied.
				return false;
			}
		});
		
		maxEdit = (EditText)v.findViewById(R.id.max_edit);
		maxEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus==false) {
					applyLimit(false);
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(maxEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}					
			}
		});
		maxEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId==EditorInfo.IME_ACTION_DONE)
					applyLimit(false);
				return false;
			}
		});
		
		TextView help = (TextView)v.findViewById(R.id.pid_help);
		help.setText(AppUtils.formatText(pidsModel.getPidHelp(pidParams),0));
		help.setMovementMethod(LinkMovementMethod.getInstance());
		// Must run after the edits and unit label above are assigned, since it calls
		// refreshSelectedPid.
		buildPidRows(inflater, container, v);
    	setupPrecisionSpinner(v);
		setupModeSpinner(v);
		return v;
	}    
	
	
}
