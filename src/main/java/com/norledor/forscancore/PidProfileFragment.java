/*
 * Lets the user arrange the PID profile of a selected module in a list. Rows come from the shared
 * PidModel's profilePids through a PidOrderAdapter: row 0 picks the module, the other rows open an
 * editor, and a long-press drag reorders rows through movePid. Menu items open the PID list, clear
 * the profile after a confirmation, and save or load profile files in the app directory once a
 * storage permission check passes. The model is fetched in onCreate, but the list, adapter and
 * listeners exist only after onViewCreated has run.
 */
package com.norledor.forscancore;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norledor.forscancore.model.FSGUIEvent;
import com.norledor.forscancore.model.FSModelController;
import com.norledor.forscancore.model.PidModel;
import com.norledor.forscancore.model.PidOrderAdapter;

import java.util.ArrayList;
import java.util.Set;

public class PidProfileFragment extends NavigableFragment {

	ListView listView = null;
	PidOrderAdapter adapter;
	PidModel pidsModel; 
	
	/**
	 * Set on long-press and made visible again and cleared when the drop is handled.
	 */
	View draggedView = null;
	/**
	 * The row currently painted as the drop target; highlightedPosition keeps its list position
	 * even after clearHighlight, so drag-exit scrolling uses the last one highlighted.
	 */
	RelativeLayout highlightedRow = null;
	Integer highlightedPosition = null;
	
	/**
	 * Requires pidsModel.currentModule to be set, because the file filter comes from the module
	 * name with '/' replaced by '_' (module "A/B" gives "A_B"). An empty match list gets a
	 * Cancel-only message; otherwise a list dialog loads the chosen file.
	 */
	private void showLoadProfileDialog()
	{
		final ArrayList<String> profileNames = AppUtils.listFilesByExtension(AppUtils.getAppDirectory(), 
				pidsModel.currentModule.name.replace('/', '_'));
		
		DialogFragment fragment = null;
		
		if(profileNames.isEmpty())
		{
			FSGUIEvent event = new FSGUIEvent();
			event.mLabel = getResources().getString(R.string.Y);
			event.mType = FSGUIEvent.F_TYPE_LABEL;
			event.mButtons = FSGUIEvent.F_BUTTON_CANCEL;
			
			fragment = GuiEventDialogFragment.create(event, null, null);
		}
		else
		{
			FSGUIEvent event = new FSGUIEvent();
			event.mLabel = getResources().getString(R.string.z);
			event.mType = FSGUIEvent.F_TYPE_FB_REQUIRED | FSGUIEvent.F_TYPE_LIST;
			event.mButtons = FSGUIEvent.F_BUTTON_CANCEL;
			event.mnItems = profileNames.toArray(new String[profileNames.size()]);
			
			fragment = GuiEventDialogFragment.create(event, 
					"PIDS_PROFILE_LOAD_CALLBACK", 
					new GuiEventDialogFragment.ResultCallback() {
						
						@Override
						public void onResult(int status, int id, int intValParam, String value) {
							// Only status 1 with an index inside profileNames loads a file; any
							// other result is ignored.
							if(status == 1 && id >= 0 && id < profileNames.size())
								loadProfile(profileNames.get(id));
						}
					});
			
		}
		
		fragment.show(getFragmentManager(), "action");
	}
	
	private void loadProfile(String fileName)
	{
		// The path is the app directory joined directly to the file name, and the adapter is
		// refreshed so the list shows the loaded PIDs.
		pidsModel.loadPidProfile(AppUtils.getAppDirectory() + fileName);
		adapter.notifyDataSetChanged();
	}
	
