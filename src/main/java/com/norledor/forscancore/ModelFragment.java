/*
 * Base fragment that, in onCreate, takes the shared model from CoreActivity unless one is already
 * set, reads the optional fragment_name argument that navigateTo sets for ids 3 to 5, and caches
 * the display density for sizing in pixels.
 */
package com.norledor.forscancore;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;

import com.norledor.forscancore.model.FSModelController;

public abstract class ModelFragment extends Fragment
{
  protected FSModelController model = null; 
  protected String fragmentName = null;
  /**
   * Stays at 1 until onCreate reads the real display density.
   */
  protected float density = 1;
  
  @Override
  public void onCreate(Bundle bundle) 
  {  
    super.onCreate(bundle);
    
    if (model==null)
      model = CoreActivity.getModel();
    
    Bundle args = getArguments();
    
    if (args!=null && args.containsKey("fragment_name"))
      fragmentName = args.getString("fragment_name");
    
    Resources r = getResources();
    density = r.getDisplayMetrics().density;
  }  
}
