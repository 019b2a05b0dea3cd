/*
 * Factory hooks for UI parts: CoreActivity.navigateTo calls createFragment, through its static
 * fragmentFactory field, for each navigation id.
 */
package com.norledor.forscancore;

import android.app.Activity;
import android.app.Fragment;

import com.norledor.forscancore.model.PidCheckAdapter;
import com.norledor.forscancore.model.PidModel;

public class FragmentFactory 
{
  public Fragment createFragment(long id)
  {
    throw null;
  }  

  public PidCheckAdapter createPidCheckAdapter(PidModel model, Activity parent)
  {
    throw null;
  }
}
