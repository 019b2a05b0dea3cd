/*
 * Start-up screen that loads resources on a background AsyncTask and then hands over to
 * onResourcesReady. The task may switch Bluetooth on for Bluetooth connection types, copies asset
 * data for the chosen language into the files directory, and then either creates and initialises
 * the shared model on first start or asks an existing model to check its resources. On the UI
 * thread, a result of 1 calls onResourcesReady and closes this activity, and any other code opens
 * CoreActivity's error dialog, which exits the process.
 */
package com.norledor.forscancore;

import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.norledor.forscancore.model.FSModelController;

public class SplashActivity extends CoreActivity
{
  static protected final int LM_ALWAYS_REINITIALIZE = 1;
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.activity_splash);    
    
    if (getLoadMode()==LM_ALWAYS_REINITIALIZE)
      new ResourceLoadTask().execute(new Void[0]);
  }  
    
  protected int getLoadMode()
  {
    return LM_ALWAYS_REINITIALIZE;
  }
 
  protected void onResourcesReady()
  {
    throw null;
  }
  
  protected FSModelController createModel()
  {
    throw null;
  }  
  
  public class ResourceLoadTask extends AsyncTask<Void,Void,Void>
  {
    /**
     * Stays -1, reported as the generic error, unless the background step sets it.
     */
    int resultCode = -1;
    
    @Override
    protected Void doInBackground(Void... params)
    {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (getApplicationContext());
    
      BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    
      if (adapter!=null)
      {
        // Uses "10" when the preference was never set, which falls inside the Bluetooth range
        // below.
        int connector = Integer.parseInt(prefs.getString("connection_preference_list", "10"));
       
        // Bt based connection type?
        if (connector>=5 && connector<=11)
        {
          // bluetooth enabled or not?
          if (adapter!=null && !adapter.isEnabled() && prefs.getBoolean("bt_on_preference", false))
            adapter.enable();
        }
      }      
    
      String languageCode = getString(R.string.default_language); 
      String languageId = prefs.getString("resource_language_preference_list", "default");
            
      // An empty setting or "default" falls back to the language from the app's default_language
      // string resource.
      if (languageId.isEmpty() || languageId.equalsIgnoreCase("default"))
        languageId = languageCode;
    
      AppUtils.syncResources(getAssets(), "data", getFilesDir().getAbsolutePath(), languageId);
      
      FSModelController model = CoreActivity.getModel();
      
      if (model==null)
      {
        // Only on first start: the temp cache folder is created and emptied, and the documents
        // folder is created.
        AppUtils.ensureDirectory(getCacheDir() + "/temp");
        AppUtils.clearDirectory(getCacheDir() + "/temp");
        AppUtils.ensureDirectory(getFilesDir() + "/documents");
        
        model = createModel();
        // The static field is set before initializeModel because that method reads
        // CoreActivity.model and returns -1 when it is null.
        CoreActivity.model = model;
        
        resultCode = initializeModel();
      }
      else
        resultCode = model.checkResources(getFilesDir().getAbsolutePath(),getApplicationContext());
      
      return null;
    }
    
    @Override
    protected void onPostExecute(Void result) 
    {
      super.onPostExecute(result);
      
      if (resultCode == 1) // resource init ok
      {   
        onResourcesReady();
        finish();
      }
      else
        showErrorDialog(resultCode);
    }
  }
}
