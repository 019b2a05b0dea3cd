/*
 * Base activity that listens for events from one model shared statically by every CoreActivity and
 * turns them into UI changes: the keep-screen-on flag, the title-bar progress spinner, the
 * action-bar logo, the options menu, and a single dialog kept under the fragment tag "action". The
 * activity attaches itself to the model in onResume and detaches in onPause. navigateTo builds
 * screens through the static fragmentFactory and places them in R.id.fragment_container.
 * showErrorDialog and initializeModel support start-up, where any error dialog ends the process
 * when it is closed.
 */
package com.norledor.forscancore;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.norledor.forscancore.model.FSGUIEvent;
import com.norledor.forscancore.model.FSModelController;

public class CoreActivity extends Activity implements FSModelController.EventListener
{
  /**
   * Static, so every CoreActivity subclass shares one model; SplashActivity's load task assigns
   * it, and it stays null until then, which is why most handlers check it first.
   */
  protected static FSModelController model;
  /**
   * Only one fragment is registered at a time; setBackHandler overwrites the previous one.
   */
  protected BackHandler backHandler = null;
  public static boolean initialized = false;
  
  public static FSModelController getModel()
  {
    return model;
  }
    
  /**
   * Static and read by navigateTo, so it must be assigned before any navigation happens.
   */
  static protected FragmentFactory fragmentFactory;
  
  @Override
  public void onTip(long res)
  {
    FSGUIEvent event = new FSGUIEvent();
    
    event.mLabel = model.loadResourceFromCore((int)res);
    event.mType = FSGUIEvent.F_TYPE_LABEL;
    event.mButtons = FSGUIEvent.F_BUTTON_OK;
    
    GuiEventDialogFragment.create(event, null, null).show(getFragmentManager(), "action");
  }
  
