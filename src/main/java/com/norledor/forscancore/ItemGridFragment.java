package com.norledor.forscancore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.norledor.forscancore.model.PidModel;
import com.norledor.forscancore.model.PidValueAdapter;

/**
 * Shows the values of a PID profile as a grid of cells and refreshes single cells in place as
 * samples arrive, instead of rebuilding the adapter. The column width follows pidScale and the
 * screen density. Tapping a cell shows a toast with its description while the model is measuring,
 * and otherwise opens the profile editor for that PID. The grid, adapter and touch listener are
 * set up in onViewCreated, and sample updates are skipped until pidsModel exists.
 */
public class ItemGridFragment extends PidsFragment 
{
  public ItemGridFragment() 
  {
    super();
  }

  private int getColumnWidth()
  {
    // Width in dp times density: pidScale 1 to 4 give 300, 430, 600 and 850, and any other value
    // gives 1200; with density 2 and pidScale 3 the result is 1200 pixels.
    return (int)(density * (pidScale==1 ? 300 : pidScale==2 ? 430 : pidScale==3 ? 600 : pidScale==4 ? 850 : 1200 ));
  }
  
  @Override
  public void onAction()
  {
    super.onAction();
    // Invalidating makes the grid rebuild every cell from the adapter, not only the ones changed
    // by samples.
    adapter.notifyDataSetInvalidated();
  }
  
  @Override
  public void onPidSampled(int pidId, int value, long timestamp, boolean valueExists, boolean throttled)
  {
    if (pidsModel==null) // not yet ready?
      return;
    
    PidModel.PidItem pid = pidsModel.profilePids.get(pidId);
    
    if (pid==null)
      return;
  	
    // Throttle display updates
    if (pid.lastValue==null || throttled==false || timestamp - pid.timestamp>100)
    {
      // Cell position is taken to be pidId; subtracting the first visible position gives the child
      // index, and a cell that is scrolled out of view returns null, so its sample is dropped
      // without updating lastValue or timestamp.
      int index = pidId - gridView.getFirstVisiblePosition();    
      View view = gridView.getChildAt(index);
    
      if (view!=null)
      {
        Integer iValue = valueExists ? value : null;
        TextView text = (TextView)view.findViewById(R.id.pidValue);

        text.setText(iValue==null ? " - " : pidsModel.calcPidWithUnit(pid, value));
        // A missing value stores null and shows " - ", so the next sample for this PID always
        // passes the throttle check.
        pid.lastValue = iValue;
      	pid.timestamp = timestamp;
      }
    }
  }  
    
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
  {
    return inflater.inflate( R.layout.fragment_item_grid, container, false);
  }  
  
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) 
  {   
    super.onViewCreated(view, savedInstanceState);
    
    // Without a PID model the activity shows error -8, which CoreActivity maps to its own message
    // and then exits, and the grid is never set up.
    if (pidsModel==null) // no resource?
    {
      CoreActivity owner = (CoreActivity)getActivity();
      
      owner.showErrorDialog(-8);
      
      return;
    }
    
    gridView = (GridView)view.findViewById(R.id.pid_grid);
    
    gridView.setColumnWidth(getColumnWidth());  
    
    adapter = new PidValueAdapter(pidsModel, getActivity(), pidsModel.profilePids, pidScale);
    
    gridView.setAdapter(adapter);
    gridView.setOnTouchListener(touchListener); 
    // A pivot at the top-left corner makes any scale applied to the grid grow from that corner
    // rather than from its centre.
    gridView.setPivotX(0);
    gridView.setPivotY(0);  
     
    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
      {
		    PidModel.PidItem item = (PidModel.PidItem)gridView.getItemAtPosition(position);
        
        if (pidsModel.isMeasuring())
          showToast(item.description);
		    else
		      showUpdateProfileFragment(item);
      }
    }); 
  }
  
  protected boolean isStartAllowed()
  {
    throw new AbstractMethodError();
  }
  
  /**
   * Created in onViewCreated, used by onAction, and null before the view exists.
   */
  PidValueAdapter adapter;
}
