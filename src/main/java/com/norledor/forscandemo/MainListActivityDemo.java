/*
 * Main demo activity. It plugs the demo page factory and the native demo controller into
 * MainActivity and routes list selections either to in-place navigation or to a separate detail
 * activity. initUi builds a license check whose outcomes come back through LicenseListener, and
 * that listener posts its error dialogs to uiHandler. onCreate stores a default file provider
 * authority on first run, and openSettings assembles an info dialog from string resources, the
 * package version and model data.
 */
package com.norledor.forscandemo;

import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import app.prefs.a_2;
import app.prefs.c_2;
import app.prefs.d_2;

import com.norledor.forscancore.CoreActivity;
import com.norledor.forscancore.GuiEventDialogFragment;
import com.norledor.forscancore.MainActivity;
import com.norledor.forscancore.model.FSGUIEvent;
import com.norledor.forscancore.model.FSModelController;
import com.norledor.forscandemo.model.FSModelControllerDemo;

public class MainListActivityDemo extends MainActivity {

	public MainListActivityDemo() {
		appName = "FORScanDemo";
	}
	
    @Override
    public void onItemSelected(long id) {
    	
    	// Before the core is initialized, a selection passes only while mCurrentSection is still
    	// negative. Once an id has been stored, further taps return here.
    	if (!CoreActivity.initialized && CoreActivity.model.mCurrentSection >= 0)
    		return;
    	
        // In single-pane mode, simply start the detail activity
        // for the selected item ID.       	
    	
		CoreActivity.model.mCurrentSection = id;
		
		// After initialization the page changes in place; before it, the id travels to
		// MainDetailActivityDemo as the item_id extra.
		if (CoreActivity.initialized) {
			navigateTo(id, true);
		} else {
			Intent detailIntent = new Intent(this, MainDetailActivityDemo.class);
			detailIntent.putExtra("item_id", id);
			startActivity(detailIntent);
		}
    }

    /**
     * Receives license outcomes: b for an allowed result, a for a refusal and c for an application
     * error. Each returns early once the activity is finishing, so no dialog is posted for a
     * closing screen.
     */
    private class LicenseListener implements d_2 {

        @Override
        public void b(int reason) {
            if (isFinishing()) {
                return;
            }

            Log.d("FSLITE_LOG_TAG", "Allowed " + reason);
        }

        @Override
        public void a(final int code) {
            if (isFinishing()) {
                return;
            }

            Log.d("FSLITE_LOG_TAG", "Disallowed " + code);

            // A 561 refusal is only logged; every other refusal code posts an error dialog.
            if (code != 561) {
	            uiHandler.post(new Runnable() {
	                @Override
	                public void run() {
	                	if (code == 561) {
	                		showErrorDialog(-102);
	                	} else {
	                		showErrorDialog(-101);
	                	}
	                }
	            });
            }

        }

        @Override
        public void c(final int code) {
            if (isFinishing()) {
                return;
            }

            Log.d("FSLITE_LOG_TAG", "application error " + code);

            // Every application error, whatever its code, shows the generic -1 error dialog.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    showErrorDialog(-1);
                }
            });

        }

    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);
    	
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        
        // The value is written only when the key is absent, so a value already stored is never
        // overwritten.
        if (!preferences.contains("fileprovider_preference")) {
        	
        	SharedPreferences.Editor editor = preferences.edit();
        	
        	editor.putString("fileprovider_preference", "com.norledor.forscandemo.fileprovider");
        	
            editor.commit();
        	
        }
    	
    }
    
	@Override
	protected void initCore() {
		// Sets the shared static factory that CoreActivity uses to build every page.
		CoreActivity.fragmentFactory = new DemoPageFactory();
	}
	
	@Override
	protected void initUi() {
		
        helper = new LicenseListener();

        final String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // c_2 gets this activity, the checker and the encoded string, and the result is kept in
        // releasable.
        releasable = new c_2(this, new DemoLicenseChecker(this, 
                        new a_2(
                                        salt, 
                                        getPackageName(), 
                                        androidId
                                        )), "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxxeCbGj0jIYP/y5NJ1EoQm4JMAaYNywaGdkyCya9+Dmx8S1oUDBFtlls6/NhQTxToKxL9PooY/+EMyngv7cuMiHCaWdtonMOFenqE+Wq6D5ddUs6Pi2aSpfNJAFMTPkk5jHO9ejyeTXk9hYKIvmVyr8MF6lTbH7cWhMJwuIsabEBl3oFsp8iibSGgDT+uU48v9b74yOro7Px6tCTJ7WQpsUqS/isrHwIKobp2jsY6aUwkJZ8/fPGK+xSBZh/jOgIsRnOxCEWc83/y7q2+3cd0vpH9SEvKUpyhZMOnGwPSOjNxo7rBz3KOYdsjWjwHmQ03jRkHP7awa+faIbEyhPE9wIDAQAB");

	}

	@Override
	protected FSModelController createController() {
		return new FSModelControllerDemo();
	}
	
    @Override
    protected void openSettings() {
    	
    	FSGUIEvent event = new FSGUIEvent();
    	
		event.mType = FSGUIEvent.F_TYPE_TEXT;
		event.mLabel = getResources().getString(R.string.action_info);
		event.mText = "%%m(" + getResources().getString(R.string.app_name) + ")() ";
		event.mText += getResources().getString(R.string.app_name_for) + " v";
		
		// If the package lookup fails, the version is left off and the dialog still opens.
		try {
			PackageManager manager = getPackageManager();
			PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
			event.mText += info.versionName;
		} catch (Exception e) {
		}
    	
		// The kernel version, the demo notice and core resource 152 are added only when a model
		// exists.
		if (CoreActivity.model != null) {
			event.mText += "\n" + getResources().getString(R.string.message_app_kernel) + CoreActivity.model.getKernelVersion();
			event.mText += "\n\n%%m(" + getResources().getString(R.string.message_app_demo) + ")(). " + getResources().getString(R.string.message_app_install_lite);
			event.mText += "\n" + CoreActivity.model.loadResourceFromCore(152);
		}
		
		event.mButtons = FSGUIEvent.F_BUTTON_OK;
		
		DialogFragment newFragment = GuiEventDialogFragment.create(event, null, null);
		
		newFragment.show(getFragmentManager(), "action");
		
    }
	
	@Override
	protected String getDemoLabel() {
		return getResources().getString(R.string.message_demo_warning_demo);
	}
	
	// Salt for the license obfuscator (placeholder values)
	private static final byte [] salt = new byte [] {
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0
	};
	
}
