/*
 * Runs the main screen that links the core model controller to an adapter device. On create it
 * sets up the model, migrates the auto-connect setting and may start a daily background version
 * check; on resume it shows any database-cache warning and then makes a pending auto-connect. To
 * connect, it reads the model's shared preferences to choose a transport (a Wi-Fi address and
 * port, a bonded Bluetooth device or one of several USB serial chips) and passes the result to
 * model.connect. The update path stores the latest version reported by an HTTP request in
 * preferences; later launches offer to download it or to install the APK found in the downloads
 * folder, each prompt at most once a day. The model and the flags autoConnectPending and
 * autoConnectStarted carry state between these lifecycle callbacks.
 */
package com.norledor.forscancore;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.norledor.forscancore.model.FSGUIEvent;
import com.norledor.forscancore.model.FSModelController;

import java.io.File;
import java.io.IOException;
import java.util.Set;

/**
 * The list fragment calls onItemSelected through the Callbacks interface; onConnected also calls
 * it itself to open item 4.
 */
public class MainActivity extends CoreActivity implements MainListFragment.Callbacks {
	/**
	 * Started with helper in initResources and released in onDestroy, so it must be non-null by
	 * the time initResources runs.
	 */
	protected app.prefs.Releasable releasable;
	protected app.prefs.PrefsHelper helper;
	protected Handler uiHandler;

	protected String appName = "ScannerLite";

	/**
	 * Time of the previous back press in milliseconds, used for the two-second double-press exit
	 * window.
	 */
	long lastBackPressTime = 0;
	/**
	 * Kept so the "press back to exit" toast can be cancelled when the second press closes the
	 * screen.
	 */
	Toast exitToast = null;

	/**
	 * Set in onCreate and consumed in checkDatabaseUpdate, so an automatic connection waits until
	 * any database warning dialog has been answered.
	 */
	boolean autoConnectPending = false;
	/**
	 * Makes the mode-2 automatic opening of item 4 happen at most once per activity instance, even
	 * when onConnected fires again after a reconnect.
	 */
	boolean autoConnectStarted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		uiHandler = new Handler();

		// These three run before setContentView; initResources dereferences releasable, so the
		// first two calls are where it must become available.
		initCore();
		initUi();
		initResources();

		setContentView(R.layout.activity_main);

