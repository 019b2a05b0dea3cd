/*
 * Configures the shared tabbed screen for tests: tab fragments are found through the "Tests"
 * suffix and each one gets MODEL_TYPE "TESTS" as its argument, while onCreate sets the title, tab
 * label and "Tests_" save prefix and takes the tests model from the shared controller.
 */
package com.norledor.forscancore;

import android.app.Fragment;
import android.os.Bundle;

import com.norledor.forscancore.model.FSModelController;

public class TestsFragment extends TabbedFragment
{
  public TestsFragment()
  {
    super();
    tabSuffix = "Tests";
  }

  @Override
  protected Fragment createTabFragment(String tag)
  {
    Fragment fragment = super.createTabFragment(tag);
    
    if (fragment!=null)
    {
      Bundle args = new Bundle();
      args.putString("MODEL_TYPE", "TESTS");
      // setArguments replaces any argument bundle the superclass may already have set on the tab
      // fragment.
      fragment.setArguments(args);
    }
    
    return fragment;
  }
    
  @Override
  public void onCreate(Bundle b)
  {
    super.onCreate(b);
    titleRes = testsTabLabel = R.string.title_tests;
    saveFilePrefix = "Tests_";
          
    if (modelController==null)
      modelController = CoreActivity.getModel();    
            
    // The tests model is fetched only once, and only when a shared model controller exists.
    if (atController==null  && modelController!=null)
    {
      if (modelController!=null)
        atController = modelController.getTestsModel();
    }
  }
}