  @Override
  public void onConnected()
  {
    if (model!=null)
    {
      // Whichever way the connection attempt ended, it is no longer in progress, so the spinner is
      // hidden and the menu rebuilt.
      model.mbConnecting = false;  // make sure
    
      setProgressBarIndeterminateVisibility(false);
      invalidateOptionsMenu();
    
      // The same callback clears the flag when the model reports it is not connected, so the
      // screen stays on only while a link is up.
      if (model.mbConnected)
      {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
      else
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
  } 
  
  @Override
  public void onNetworkStatusChanged(boolean isOn)
  {
    setProgressBarIndeterminateVisibility(isOn);
  }
  
  @Override
  public void onProgressChanged()
  {
    ActionBar bar = getActionBar();
    
    if (model!=null)
    {
      // Levels 0 to 3 map to the four level drawables and -1 to the "none" drawable; any other
      // value leaves the current logo unchanged.
      switch(model.miProgress)
      {
        case 0: bar.setLogo(R.drawable.progress_level_0);break;
        case 1: bar.setLogo(R.drawable.progress_level_1);break;
        case 2: bar.setLogo(R.drawable.progress_level_2);break;
        case 3: bar.setLogo(R.drawable.progress_level_3);break;
        case -1: bar.setLogo(R.drawable.progress_level_none);break;
      }
    }   
  }

  @Override
  public void onBusyChanged()
  {
  }

  @Override
  public void onPMChanged()
  {
    invalidateOptionsMenu();
  }

  @Override
  public void onDataChanged(String context)
  {
    // context is a fragment tag such as "DTC" set by navigateTo; only a visible fragment that
    // implements ActionCallback is told to refresh, and hidden ones are skipped.
    android.app.Fragment fragment = getFragmentManager().findFragmentByTag(context);
  
    if (fragment!=null && fragment instanceof FSModelController.ActionCallback && fragment.isVisible())
    {
      ((FSModelController.ActionCallback)fragment).onAction();
    }
  }  
  
  @Override
  public void onGUIEventPending()
  {
    if (model==null)
      return;
    
    // Pops a single event per call, so each notification handles one queued event.
    FSGUIEvent event = model.popGUIEvent();
  
    if (event!=null)
    {
      if (event.mEventType==FSGUIEvent.F_EVENT_TYPE_UPDATE_FB) // update text of the shown dialog
      {
        // Every core dialog is added under the tag "action", so this lookup finds the one
        // currently shown, if any.
        GuiEventDialogFragment currentDialog = (GuiEventDialogFragment)getFragmentManager().findFragmentByTag("action");
      
        if (currentDialog!=null)
          currentDialog.setDialogText(event.mText);
      }
      else if (event.mEventType==FSGUIEvent.F_EVENT_TYPE_KILL_FB) // dismiss the shown dialog
      {
        DialogFragment currentDialog = (GuiEventDialogFragment)getFragmentManager().findFragmentByTag("action");

        if (currentDialog!=null)
          currentDialog.dismiss();
      }
      else if (event.mEventType==FSGUIEvent.F_EVENT_TYPE_CREATE_FB) // display a new dialog
      {
        DialogFragment currentDialog = (GuiEventDialogFragment)getFragmentManager().findFragmentByTag("action");

        if (currentDialog!=null)
          currentDialog.dismiss();

        // The new dialog is posted after the event's mStartDelay milliseconds on the Handler of
        // the calling thread, after any current "action" dialog has been dismissed.
        new Handler().postDelayed(new Runnable()
        {
          @Override
          public void run() 
          {
            GuiEventDialogFragment.ResultCallback rc = new GuiEventDialogFragment.ResultCallback() {
              @Override public void onResult(int res, int key, int subKey, String msg) {
                // Any result other than OK, such as a cancel, is collapsed to NO before it is
                // returned to the core.
                if (res!=FSGUIEvent.FBRESULT_OK) res = FSGUIEvent.FBRESULT_NO;       
                  
                if (model!=null)
                  model.returnFB(res, key, subKey, msg);
              }
            };
            
            // The activity may have been stopped meanwhile: the dialog is then shown when it starts again.
            getFragmentManager().beginTransaction().add(GuiEventDialogFragment.create(event, "DISPLAY_MESSAGE_FROM_CORE_CALLBACK", rc), "action").commitAllowingStateLoss();
          }
        }, event.mStartDelay);
      }
    }
  }
  
  /**
   * A fragment that does not implement BackHandler clears the registration instead of being
   * stored.
   */
  public void setBackHandler(Fragment h)
  {
    backHandler = (h instanceof BackHandler) ? (BackHandler)h : null;
  }

  public void clearBackHandler(Fragment h)
  {
    // Matches by class, not by instance, so any instance of the registered fragment's class can
    // clear it.
    if (backHandler!=null && h.getClass().equals(backHandler.getClass()))
      backHandler = null;
  }  
  
  @Override  
  protected void onCreate (Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    // requestWindowFeature has to run before setContentView, which is why it comes straight after
    // super.onCreate and why subclasses such as SplashActivity set their layout only after calling
    // this method.
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

    // keep the screen on only while connected
    if (model!=null)
    {    
      if (model.mbConnected)
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);      
      else
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }    
  }
  
  @Override
  protected void onPause()
  {
    // Detaches before the activity stops being in front; onResume attaches again.
    if (model!=null)
      model.detach();

    super.onPause();
  }  
  
  @Override  protected void onResume()
  {
    if (model!=null)
    { 
      // Uses the non-short-circuit | on booleans: the spinner is shown if the model is either
      // connecting or in PM state.
      setProgressBarIndeterminateVisibility(model.mbConnecting | model.mbPM); // show indeterminate if in same state
      
      // Shows at most one event that was queued while the activity was detached, before the
      // activity attaches again.
      onGUIEventPending(); // show if pending from core
    
      model.attach(this);
      
      // Brings the logo and menu in line with the model's current state after the pause.
      onProgressChanged();
      invalidateOptionsMenu();
    }
    
    super.onResume();
  }

  @Override
  public void onBackPressed()
  {
    // The registered fragment is told first; the default Back handling still runs afterwards.
    if (backHandler!=null)
      backHandler.handleBack();
      
    super.onBackPressed();
  }
  
  public interface BackHandler
  {
    public void handleBack();
  }
  
  /**
   * With replace, the whole back stack is popped and the new fragment swaps the container's
   * content; without replace it is added on top. Ids 0 to 8 set a title and a tag, ids 3 to 5
   * share the tag "PIDS" and differ only in the fragment_name argument that ModelFragment reads,
   * and any other id gets its decimal text as "item_id" (id 42 gives "42") with no title change
   * and a null tag.
   */
  public void navigateTo(long id, boolean replace) 
  {   
    if (replace)
    {
      FragmentManager fm = getFragmentManager();
      
      // With two or more back-stack entries the navigation is refused with a dialog, and nothing
      // is popped or created.
      if (fm.getBackStackEntryCount()>=2) // already 2 fragments?
      {
        FSGUIEvent event = new FSGUIEvent();
    
        event.mLabel = getResources().getString(R.string.navigation_blocked);
        event.mType = FSGUIEvent.F_TYPE_LABEL;
        event.mButtons = FSGUIEvent.F_BUTTON_OK;
    
        GuiEventDialogFragment.create(event, null, null).show(getFragmentManager(), "action");
        
        return; 
      }        
      
      // The current back handler is notified before its fragment is removed by the pop below.
      if (backHandler!=null)
        backHandler.handleBack();
    
      // POP_BACK_STACK_INCLUSIVE with a null name pops every entry on the back stack.
      fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
          
    Fragment newFragment = fragmentFactory.createFragment(id);
    String tag = null;
    
    if (id==0) 
    { 
       setTitle(R.string.title_information);
       tag = "INFORMATION";
    }
    else if (id == 1)
    {
      setTitle(R.string.title_log);
      tag = "LOG";
    }
    else if (id == 2)
    {
      setTitle(R.string.title_dtc);
      tag = "DTC";
    }    
    else if (id == 3)
    {
      setTitle(R.string.title_pids_3);
      tag = "PIDS";
              
      Bundle args = new Bundle();
      
      args.putString("fragment_name", getResources().getString(R.string.title_pids_3));
      newFragment.setArguments(args);
    }
    else if (id == 4)
    { 
      setTitle(R.string.title_pids_4);
      tag = "PIDS";
              
      Bundle args = new Bundle();
      
      args.putString("fragment_name", getResources().getString(R.string.title_pids_4));
      newFragment.setArguments(args);
    }
    else if (id == 5)
    { 
      setTitle(R.string.title_pids_5);
      tag = "PIDS";     
      
      Bundle args = new Bundle();
      
      args.putString("fragment_name", getResources().getString(R.string.title_pids_5));
      newFragment.setArguments(args); 
    }
    else if (id == 6)
    {
      setTitle(R.string.title_tests);
      tag = "TESTS";
    }
    else if (id == 7)
    {
      setTitle(R.string.title_service);
      tag = "SERVICE";
    }
    else if (id == 8)
    { 
      setTitle(R.string.title_settings);
      tag = "SETTINGS";
    }
    else 
    {
      Bundle args = new Bundle();
      
      args.putString("item_id", id + "");
      newFragment.setArguments(args);
    }
       
    if (newFragment != null) 
    {
      FragmentTransaction transaction = getFragmentManager().beginTransaction();
      
      if (replace)
        transaction.replace(R.id.fragment_container, newFragment, tag).commit();
      else
        transaction.add(R.id.fragment_container, newFragment, tag).commit();
    }
  }
  
  /**
   * Maps a start-up error code to a message: -5, -8 and -101 to -106 have their own strings, -11
   * uses fixed text, and any other code, such as -1 from initializeModel without a model, gets the
   * generic message. Both the Exit button and cancelling call finish and then System.exit(0), so
   * the process always ends when the dialog is closed.
   */
  protected void showErrorDialog(int errorCode)
  {
    int resId = R.string.init_error_generic;
    
    AlertDialog.Builder ad = new AlertDialog.Builder(this);

    if (errorCode==-5)
    {
      resId = R.string.init_error_5;
      ad.setMessage(resId);
    }
    else if (errorCode==-11) 
        ad.setMessage("Failure in code");
    else
    {
      if (errorCode==-101) resId = R.string.init_error_101;
      else if (errorCode==-102) resId = R.string.init_error_102;
      else if (errorCode==-103) resId = R.string.init_error_103;
      else if (errorCode==-104) resId = R.string.init_error_104;
      else if (errorCode==-105) resId = R.string.init_error_105;
      else if (errorCode==-106) resId = R.string.init_error_106;  
      else if (errorCode==-8) resId = R.string.init_error_8;
        
      ad.setMessage(resId);
    }
    
    ad.setNegativeButton(R.string.button_exit, new DialogInterface.OnClickListener() 
    {
      @Override
      public void onClick(DialogInterface dialog, int whichButton) 
      {
        finish();
        System.exit(0);
      }
    });
    
    ad.setOnCancelListener(new DialogInterface.OnCancelListener() 
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        finish();
        System.exit(0);
      }
    });
    
    ad.show();
  }
  
  protected int initializeModel()
  {     
    if (model==null)
      return -1;
    
    // Passes the cache and files directory paths, an empty string and the application context to
    // the core; SplashActivity treats a result of 1 as success.
    int result = model.initialize(getCacheDir().getAbsolutePath(), getFilesDir().getAbsolutePath(), "", getApplicationContext());
    
    Log.d(CoreActivity.logTag, "Result from jni: " + result);
    
    return result;
  }    
  
  /**
   * Shared log tag that other classes in this package, such as HttpClient, also use.
   */
  protected static String logTag = "FSLITE_LOG_TAG";
}
