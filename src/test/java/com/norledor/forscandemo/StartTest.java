/*
 * Robolectric tests of the main screen: launch with its data sync, the nine sections, where each
 * one opens on phone and tablet layouts, the about dialog, exit with back, and the licence
 * answers. open() taps a row by position and returns the activity that AppHost.follow gives back,
 * and TAGS maps each position to the tag of the fragment that position shows. SettingsTest reuses
 * open() and TAGS to reach the settings page.
 */
package com.norledor.forscandemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.widget.ImageView;
import android.widget.ListView;

import app.prefs.d_2;

import com.norledor.forscancore.CoreActivity;
import com.norledor.forscancore.MainListFragment;
import com.norledor.forscancore.AppUtils;
import com.norledor.forscancore.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Indexed by list position; positions 3, 4 and 5 share the tag "PIDS" and differ only in their
     * titles.
     */
    static final String[] TAGS = { "INFORMATION", "LOG", "DTC", "PIDS", "PIDS", "PIDS", "TESTS", "SERVICE", "SETTINGS" };

    static ListView sections(Activity main) {
        return ((MainListFragment) main.getFragmentManager().findFragmentById(R.id.main_list)).getListView();
    }

    /** Taps section id in the main list, as a user does, and lets the app run. */
    static Activity open(Activity main, int id) {
        ListView list = sections(main);
        // A tap with no row view; the position and the adapter's item id are what the list's click
        // listener receives.
        list.performItemClick(null, id, list.getAdapter().getItemId(id));
        return AppHost.follow();
    }

    @Test
    public void launchSyncsDataInitialisesTheEngineAndListsNineSections() {
        Activity main = AppHost.launch();
        assertTrue(main instanceof MainListActivityDemo);
        // data/dbid.txt being present after launch shows that the resource sync finished.
        assertTrue(new File(main.getFilesDir(), "data/dbid.txt").isFile());
        assertNotNull(CoreActivity.getModel());
        ListView list = sections(main);
        assertEquals(9, list.getAdapter().getCount());
        String[] names = main.getResources().getStringArray(R.array.sections);
        String texts = AppHost.texts(main);
        assertTrue(texts.contains(names[0]) && texts.contains(main.getResources().getStringArray(R.array.sectionDescriptions)[0]));
        // The first row shows its section icon, not only its texts.
        assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.sectionIcon)).getDrawable());
        // a copy that fails (a folder stands in its way) is reported, and leaves no data id, so the next start copies all again
        File data = new File(main.getFilesDir(), "data");
        // Both files are removed so that the call below must copy resources-en.bin again and meet
        // the folder.
        new File(data, "dbid.txt").delete();
        new File(data, "resources-en.bin").delete();
        assertTrue(new File(data, "resources-en.bin/in-the-way").mkdirs());
        assertFalse(AppUtils.syncResources(main.getAssets(), "data", main.getFilesDir().getPath(), "en"));
        assertFalse(new File(data, "dbid.txt").exists());
    }

    @Test
    public void eachSectionOpensInTheDetailScreenAndUpReturns() {
        Activity main = AppHost.launch();
        for (int id = 0; id < 9; id++) {
            Activity detail = open(main, id);
            assertTrue(detail instanceof MainDetailActivityDemo);
            // indexOf returns id only when the title is the one expected for that position and -1
            // otherwise, so this checks the title; the message names the section.
            assertEquals(main.getResources().getStringArray(R.array.sections)[id] + "", id, 
                    indexOf(detail.getTitle().toString(), id));
            Fragment page = detail.getFragmentManager().findFragmentByTag(TAGS[id]);
            assertNotNull(page);
            assertTrue(page.isVisible());
            // Up from the detail screen must return to the very same main activity.
            shadowOf(detail).clickMenuItem(android.R.id.home);
            assertEquals(main, AppHost.follow());
        }
    }

    private static int indexOf(String title, int id) {
        // Titles in list order; the three PIDS positions share a tag but each has its own title.
        int[] titles = { R.string.title_information, R.string.title_log, R.string.title_dtc, R.string.title_pids_3,
                R.string.title_pids_4, R.string.title_pids_5, R.string.title_tests, R.string.title_service,
                R.string.title_settings };
        return title.equals(AppHost.top().getString(titles[id])) ? id : -1;
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onATabletEachSectionOpensBesideTheList() {
        Activity main = AppHost.launch();
        // The sw600dp qualifier selects the two-pane layout; detail_container is present only
        // there.
        assertNotNull(main.findViewById(R.id.detail_container));
        for (int id = 0; id < 9; id++) {
            // On a tablet no new activity starts: open returns the main activity, and the page
            // sits in fragment_container.
            assertEquals(main, open(main, id));
            Fragment page = main.getFragmentManager().findFragmentByTag(TAGS[id]);
            assertNotNull(page);
            assertTrue(page.isVisible());
            assertEquals(R.id.fragment_container, page.getId());
        }
    }

    @Test
    public void infoMenuShowsTheAboutDialog() {
        Activity main = AppHost.launch();
        // This menu item opens the about dialog, whose texts are then searched.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        AppHost.follow();
        String texts = AppHost.texts(main);
        assertTrue(texts, texts.contains(main.getString(R.string.app_name)));
        // The texts hold the app's version, the engine's kernel version and the demo message.
        assertTrue(texts, texts.contains(" v1.0"));
        assertTrue(texts, texts.contains(CoreActivity.getModel().getKernelVersion()));
        assertTrue(texts, texts.contains(main.getString(R.string.message_app_demo)));
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        Activity main = AppHost.launch();
        // The first back press only shows the press_back_to_exit toast and the app stays.
        main.onBackPressed();
        assertEquals(main.getString(R.string.press_back_to_exit), ShadowToast.getTextOfLatestToast());
        assertEquals(main, AppHost.follow());
        // The clock is not moved in between, so this second press falls within two seconds and the
        // app exits: follow returns null.
        main.onBackPressed();
        assertNull(AppHost.follow());
    }

    @Test
    public void licenceRefusedAsNotLicensedLeavesTheDemoRunningOtherAnswersShowTheError() {
        Activity main = AppHost.launch();
        // The licence check at launch stores a lastResponse and logs its answer, but the demo
        // keeps running and shows no dialog.
        assertTrue(main.getSharedPreferences("com.norledor.forscancore.license", 0).contains("lastResponse"));
        assertTrue(ShadowLog.getLogsForTag("FSLITE_LOG_TAG").stream().anyMatch(l -> l.msg.equals("Allowed 561")));
        assertFalse(main.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());

        // After each call on this listener, AppHost.follow lets the app run before the screen
        // texts are searched for the expected error.
        d_2 listener = ReflectionHelpers.getField(main, "helper");
        listener.a(291);
        AppHost.follow();
        assertTrue(AppHost.texts(main).contains(main.getString(R.string.init_error_101)));
        listener.c(3);
        AppHost.follow();
        assertTrue(AppHost.texts(main).contains(main.getString(R.string.init_error_generic)));
    }
}