	private void showSaveProfileDialog()
	{
		FSGUIEvent event = new FSGUIEvent();
		event.mLabel = getResources().getString(R.string.D);
		// The input is prefilled with "PIDProfile"; on status 1 the directory is created if needed
		// before the save is attempted.
		event.mType = FSGUIEvent.F_TYPE_FB_REQUIRED | FSGUIEvent.F_TYPE_INPUT;
		event.mText = "PIDProfile";
		event.mButtons = FSGUIEvent.F_BUTTON_OK | FSGUIEvent.F_BUTTON_CANCEL;
		
		GuiEventDialogFragment.create(event, 
				"PIDS_PROFILE_SAVE_CALLBACK", 
				new GuiEventDialogFragment.ResultCallback() {
					
					@Override
					public void onResult(int status, int id, int intValParam, String value) {
						if(status == 1)
						{
							String directory = AppUtils.getAppDirectory();
							AppUtils.ensureDirectory(directory);
							showSaveResultToast(directory, value);							
						}
					}
				})
			.show(getFragmentManager(), "action");
	}
	
	private void showSaveResultToast(String directory, String profileName)
	{
		String feedback;
		
		// Only a return value of 1 counts as success; any other value shows the failure string
		// without the profile name.
		if(pidsModel.savePidProfile(directory + profileName) == 1)
			feedback = profileName + " " + getActivity().getString(R.string.b0);
		else
			feedback = getActivity().getString(R.string.i0);
			
		Toast.makeText(getActivity().getBaseContext(), 
				feedback, 
				Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void handleBack()
	{
		// This stores the edited order before leaving. The module name must be read before
		// currentModule is cleared, and selectModule then runs with no current module set.
		// Without a current module there is nothing to store or reload.
		pidsModel.updatePidProfile(pidsModel.currentModule);
		if (pidsModel.currentModule != null) {
			String moduleKey = pidsModel.currentModule.name;
			pidsModel.currentModule = null;
			pidsModel.selectModule(moduleKey);
		}
		
		super.handleBack();
	}
	
	AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener()
	{
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v, int position,
				long id) {
					
			// Row 0 is the module selector and cannot be dragged
			if(position < 1)
				return true;
			
			// The drag's local state is position - 1, the index without the selector row;
			// long-pressing row 3 drags item 2. Returning true consumes the long click, so the
			// item click does not fire as well.
			v.startDrag(ClipData.newPlainText("", ""), 
					new View.DragShadowBuilder(v), 
					position - 1, 
					0);
			
			draggedView = v;
			return true;
		}
	};
	
	void clearHighlight()
	{
		if(highlightedRow != null)
		{ 
			// Restores the row's fixed background colour value and forgets the row, so only one
			// row is ever highlighted.
			highlightedRow.setBackgroundColor(-14408403);
			highlightedRow.invalidate();
			highlightedRow = null;
		}
	}
	
	View.OnDragListener dragListener = new View.OnDragListener()
	{
		@Override
		public boolean onDrag(View v, DragEvent event) 
		{
			switch(event.getAction())
			{
				case DragEvent.ACTION_DRAG_ENDED:
				{
					clearHighlight();
					break;
				}
				
				case DragEvent.ACTION_DRAG_ENTERED:
				{
					break;
				}
				
				case DragEvent.ACTION_DRAG_EXITED:
				{
					// Scroll the list when the highlighted row is at its top or bottom edge
					int y = (int)event.getY();
					int x = (int)event.getX();
					int targetPosition = listView.pointToPosition(x, y);
					final int marginSize = 4;
					
					// When the highlighted row is the first visible one and not row 0, the list
					// jumps four rows back, clamped at 0: highlighted 10 selects 6, and
					// highlighted 2 selects 0.
					if(highlightedPosition != null && highlightedPosition == listView.getFirstVisiblePosition() &&
							highlightedPosition > 0)
					{
						targetPosition = highlightedPosition - marginSize;
						if(targetPosition < 0)
							targetPosition = 0;
						listView.setSelection(targetPosition);
					}
					else if(highlightedPosition != null && highlightedPosition == listView.getLastVisiblePosition() &&
							highlightedPosition < listView.getAdapter().getCount() - 1)	
						listView.setSelection(highlightedPosition);
					break;
				}
				
				case DragEvent.ACTION_DRAG_LOCATION:
				{
					int y = (int)event.getY();
					int x = (int)event.getX();
					int position = listView.pointToPosition(x, y);
					// pointToPosition gives -1 outside any row, so this skips both that case and
					// the selector row 0.
					if(position <= 0)
						break;
					
					// Child views are indexed from the first visible row: position 12 with first
					// visible 9 is child 3.
					View rowView = listView.getChildAt(position - listView.getFirstVisiblePosition());
					if(rowView == null || !(rowView instanceof RelativeLayout))
						break;
					clearHighlight();
					highlightedRow = (RelativeLayout)rowView;
					highlightedRow.setBackgroundColor(-8355712);
					highlightedRow.invalidate();
					highlightedPosition = position;
					break;
				}
					
				case DragEvent.ACTION_DROP:
				{
					clearHighlight();
					
					int y = (int)event.getY();
					int x = (int)event.getX();
					// Subtracting 1 drops the selector row; a drop on row 0 gives -1, and a drop
					// outside any row gives -2.
					int position = listView.pointToPosition(x, y) - 1;
					
					Integer dragPosition = (Integer)event.getLocalState();
					// Moving an item upward shifts the target one further up: dragging item 5 onto
					// row 3 gives 2, then 1. Downward moves and negative targets pass through
					// unchanged.
					if(dragPosition > position && position > -1)
						position--;
						
					adapter.movePid(dragPosition, position);
					if(draggedView != null)
					{
						draggedView.setVisibility(View.VISIBLE);
						draggedView = null;
					}
					break;
				}
					
				case DragEvent.ACTION_DRAG_STARTED:
					break;
			}
			
			// Returning true for every action keeps the list receiving this drag's later events,
			// including the drop.
			return true;
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// pidsModel must be set here, before onViewCreated builds the adapter from it.
		pidsModel = CoreActivity.model.getPIDSModel();
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.f, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only the layout and link text are set up here; the list is wired in onViewCreated once
		// the view exists.
		View view = inflater.inflate(R.layout.l, container, false);
		
		final TextView linkTextView = (TextView) view.findViewById(R.id.w);
		
		final View borderView = view.findViewById(R.id.x);
		setupLinkText(linkTextView, borderView);

    	return view;
	}
	
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	     int itemId = item.getItemId();
	     if (itemId == R.id.a)
	     {
	    	// With no connection a message is shown and nothing else happens; a busy model or mbPM
	    	// also leaves the screen unchanged.
	    	if(!model.mbConnected)
	    	{ 	
	    		FSGUIEvent event = new FSGUIEvent();
	    		event.mLabel = getResources().getString(R.string.Z);
	    		event.mType = FSGUIEvent.F_TYPE_LABEL;
	    		event.mButtons = FSGUIEvent.F_BUTTON_OK;
	    		GuiEventDialogFragment.create(event, null, null).show(getFragmentManager(), "action");
	    		return super.onOptionsItemSelected(item);
	    	}
	    	if(model.mbBusy || model.mbPM)
	    		return super.onOptionsItemSelected(item);
	    	
	    	// Checked ids are synced into the model before PidListFragment replaces this screen;
	    	// the back stack entry lets back return here.
	    	pidsModel.syncCheckedIds();
	    	
	    	FragmentTransaction transaction =  getFragmentManager().beginTransaction();
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			
			Fragment fragment = new PidListFragment();
	    	Bundle b = new Bundle();
	    	b.putString("fragment_name", getResources().getString(R.string.z0));
	    	b.putString("parent_fragment_name", parentFragmentName);
	    	
	    	fragment.setArguments(b);
	    	
		    transaction.replace(R.id.fragment_container, fragment);
			transaction.addToBackStack(null);
			transaction.commit();			
	    	return true;
	     }

	     if (itemId == R.id.b)
	     {
	    	 FSGUIEvent event = new FSGUIEvent();
	    	 event.mLabel = getResources().getString(R.string.P);
	    	 event.mType = FSGUIEvent.F_TYPE_FB_REQUIRED | FSGUIEvent.F_TYPE_LABEL;
	    	 event.mButtons = FSGUIEvent.F_BUTTON_YES | FSGUIEvent.F_BUTTON_NO;
	    	 
	    	 // The profile list is cleared in the model only after a status 1 answer, then the
	    	 // list is redrawn.
	    	 GuiEventDialogFragment.create(event, "PIDS_PROFILE_CLEAR_WARNING_CALLBACK", new GuiEventDialogFragment.ResultCallback() {
				
				@Override
				public void onResult(int status, int id, int intValParam, String value) {
					if(status == 1)
					{
						pidsModel.profilePids.clear();
						adapter.notifyDataSetChanged();
					}
				}
			}).show(getFragmentManager(), "action");
	    	return true;
	     }
	     if (itemId == R.id.j)
	     {
	    	 // When ensurePermission returns false the dialog is not shown here; request code 1
	    	 // matches the save case in onRequestPermissionsResult, which opens it once granted.
	    	 if(!AppUtils.ensurePermission(getActivity(), this, 
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
					1))
	    		 return true;		     
	    	 showSaveProfileDialog();
		     
	    	 return true;
	     }
	     if (itemId == R.id.g)
	     {  
	    	 // Without a current module there is no file filter, so the item is passed on
	    	 // unhandled.
	    	 if(pidsModel.currentModule == null)
	    		 return super.onOptionsItemSelected(item);
	    	 
	    	 if(!AppUtils.ensurePermission(getActivity(), this, 
					android.Manifest.permission.READ_EXTERNAL_STORAGE,
					2))
	    		 return true;		     
	    	 
	    	 showLoadProfileDialog();
	    	 return true;
	     }
	     return super.onOptionsItemSelected(item);
	 }
	 
	 @Override
	 public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	 {
	 	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	 	String message; 
	 	
	 	// 1: save profile, 2: load profile
	 	switch(requestCode)
	 	{
		 	case 1:
		 	{
		 		// An empty grantResults array is treated as a denial.
		 		if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		 		{	
		 			showSaveProfileDialog();
		 			return;
		 		}
		 		message = getActivity().getString(R.string.i0);
		 		break;
		 	}
		 	case 2:
		 	{
		 		if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		 		{	
		 			showLoadProfileDialog();
		 			return;
		 		}
		 		message = "No access to storage";
		 		break;
		 	}
		 	// Other request codes are ignored and show no toast.
		 	default:
		 		return;
	 	}
		
	 	Toast.makeText(getActivity().getBaseContext(), 
				message, 
				Toast.LENGTH_LONG).show();
	 }
	 
	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) 
	{
		super.onViewCreated(v, savedInstanceState);
		
		listView = (ListView)v.findViewById(R.id.r0);
		// The adapter wraps pidsModel.profilePids itself, so changes made in the model show after
		// notifyDataSetChanged.
		adapter = new PidOrderAdapter(pidsModel, getActivity(), pidsModel.profilePids);
		listView.setAdapter(adapter);
		listView.setOnDragListener(dragListener);
		listView.setOnItemLongClickListener(longClickListener);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				if(position == 0)
				{
					FSGUIEvent event = new FSGUIEvent();
					event.mLabel = getResources().getString(R.string.E);
					event.mType = FSGUIEvent.F_TYPE_FB_REQUIRED | FSGUIEvent.F_TYPE_LIST;
					event.mButtons = FSGUIEvent.F_BUTTON_CANCEL;
					
					Set<String> moduleKeys = CoreActivity.model.mModulesByName.keySet();
					final ArrayList<String> moduleNames = new ArrayList<>();

					// Entry 0 is a core resource string for the all-modules choice, so dialog
					// index 0 maps to mModuleAll and any index above 0 maps to the module key at
					// the same place in moduleNames.
					moduleNames.add(CoreActivity.model.loadResourceFromCore(10039));
					for(String key : moduleKeys)
						moduleNames.add(key);
				
		    		event.mnItems = moduleNames.toArray(new String[moduleNames.size()]);

					GuiEventDialogFragment.create(event, 
							"PID_PROFILE_MODULE_SELECT_CALLBACK", 
							new GuiEventDialogFragment.ResultCallback() {
							
							@Override
							public void onResult(int status, int id, int intValParam, String value) {
								if(status != 1)
									return;
								
								FSModelController.ModuleRecord moduleRecord = null;
								
								if(id == 0)
								{
									moduleRecord = CoreActivity.model.mModuleAll;
									
									SharedPreferences sharedPrefs = PidProfileFragment.this.model.getSharedPreferences();
						    		
						    		boolean displayedOutputWarning = sharedPrefs.getBoolean(
						    				"agg_out_warning_displayed", false);
						    		
						    		// The warning is shown once; the flag is committed to shared
						    		// preferences right away, so it will not show again.
						    		if(!displayedOutputWarning)
						    		{
						    			FSGUIEvent event = new FSGUIEvent();
						    			event.mLabel = CoreActivity.model.loadResourceFromCore(1014);
						    			event.mText = CoreActivity.model.loadResourceFromCore(1020) + ". " 
						    			+ CoreActivity.model.loadResourceFromCore(1021) + ".\n\n"
						    			+ CoreActivity.model.loadResourceFromCore(1022);
						    			event.mType = FSGUIEvent.F_TYPE_TEXT_FORMATTED;
						    			event.mButtons = FSGUIEvent.F_BUTTON_OK;
						    			GuiEventDialogFragment.create(event, 
						    					"PID_PROFILE_AGGREGATED_OUTPUT_WARNING_CALLBACK", null)
						    					.show(getFragmentManager(), "action");
									
						    			SharedPreferences.Editor editor = sharedPrefs.edit();
						    			editor.putBoolean("agg_out_warning_displayed", true);
						    			editor.commit();
						    		}
								}
								else
								{
									String moduleKey = moduleNames.get(id);
									
									if(moduleKey != null && !moduleKey.isEmpty())
										moduleRecord = CoreActivity.model.mModulesByName.get(moduleKey);
								}
								
								if(moduleRecord != null)
								{
									FSModelController.ModuleRecord currentModule = pidsModel.currentModule;
									// Picking the module already shown does nothing, so unsaved
									// order is kept; otherwise the current module's order is
									// stored before the new module is selected and its PID types
									// refreshed.
									if(currentModule == null || !moduleRecord.name.equals(currentModule.name))
									{
										pidsModel.updatePidProfile(pidsModel.currentModule);
										pidsModel.selectModule(moduleRecord.name);
										pidsModel.refreshPidTypes();
										adapter.notifyDataSetChanged();
									}
								}
							}
							}
							)
							.show(getFragmentManager(), "action");
					return;
				}
				
				PidModel.PidItem pidItem = adapter.getItem(position);
				// A null item opens no editor.
				if(pidItem == null)
					return;
				
				FragmentTransaction transaction =  getFragmentManager().beginTransaction();
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);		
				
				Fragment fragment = new PidEditFragment();
				Bundle b = new Bundle();
				b.putString("fragment_name", getResources().getString(R.string.B0));
				b.putString("parent_fragment_name", parentFragmentName);
				
				// The item's state goes into the same arguments bundle that PidEditFragment
				// receives.
				pidItem.saveToBundle(b);
				
				fragment.setArguments(b);
					
			    transaction.replace(R.id.fragment_container, fragment);
				transaction.addToBackStack(null);
				transaction.commit();
			}
			
		});
	}
}
