/*
 * Lists the PIDs of the shared PID model with checkboxes, and a text field that filters the list
 * as the user types. Tapping an item saves that PID into an arguments bundle and swaps in a
 * PidEditFragment, which rebuilds the item from the same bundle. No "update_profile" key is added,
 * so that editor does not update the profile on back. On back, the model's filterChecked runs
 * before normal navigation.
 */
package com.norledor.forscancore;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norledor.forscancore.model.PidCheckAdapter;
import com.norledor.forscancore.model.PidModel;

public class PidListFragment extends NavigableFragment {
	PidModel pidsModel;
	PidCheckAdapter pidAdapter;
	ListView listView=null;

	@Override
	public void handleBack() {
		// The model is asked to act on the checked items before leaving this screen.
		pidsModel.filterChecked();
		super.handleBack();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pidsModel = CoreActivity.model.getPIDSModel();
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.pid_list, container, false);
		final TextView overview=(TextView)v.findViewById(R.id.overview_text);
		final View overviewButton=v.findViewById(R.id.overview_button);
		setupLinkText(overview, overviewButton);
		return v;
	}    
	@Override
	public void onViewCreated(View view, Bundle b){
		listView=(ListView)view.findViewById(R.id.pid_list);
		// The adapter is built by the shared fragment factory from the same model this fragment
		// holds.
		pidAdapter = CoreActivity.fragmentFactory.createPidCheckAdapter(pidsModel,getActivity());
		listView.setAdapter(pidAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				PidModel.PidItem pid=pidAdapter.getItem(position);
				// Taps whose position has no PID item are ignored.
				if (pid==null)
				    	return;
				FragmentManager fm = getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				Fragment fragment = new PidEditFragment();
				Bundle args = new Bundle();
				args.putString("fragment_name", getResources().getString(R.string.pid_edit_title));
				args.putString("parent_fragment_name", parentFragmentName);
				// The PID writes its own fields into args, and PidEditFragment.onCreate reads them
				// back with loadFromBundle.
				pid.saveToBundle(args);
				fragment.setArguments(args);
				ft.replace(R.id.fragment_container, fragment);
				// The edit screen goes on the back stack, so back returns to this list.
				ft.addToBackStack(null);
				ft.commit();
			}
		});
		final EditText filterEdit = (EditText)view.findViewById(R.id.filter_edit);
		filterEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus==false) {
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(filterEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}					
			}
		});
		filterEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Filtering runs on every keystroke, with the adapter's filter matching the
				// current text.
				pidAdapter.getFilter().filter(s);
			}
			
		});
	}
}