		// The detail container exists only in the two-pane layout; initialized is set only then,
		// and onResume relies on it to navigate to section 0.
		if(findViewById(R.id.detail_container)!=null) {
			initialized = true;

			((MainListFragment) getFragmentManager().findFragmentById(R.id.main_list)).setActivateOnItemClick(true);
		}
		//
		int iCheckResult;
		// A controller that already exists keeps its state and only has its resources rechecked;
		// any check result other than 1 is shown as an error dialog.
		if(model == null) {
			model = createController();
			iCheckResult = initializeModel();
		}
		else iCheckResult = model.checkResources(getFilesDir().getAbsolutePath(), getApplicationContext());
		//
		if(iCheckResult != 1)
			showErrorDialog(iCheckResult);
		//
		if(model != null) {
			SharedPreferences sp = model.getSharedPreferences();
			//
			boolean bAutoConnectLegacy = sp.getBoolean("autoconnect_preference", false);
			// The mode is stored as a string, where 0 means off, 1 connects automatically and 2
			// also opens item 4 once connected; a non-numeric value would make parseInt throw.
			int iAutoConnectMode = Integer.parseInt(sp.getString("autoconnect_preference_new", "0"));
			// Migration of the old boolean: when it is true and the new mode is 0, the mode
			// becomes 1. The old key is removed in both cases, so this runs only once.
			if(bAutoConnectLegacy) {
				SharedPreferences.Editor editor = sp.edit();
				if(iAutoConnectMode == 0) {
					iAutoConnectMode = 1;
					editor.putString("autoconnect_preference_new", "1");
				}
				editor.remove("autoconnect_preference");
				editor.commit();
			}
			//
			if(sp.getBoolean("autoupdate_preference", true) && model != null && !model.mbConnected)
				checkForUpdate(sp);
			//When the last version check is older than a day, start a background check for a new version.
			long now = System.currentTimeMillis();
			// VersionCheckTask writes this timestamp only after a valid reply, so the default "0"
			// and every failed check lead to a new check on the next create. 86400 * 1000 is
			// 86,400,000 ms, one day, and fits in an int.
			long last = Long.parseLong(sp.getString("LAST_VERSION_TS", "0"));
			long diff = now - last;
			if (diff > 86400 * 1000) {
				VersionCheckTask vt = new VersionCheckTask();
				vt.product = appName;
				vt.execute();
			}
			//
			if(iAutoConnectMode > 0 && !model.mbConnected) {
				// Only a flag is set here; the connection itself starts from onResume through
				// checkDatabaseUpdate.
				autoConnectPending = true;
			}
		}
	}

	protected void initUi() {
		throw null;
	}

	protected void initCore() {
		throw null;
	}

	protected FSModelController createController() {
		throw null;
	}

	/**
	 * This callback method will be called from fragment
	 */

	@Override
	public void onItemSelected(long id) {
		throw null;
	}

	@Override
	public void onConnected() {
		super.onConnected();

		if(model!=null && model.mbConnected) {
			SharedPreferences sp = model.getSharedPreferences();

			int iAutoConnectMode = Integer.parseInt(sp.getString("autoconnect_preference_new", "0"));

			// In mode 2, m_bStartInstrumentation is set and opening item 4 is posted to the main
			// looper, so it runs after this callback has returned rather than inside it.
			if(iAutoConnectMode == 2 && !autoConnectStarted) {
				model.m_bStartInstrumentation = true;

				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						onItemSelected(4);
					}
				});//post

				autoConnectStarted = true;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.main, menu);

		boolean bDisconnectAvailable = true;

		// Disconnect counts as available while connecting or connected; the opposite item is then
		// hidden, so exactly one of Connect and Disconnect shows.
		if(!model.mbConnecting && !model.mbConnected) bDisconnectAvailable = false;

		menu.findItem(bDisconnectAvailable ? R.id.action_connect : R.id.action_disconnect).setVisible(false);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		//If some activity exists over the MainActivity - call close current activity instead of confirm close application
		if(backHandler != null)  {
			super.onBackPressed();

			return;
		}
		//
		long now = System.currentTimeMillis();
		// For example, a first press at 10,000 ms stores that time; a second at 11,500 passes
		// 12,000 > 11,500 and exits, while one at 12,500 only shows the toast again and restarts
		// the window.
		if(lastBackPressTime + 2000 > now) {
			disconnectDevice();
			//
			BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
			if (ba != null) {
				SharedPreferences sp = model.getSharedPreferences();
				int connType = Integer.parseInt(sp.getString("connection_preference_list", "10"));
				boolean bDemo = sp.getBoolean("demo_preference", false);
				// Codes 5 and above include the Bluetooth codes 5, 10 and 11 and the USB codes 20
				// to 32. The adapter is switched off only outside demo mode, when it is enabled
				// and when the user chose bt_off_preference.
				if (!bDemo && connType >= 5 && ba.isEnabled() && sp.getBoolean("bt_off_preference", false)) {
					try {
						// This waits 200 ms on the UI thread after the disconnect call before the
						// adapter is disabled.
						Thread.sleep(200);
					} catch (Exception e) {
					}
					ba.disable();
				}
			}
			//
			if(exitToast != null) exitToast.cancel();

			// Resetting the section to -1 makes the next onResume with the two-pane layout
			// navigate to section 0 again.
			model.mCurrentSection = -1;

			super.onBackPressed();

			exitToast = null;
		}
		else {
			exitToast = Toast.makeText(getBaseContext(), getResources().getString(R.string.press_back_to_exit), Toast.LENGTH_SHORT);

			exitToast.show();
		}

		// Updated on every press, including the one that exits.
		lastBackPressTime = now;
	}
	//
	@Override
	protected void onDestroy() {
		super.onDestroy();
		//
		if(releasable != null) releasable.release();
	}
	//
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int iId = item.getItemId();

		if(iId == R.id.action_connect) { //Connect selected
			if(model == null) showErrorDialog(-11);
			else model.writeLog("Main Activity", "Connect button pressed");
			//
			final SharedPreferences sp = model.getSharedPreferences();
			//
			if (sp.getBoolean("demo_preference", false)) {
				FSGUIEvent e = new FSGUIEvent();
				e.mLabel = getDemoLabel();
				e.mType = FSGUIEvent.F_TYPE_FB_REQUIRED | FSGUIEvent.F_TYPE_LABEL;
				e.mButtons = FSGUIEvent.F_BUTTON_YES | FSGUIEvent.F_BUTTON_NO;

				GuiEventDialogFragment.create(e, "DEMO_WARNING_CALLBACK", new GuiEventDialogFragment.ResultCallback() {
					@Override
					public void onResult(int res, int p1, int p2, String data) {
						if(res == 1) {
							SharedPreferences.Editor ed = sp.edit();
							ed.putBoolean("demo_preference", false);
							ed.commit();
						}
						//
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								connectToDevice();
							}
						});//post
					}
				}).show(getFragmentManager(), "action");
			}
			else new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						connectToDevice();
					}//End of run
			});//post
			//
			return(true);
		}
		else if(iId == R.id.action_disconnect) { //Disconnect selected
			FSGUIEvent e = new FSGUIEvent();
			e.mLabel = getResources().getString(R.string.disconnect_confirm);
			e.mType = FSGUIEvent.F_TYPE_FB_REQUIRED | FSGUIEvent.F_TYPE_LABEL;
			e.mButtons = FSGUIEvent.F_BUTTON_YES | FSGUIEvent.F_BUTTON_NO;

			// The device is disconnected only on confirmation; the menu is then rebuilt so Connect
			// shows again.
			GuiEventDialogFragment.create(e, "DISCONNECT_WARNING_CALLBACK", new GuiEventDialogFragment.ResultCallback() {
				@Override
				public void onResult(int res, int p1, int p2, String data) {
					if(res == 1) {
						disconnectDevice();
						//
						invalidateOptionsMenu();
					}
				}
			}).show(getFragmentManager(), "action");
			//
			return(true);
		}
		else if(iId == R.id.action_settings) { //Settings selected
			openSettings();
			
			return(true);
		}
		
		return (super.onOptionsItemSelected(item));
	}//End of onOptionsItemSelected
	//
	@Override
	protected void onResume() {
		super.onResume();
		//
		if(initialized == true) {
			// Navigation to section 0 happens once, while the section is still negative; in the
			// single-pane layout the section stays at -1.
			if(model.mCurrentSection < 0) {
				model.mCurrentSection = 0;

				navigateTo(0, true);
			}
		}
		else model.mCurrentSection = -1;

		// Besides the cache warning, this starts any auto-connect left pending by onCreate.
		checkDatabaseUpdate();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		//
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					installDownloadedApk();
				}
				else Toast.makeText(getBaseContext(), "No access to storage", Toast.LENGTH_LONG).show();
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					String sPath = getApkPath();
					if(sPath != null) {
						File f = new File(sPath);
						f.delete();
					}
				}//End of if
				else Toast.makeText(getBaseContext(), "No access to storage", Toast.LENGTH_LONG).show();
				break;
			}
		}//End of switch
	}

	/**
	 * The method returns 0 on every path. Within a day of a recorded "No", no dialog is shown.
	 * Only declining writes LAST_VERSION_ASK_INSTALL_TS, so accepting does not start the one-day
	 * pause. The path argument is used only to change the file's read permission; the install
	 * itself finds the file through getApkPath.
	 */
	protected int promptInstall(String path) {
		if(model != null) {
			SharedPreferences sp = model.getSharedPreferences();
			long now = System.currentTimeMillis();
			long last = Long.parseLong(sp.getString("LAST_VERSION_ASK_INSTALL_TS", "0"));
			long diff = now - last;
			if (diff < 86400 * 1000) return 0;
		}
		//
		FSGUIEvent e = new FSGUIEvent();
		e.mText = getResources().getString(R.string.install_update);
		e.mType = FSGUIEvent.F_TYPE_FB_REQUIRED | FSGUIEvent.F_TYPE_TEXT;
		e.mButtons = FSGUIEvent.F_BUTTON_YES | FSGUIEvent.F_BUTTON_NO;

		File f = new File(path);
		// Passing false for ownerOnly makes the file readable by every user, not just its owner.
		f.setReadable(true, false);

		GuiEventDialogFragment.create(e, "APP_INSTALL_CALLBACK", new GuiEventDialogFragment.ResultCallback() {
			@Override
			public void onResult(int res, int p1, int p2, String data) {
				if(res == 1) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						int permissionCheck = ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.READ_EXTERNAL_STORAGE);

						if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
							// The request goes to the model's current activity, and the answer
							// comes back through onRequestPermissionsResult with code 1.
							ActivityCompat.requestPermissions(CoreActivity.getModel().getCurrentActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
						}
						else installDownloadedApk();
					}
					else installDownloadedApk();
				}
				else {
					if(model != null) {
						SharedPreferences sp = model.getSharedPreferences();
						SharedPreferences.Editor editor = sp.edit();
						editor.putString("LAST_VERSION_ASK_INSTALL_TS", Long.toString(System.currentTimeMillis()));
						editor.commit();
					}
				}
			}
		}).show(getFragmentManager(), "action");
		//
		return (0);
	}

	/**
	 * Returns -1 when getApkPath finds no valid file. Otherwise it starts the package installer
	 * and finishes this activity.
	 */
	protected int installDownloadedApk() {
		String sApkPath = getApkPath();
		if(sApkPath == null) return -1;

		File pathToApk = new File(sApkPath);

		Intent intent = new Intent(Intent.ACTION_VIEW);

		intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		Uri uriForFile;
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
			uriForFile = FileProvider.getUriForFile(getBaseContext(), getPackageName()+".fileprovider", pathToApk);
		else
			uriForFile = Uri.fromFile(pathToApk);

		intent.setDataAndType(uriForFile, "application/vnd.android.package-archive");

		startActivity(intent);
		//
		finish();
		//
		return(0);
	}

	/**
	 * The name is the downloads path, then appName, then LAST_VERSION, then ".apk". The path is
	 * returned only if its canonical parent is the downloads folder itself, so a version string
	 * holding separators or ".." that leads elsewhere gives null.
	 */
	protected String getApkPath() {
		SharedPreferences sp = model.getSharedPreferences();
		if(sp != null) {
			String sVersion = sp.getString("LAST_VERSION", null);
			if(sVersion != null) {
				String sPath = AppUtils.getDownloadsPath() + appName + sVersion + ".apk";
				if(isInDownloadsFolder(new File(sPath)))
					return(sPath);
			}
		}

		return(null);
	}

	/**
	 * Canonical paths resolve "..", "." and symbolic links before the parent directory is
	 * compared; an IOException counts as outside the folder.
	 */
	private boolean isInDownloadsFolder(File f) {
		try {
			File base = new File(AppUtils.getDownloadsPath()).getCanonicalFile();
			File parent = f.getCanonicalFile().getParentFile();
			return parent != null && parent.equals(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Branches on AppUtils.compareVersions(current, stored latest). With a result of 1, an
	 * existing file leads to the install prompt and a missing one to the download prompt. With 0,
	 * an existing file is deleted. A negative result does nothing. The method always returns 0.
	 */
	protected int checkForUpdate(SharedPreferences sp) {
		String sLastVersion = sp.getString("LAST_VERSION", null);

		if(sLastVersion != null && !sLastVersion.isEmpty()) {
			PackageInfo pInfo = null;
			String sCurrentVersion = null;
			try {
				// If the package lookup fails, sCurrentVersion stays null and is passed to
				// compareVersions as it is.
				pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				sCurrentVersion = pInfo.versionName;
			} catch (Exception e) {
			}
			//
			int iCompare = AppUtils.compareVersions(sCurrentVersion, sLastVersion);
			if(iCompare >= 0) {
				String sDownloadFolder = AppUtils.getDownloadsPath();
				String sFileName = appName + sLastVersion + ".apk";
				String sFileUrl = sp.getString("LAST_VERSION_URL", null);
				//
				String sChangelogUrl = sp.getString("SPREF_LAST_VERSION_CHANGELOG_URL", null);
				//
				File f = new File(sDownloadFolder + sFileName);
				// A path outside the downloads folder is dropped before any check or delete on the
				// file.
				if(!isInDownloadsFolder(f)) return 0;
				if(f.exists()) {
					if(iCompare == 1) promptInstall(sDownloadFolder + sFileName);
					else {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							int permissionCheck = ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

							if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
								// From API 23, deleting asks for write permission first; on grant,
								// code 2 rebuilds the path through getApkPath and deletes the file
								// there.
								ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
							}
							else f.delete();
						}
						else f.delete();
					}
				}//End of if(f.exists())
				else {
					//
					if(iCompare == 1) //Newer version availble.
						askDownloadUpdate(sp, sCurrentVersion, sLastVersion, sFileUrl, sChangelogUrl, sDownloadFolder + sFileName);
				}
			}//End of if(iCompare >= 0)
		}//End of if(sLastVersion != null && !sLastVersion.isEmpty())
		return 0;
	}//End of checkForUpdate

	/**
	 * Shows the download prompt at most once a day through LAST_VERSION_ASK_DOWNLOAD_TS. Unlike
	 * the install prompt, the timestamp is written whenever the dialog is shown, whatever the
	 * answer. The text joins core resource strings, both version strings and a %%l(label)(url)
	 * entry built from the changelog URL.
	 */
	protected int askDownloadUpdate(SharedPreferences sp, String sCurrentVersion, String sLastVersion, final String sFileUrl, String sChangelogUrl, final String sFilePath) {
		long now = System.currentTimeMillis();
		long last = Long.parseLong(sp.getString("LAST_VERSION_ASK_DOWNLOAD_TS", "0"));
		long diff = now - last;
		//
		if (diff < 86400 * 1000) return 0;
		//
		FSGUIEvent e = new FSGUIEvent();
		e.mText = model.loadResourceFromCore(2204);
		e.mText += ": " + sLastVersion + ". ";
		e.mText += model.loadResourceFromCore(10227);
		e.mText += ": " + sCurrentVersion + ".\n";
		e.mText += "%%l(" + getResources().getString(R.string.changelog) + ")(" + sChangelogUrl + ")\n\n";
		e.mText += model.loadResourceFromCore(2207);
		e.mType = FSGUIEvent.F_TYPE_FB_REQUIRED | FSGUIEvent.F_TYPE_TEXT;
		e.mButtons = FSGUIEvent.F_BUTTON_YES | FSGUIEvent.F_BUTTON_NO;

		GuiEventDialogFragment.createWithActivity(e, "APP_DOWNLOAD_CALLBACK", new GuiEventDialogFragment.ResultCallback() {
			@Override
			public void onResult(int res, int p1, int p2, String data) {
				if (res == 1) {
					// A result of 1 opens the stored file URL with ACTION_VIEW, so the download
					// itself is handled by whichever app takes that URL.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sFileUrl));
					CoreActivity.getModel().getCurrentActivity().startActivity(intent);
				}
			}//End of onResult
		}, this).show(getFragmentManager(), "action");
		//
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("LAST_VERSION_ASK_DOWNLOAD_TS", Long.toString(System.currentTimeMillis()));
		editor.commit();
		//
		return 0;
	}

	protected void openSettings() {
		throw null;
	}

	protected String getDemoLabel(){ throw null; }

	//
	private class VersionCheckTask extends AsyncTask<Void, Void, Void> {
		String product;

		@Override
		protected Void doInBackground(Void... params) {
			HttpClient hc = new HttpClient();
			String sApiUrl;
			String sRequest = null;
			try {
				sRequest = "product=";
				sRequest += product;
				sRequest += "&version=1";
				sApiUrl = "https://vendor.example/api/last_version_la.php";
			}
			catch (Exception e) {
				sApiUrl = null;
			}
			//
			if(sRequest != null && sApiUrl != null && model != null) {
				HttpClient.HttpResponse hr = hc.postRequest(sApiUrl, sRequest);
				if(hr != null && hr.kind == HttpClient.HttpResponse.HTTP) {
					SharedPreferences sp = model.getSharedPreferences();
					//
					if(hr.statusCode == 200 && hr.body.length() > 10) {
						String[] ss = hr.body.split("&");
						if(ss.length > 3 && ss[0].compareTo(product) == 0 && sp != null) {
							SharedPreferences.Editor editor = sp.edit();
							//
							editor.putString("LAST_VERSION", ss[1]);
							editor.putString("LAST_VERSION_URL", ss[2]);
							//
							editor.putString("SPREF_LAST_VERSION_CHANGELOG_URL", ss[3]);
							//
							editor.putString("LAST_VERSION_TS", Long.toString(System.currentTimeMillis()));
							editor.commit();
						}
					}
				}
			}
			//
			return (null);
		}//End of doInBackground
	}

	/**
	 * With the cache warning, a result of 1 clears the cache and 2 removes the check. Any answer
	 * then lets a pending auto-connect go ahead. Without the warning, the pending connect starts
	 * at once. In both cases the flag is cleared so it connects only once.
	 */
	protected void checkDatabaseUpdate() {
		if(model != null && model.isClearCacheRequired()) {
			FSGUIEvent e = new FSGUIEvent();
			e.mLabel = getResources().getString(R.string.db_update_warning);
			e.mType = FSGUIEvent.F_TYPE_FB_REQUIRED | FSGUIEvent.F_TYPE_LABEL;
			e.mButtons = FSGUIEvent.F_BUTTON_YES | FSGUIEvent.F_BUTTON_NO | FSGUIEvent.F_BUTTON_FORGET;

			GuiEventDialogFragment.create(e, "DB_UPDATE_WARNING_CALLBACK", new GuiEventDialogFragment.ResultCallback() {
				@Override
				public void onResult(int res, int p1, int p2, String data) {
					if (res == 1) {
						if (model != null) model.clearCache();
					}
					else if (res == 2) {
						if (model != null) model.removeClearCacheCheck();
					}
					//
					if(autoConnectPending) {
						connectToDevice();
						autoConnectPending = false;
					}
				}//End of onResult
			}).show(getFragmentManager(), "action");
		}//End of if(model.isClearCacheRequired())
		else if(autoConnectPending) {
			connectToDevice();

			autoConnectPending = false;
		}
	}

	protected void initResources() {
		releasable.start(helper);
	}

	//
	private void disconnectDevice() {
		if(model != null) {
			if(model.mbPM) model.stopPMCore();
			//
			model.disconnect();
		}
	}
	//
	private void connectToDevice() {
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		}catch(Exception e){}

		// Logs the app version and device model once per attempt; if package info is missing,
		// error -11 is shown.
		if(model != null && pInfo != null)
			model.writeLog("Main Activity", "v" + pInfo.versionName + " (" + pInfo.versionCode + ")" + ", Android SDK code: " + android.os.Build.VERSION.SDK_INT + ", device manufacturer: " + android.os.Build.MANUFACTURER + ", device name: " + android.os.Build.MODEL);
		else showErrorDialog(-11);
		//
		BluetoothDevice btd = null;
		String sPairedDeviceName = null;
		String sPairedDeviceMAC = null;
		Set<BluetoothDevice> pd = null;
		//
		SharedPreferences sp = model.getSharedPreferences();
		//
		boolean bDemo = sp.getBoolean("demo_preference", false);
		boolean bDebug = sp.getBoolean("debug_preference", false);
		boolean bMetrics = sp.getBoolean("measurement_preference", true);
		//
		String sDevAddr = sp.getString("wifi_ip_preference", "192.168.0.10");
		int iDevPort = 35000;
		//
		try {
			// A port preference that does not parse keeps 35000.
			iDevPort = Integer.parseInt(sp.getString("wifi_port_preference", "35000"));
		}
		catch (Exception e){
		}
		//
		int iMScanSupport = Integer.parseInt(sp.getString("mscan_support_preference_list", "255"));
		//
		String sHostBTAddress = sp.getString("bt_addr_preference", null);
		//
		BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
		// The default type is "10" (Bluetooth) when an adapter exists, else "1" (Wi-Fi), as the
		// inline note says.
		int connType = Integer.parseInt(sp.getString("connection_preference_list", ba != null?"10":"1")); //"10" - bluetooth, "1" - WiFi
		//
		if(!bDemo && connType >= 5 && connType <= 11) {
			if(sp.getBoolean("bt_on_preference", false)) {
				//Wait up to 2 seconds for the bluetooth adapter to become enabled
				long now = System.currentTimeMillis();
				long started = now;
				while (ba == null || !ba.isEnabled()) {
					now = System.currentTimeMillis();
					//
					if(now - started < 2000) {
						try {
							Thread.sleep(100);
						}catch(Exception e){}
					}
					else break;
				}
			}//End of if(sp.getBoolean("bt_on_preference", false))
		}
		//
		if(ba != null) {
			pd = ba.getBondedDevices();
			//
			String sPairedDeviceSavedMAC = sp.getString("bluetooth_mac_preference", null);
			// Length 17 matches the colon-separated form of six hex pairs. The display name
			// repeats the MAC as "MAC  (MAC)".
			if(sPairedDeviceSavedMAC != null && sPairedDeviceSavedMAC.length() == 17) {
				sPairedDeviceMAC = sPairedDeviceSavedMAC;
				sPairedDeviceName = sPairedDeviceSavedMAC + "  ("+sPairedDeviceSavedMAC+")";
				btd = ba.getRemoteDevice(sPairedDeviceMAC);
			}//End of if(sPairedDeviceSavedMAC != null && sPairedDeviceSavedMAC.length() == 17)
			//
			if(!pd.isEmpty()) {
				if(btd == null) {
					//When no settings in preferences - try to found first OBD device in paired list
					for(BluetoothDevice d : pd) {
						String sDeviceName = d.getName();
						String sDeviceMAC  = d.getAddress();
						if(sDeviceName != null && sDeviceMAC != null) {
							if(sDeviceName.contains("OBD")) {
								if(sDeviceName == null) sDeviceName = sDeviceMAC;
								sPairedDeviceName = sDeviceName;
								sPairedDeviceMAC = sDeviceMAC;
								btd = d;
								//
								break;
							}//End of if(sDeviceName.contains("OBD"))
						}//End of if(sDeviceName != null && sDeviceMAC != null)
					}//End of for
					//
					if(btd == null) { //No OBD device found - use the first paired one
						btd = pd.iterator().next();
						//
						sPairedDeviceName = btd.getName();
						sPairedDeviceMAC = btd.getAddress();
						//
						if (sPairedDeviceName == null) sPairedDeviceName = sPairedDeviceMAC;
					}
				}//End of if(btd == null)
				//
				if(sHostBTAddress != null) {
					for(BluetoothDevice d : pd) {
						String sDeviceName = d.getName();
						String sDeviceMAC  = d.getAddress();
						if(sDeviceMAC.equalsIgnoreCase(sHostBTAddress)) {
							if(sDeviceName == null) sDeviceName = sDeviceMAC;
							sPairedDeviceName = sDeviceName;
							sPairedDeviceMAC = sDeviceMAC;
							btd = d;
							//
							break;
						}//End of if(sDeviceMAC.equalsIgnoreCase(sHostBTAddress))
					}//End of for
				}//End of if(sHostBTAddress != null) {
			}//End of if(!pd.isEmpty())
		}//End of if(ba != null)
		//
		boolean bMissingDevice = false;
		//
		switch(connType) {
			// Wi-Fi counts as missing when the address is empty or the port lies outside 1 to
			// 65534.
			case 1:
				bMissingDevice = (sDevAddr == null || sDevAddr.isEmpty() || iDevPort <= 0 || iDevPort >= 65535);
				break;
			// The channel is set up with the original code, then connType becomes 6 before
			// model.connect. For example, code 11 calls setupBTChannel(btd, 11) and then
			// connect(..., 6, ...). The USB cases also switch to 6, with fixed name and MAC
			// labels.
			case 10: //Bluetooth
			case 11:
				bMissingDevice = (ba == null || btd == null || sPairedDeviceName == null || sPairedDeviceName.isEmpty() || sPairedDeviceMAC == null || sPairedDeviceMAC.isEmpty());
				//
				if(!bMissingDevice) { //Stop discovery
					ba.cancelDiscovery();
					model.setupBTChannel(btd, connType);
					//
					connType = 6;
				}
				break;
			// The USB setup methods must return 1; any other value marks the device as missing.
			case 20: //Usb Prolific
				String sUsbPLSpeed = sp.getString("usb_baudrate_preference_list", "38400");
				bMissingDevice = model.setupUSBPLChannel(sUsbPLSpeed) != 1;
				//
				sPairedDeviceMAC = "USB Prolific";
				sPairedDeviceName = "USB Prolific";
				//
				connType = 6;
				break;
			case 25: //Usb Prolific G
				String sUsbPLGSpeed = sp.getString("usb_baudrate_preference_list", "38400");
				bMissingDevice = model.setupUSBPLGChannel(sUsbPLGSpeed) != 1;
				//
				sPairedDeviceMAC = "USB Prolific G";
				sPairedDeviceName = "USB Prolific G";
				//
				connType = 6;
				break;
			case 30: //Usb ftdi
				bMissingDevice = model.setupUSBFTDIChannel() != 1;
				//
				sPairedDeviceMAC = "USB FTDI";
				sPairedDeviceName = "USB FTDI";
				//
				connType = 6;
				break;
			case 31: //Usb ch340
				bMissingDevice = model.setupUSBCH34xChannel() != 1;
				//
				sPairedDeviceMAC = "USB CH34x";
				sPairedDeviceName = "USB CH34x";
				//
				connType = 6;
				break;
			case 32: //Usb FELHR
				bMissingDevice = model.setupUSBFelhrChannel() != 1;
				//
				sPairedDeviceMAC = "USB Felhr";
				sPairedDeviceName = "USB Felhr";
				//
				connType = 6;
				break;
			// Code 5 is passed on unchanged and needs a name and MAC, but not a BluetoothDevice
			// object.
			case 5: //BT
				bMissingDevice = ba==null || sPairedDeviceName == null || sPairedDeviceName.isEmpty() || sPairedDeviceMAC == null || sPairedDeviceMAC.isEmpty();
				break;
			// Any code not listed, for example 2, is treated as missing a device.
			default: bMissingDevice = true;
		}//End of switch(connType)
		//
		if(bMissingDevice && !bDemo) {
			FSGUIEvent e = new FSGUIEvent();
			e.mLabel = getResources().getString(R.string.device_not_selected);
			e.mType = FSGUIEvent.F_TYPE_LABEL;
			e.mButtons = FSGUIEvent.F_BUTTON_OK;
			//
			GuiEventDialogFragment.create(e, null, null).show(getFragmentManager(), "action");
		}
		else {
			setProgressBarIndeterminateVisibility(true);
			//
			model.mbConnecting = true;
			model.miProgress = 1;
			//
			onProgressChanged();
			//
			model.connect(bDemo, bDebug, bMetrics, connType, sPairedDeviceName, sPairedDeviceMAC, sDevAddr, iDevPort, iMScanSupport);
			//
			invalidateOptionsMenu();
		}
	}//connectToDevice
	//
}//End of MainActivity
