/*
 * Robolectric tests of the update check at start-up, against UpdateServer, whose table maps a
 * product name to its newest version, download URL and changelog URL. start() launches the app,
 * waits for the AsyncTasks the launch hands to a private background thread, and then runs their
 * results on the main looper. Between launches the tests change the server's table, the files in
 * the Download folder and the stored timestamps, and then check what the app stored, which dialog
 * it offered and which intent it started. The table is emptied after each test so that a served
 * version does not carry over into the next test.
 */
package com.norledor.forscandemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.norledor.forscancore.HttpClient;
import com.norledor.forscancore.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import update.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    static final String CHANGELOG = "https://vendor.example/changelog.html";
    /**
     * One day in milliseconds; dayOld moves a timestamp one day and one minute back, so a check
     * made once a day treats it as due.
     */
    static final long DAY = 86400 * 1000;

    @Before
    public void startServer() throws Exception {
        UpdateServer.start();
        // the file is put in the Download folder before the app starts
        AppHost.storage();
    }

    @After
    public void emptyServer() {
        UpdateServer.table.clear();
    }

    /** Starts the app (AppHost.launch) and waits for the work its start leaves to background threads. */
    static Activity start() throws InterruptedException {
        // Reset so that dialog() and the null checks see only dialogs from this start.
        ShadowDialog.reset();
        ExecutorService background = Executors.newSingleThreadExecutor();
        // AsyncTasks started during launch run on this executor; it is shut down only after
        // launch, since a shut-down executor would refuse them.
        ShadowPausedAsyncTask.overrideExecutor(background);
        Activity main = AppHost.launch();
        // awaitTermination waits for every task already taken and fails the test after 20 seconds,
        // so a task that hangs cannot block the run.
        background.shutdown();
        assertTrue(background.awaitTermination(20, TimeUnit.SECONDS));
        // Runs the results the background tasks posted to the main thread, which store preferences
        // and show dialogs.
        AppHost.idle();
        return main;
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** A day and a minute ago, in what the app stores under key. */
    static void dayOld(String key) {
        // Stored as a decimal string of milliseconds, since the app reads these keys as strings;
        // the first test parses LAST_VERSION_TS the same way.
        prefs().edit().putString(key, Long.toString(System.currentTimeMillis() - DAY - 60000)).commit();
    }

    static String product() {
        // The product name is read by reflection from a fresh MainListActivityDemo; it serves both
        // as the server table key and as the prefix of the file name.
        return ReflectionHelpers.getField(new MainListActivityDemo(), "appName");
    }

    /** Puts the product's newest version in the server's table, and returns its download URL. */
    static String serve(String version) {
        // For example, version "1.1" gives a URL ending in the product name followed by "1.1.apk",
        // the same name that downloaded() gives the file.
        String url = "https://vendor.example/files/" + product() + version + ".apk";
        UpdateServer.table.put(product(), new String[] { version, url, CHANGELOG });
        return url;
    }

    /** The version's package, as the user's download leaves it in the Download folder. */
    static File downloaded(String version) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File apk = new File(dir, product() + version + ".apk");
        // The content is only the version text; the tests here depend only on the file's name and
        // whether it exists.
        Files.write(apk.toPath(), version.getBytes());
        return apk;
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The user allows what the app asked for, and the system answers the app. */
    static void allow(Activity activity, String permission) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Fails unless the app asked for exactly this one permission; the grant and the answer
        // then follow, and the main looper runs what comes of them.
        assertArrayEquals(new String[] { permission }, asked.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        AppHost.idle();
    }

    @Test
    public void aCheckOlderThanADayStoresTheNewestVersionAndAnUnknownProductNothing() throws Exception {
        // With an empty table a start stores none of the four keys.
        start();
        for (String key : new String[] { "LAST_VERSION", "LAST_VERSION_URL", "SPREF_LAST_VERSION_CHANGELOG_URL", "LAST_VERSION_TS" })
            assertNull(key, prefs().getString(key, null));
        String url = serve("1.1");
        long before = System.currentTimeMillis();
        start();
        assertEquals("1.1", prefs().getString("LAST_VERSION", null));
        assertEquals(url, prefs().getString("LAST_VERSION_URL", null));
        assertEquals(CHANGELOG, prefs().getString("SPREF_LAST_VERSION_CHANGELOG_URL", null));
        long checked = Long.parseLong(prefs().getString("LAST_VERSION_TS", null));
        assertTrue(checked >= before && checked <= System.currentTimeMillis());
        // The newer 1.2 stays unseen while the last check is less than a day old, and is found
        // once LAST_VERSION_TS is moved back.
        serve("1.2");
        start();
        assertEquals("1.1", prefs().getString("LAST_VERSION", null));
        dayOld("LAST_VERSION_TS");
        start();
        assertEquals("1.2", prefs().getString("LAST_VERSION", null));
        // an error status without a body still comes back, with an empty body
        HttpServer bare = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A length of -1 sends the status with no body at all.
        bare.createContext("/", ex -> ex.sendResponseHeaders(503, -1));
        bare.start();
        HttpClient.HttpResponse r = new HttpClient().postRequest("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + bare.getAddress().getPort() + "/", "product=x");
        bare.stop(0);
        assertEquals(503, r.statusCode);
        // The client still returns the status, with an empty body rather than null.
        assertEquals("", r.body);
    }

    @Test
    public void aNewerVersionNotDownloadedIsOfferedOnceADayAndYesOpensItsUrl() throws Exception {
        String url = serve("1.1");
        // The first start fetches and stores version 1.1; the second start offers it in a dialog
        // that names 1.1, the running 1.0 and a changelog link.
        start();
        Activity main = start();
        String changelog = main.getString(R.string.changelog);
        assertTrue(AppHost.texts(main), AppHost.texts(main).contains(": 1.1. [10227]: 1.0.\n" + changelog));
        TextView view = dialog().findViewById(R.id.dialogText);
        Spanned text = (Spanned) view.getText();
        // The first clickable span covers exactly the changelog text, and clicking it opens the
        // CHANGELOG URL.
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals(changelog, text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
        link.onClick(view);
        assertEquals(Uri.parse(CHANGELOG), shadowOf(main).getNextStartedActivity().getData());
        // Yes opens the download URL in a viewer, since the file is not yet downloaded.
        ConnectTest.press(AlertDialog.BUTTON_POSITIVE);
        Intent download = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(Uri.parse(url), download.getData());
        // The offer is made again only after LAST_VERSION_ASK_DOWNLOAD_TS is a day old.
        start();
        assertNull(ShadowDialog.getLatestDialog());
        dayOld("LAST_VERSION_ASK_DOWNLOAD_TS");
        main = start();
        assertTrue(AppHost.texts(main).contains(changelog));
    }

    @Test
    public void aDownloadedNewerVersionIsInstalledThroughTheFileProviderAndNoIsRememberedForADay() throws Exception {
        serve("1.1");
        start();
        // With the newer package in the Download folder the app offers to install it instead of
        // downloading it.
        File apk = downloaded("1.1");
        Activity main = start();
        assertTrue(AppHost.texts(main).contains(main.getString(R.string.install_update)));
        ConnectTest.press(AlertDialog.BUTTON_POSITIVE);
        // The install intent is started only once READ_EXTERNAL_STORAGE is granted.
        allow(main, Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file is shared through the app's file provider under the download path with its own
        // name, and the read grant flag lets the installer open it.
        assertEquals("content://com.norledor.forscandemo.fileprovider/download/" + apk.getName(), install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // After starting the install the app finishes itself.
        assertTrue(main.isFinishing());
        start();
        // No stores LAST_VERSION_ASK_INSTALL_TS, which silences the offer until that time is a day
        // old.
        ConnectTest.press(AlertDialog.BUTTON_NEGATIVE);
        start();
        assertNull(ShadowDialog.getLatestDialog());
        dayOld("LAST_VERSION_ASK_INSTALL_TS");
        main = start();
        assertTrue(AppHost.texts(main).contains(main.getString(R.string.install_update)));
    }

    @Test
    public void theInstalledVersionsFileIsDeletedAfterThePermission() throws Exception {
        // The served version is the one the app already runs; its leftover package in the Download
        // folder is removed once the app may write there.
        serve("1.0");
        start();
        File apk = downloaded("1.0");
        Activity main = start();
        assertTrue(apk.exists());
        allow(main, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertFalse(apk.exists());
    }
}
