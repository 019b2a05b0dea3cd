/*
 * Plays the Android system's part for the demo app under Robolectric, and other tests share these
 * helpers. launch clears the static state a new process would not have and pushes the launcher
 * activity onto the shared stack. follow then alternates idle with starting queued intents and
 * destroying finishing activities, until the main looper has been quiet for 300 ms. until polls a
 * condition with the same idle steps, because the engine answers from its own thread. texts and
 * png read the settled screen back out.
 */
package com.norledor.forscandemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.norledor.forscancore.CoreActivity;
import com.norledor.forscancore.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import engine.Adapter;
import engine.Engine;

/**
 * The host's part, as Android does it, for the app run under Robolectric: starts the launcher
 * activity in a new process, lets it work, follows each activity it starts, prints the texts on
 * the screen it reaches and writes a picture of that screen to target/screen.png.
 * Run it with: mvn -q test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void start() throws IOException {
        // With no adapter property the run only launches and prints the first screen. A value such
        // as -Dadapter=1 sets up the adapter and connection setting before launch, so the new
        // model reads them.
        String type = System.getProperty("adapter");
        if (type != null)
            adapter(Integer.parseInt(type));
        Activity screen = launch();
        if (type != null) {
            // The connect click may start activities, so follow runs before waiting on the flag,
            // and list item 0 is opened only after connecting ends.
            shadowOf(screen).clickMenuItem(R.id.action_connect);
            follow();
            until(() -> !CoreActivity.getModel().mbConnecting);
            screen = StartTest.open(screen, 0);
        }
        System.out.println(texts(screen));
        png(screen, new File("target/screen.png"));
    }

    /**
     * The top of the deque is the activity on screen: push adds at the head and peek reads it. The
     * field is static, so launch clears it; otherwise controllers from an earlier run would stay
     * below the new launcher.
     */
    static final ArrayDeque<ActivityController<Activity>> stack = new ArrayDeque<>();

    /** Starts the app as a new process does, and returns the activity it settles on. */
    public static Activity launch() {
        stack.clear();
        // Both static fields are cleared so the next activity sees no model or initialized state
        // left from an earlier launch, as in a new process.
        ReflectionHelpers.setStaticField(CoreActivity.class, "model", null);
        ReflectionHelpers.setStaticField(CoreActivity.class, "initialized", false);
        // the FileProvider's paths, which it keeps per process, are those of this run's folders
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        Engine.reset();
        storage();
        // an installed app is signed
        Application app = RuntimeEnvironment.getApplication();
        // The package info's signatures are replaced with one fixed signature before any activity
        // starts, so code that reads the app's signature finds one.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] { new Signature("0123456789abcdef") };
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SplashScreenActivityDemo.class);
        // Only the launcher is started here; follow then starts whatever it goes on to ask for and
        // returns the settled top.
        stack.push(start(launcher));
        return follow();
    }

    /**
     * Gives the phone the OBD adapter stand-in for a connection type (the adapter's server for
     * WiFi, the bonded adapter for Bluetooth, the plugged adapter with the type's chip for USB)
     * and chooses that connection in the settings, as a user does.
     */
    public static void adapter(int type) throws IOException {
        SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("connection_preference_list", "" + type);
        // Type 1 is WiFi on the loopback address, at the port Adapter.listen returns. Any other
        // type below 20 bonds a device named "OBDII", and 20 or above plugs a device. For example,
        // 31 plugs 0x1A86, and 20 or 25 fall through to 0x067B.
        if (type == 1)
            settings.putString("wifi_ip_preference", "127.0.0.1").putString("wifi_port_preference", "" + Adapter.listen());
        else if (type < 20)
            Adapter.bond("OBDII");
        else
            Adapter.plug(type == 30 ? 0x0403 : type == 31 ? 0x1A86 : type == 32 ? 0x1209 : 0x067B);
        // commit writes synchronously, so a launch or connect right after sees the new values.
        settings.commit();
    }

    /** Lets the app run until done holds, for up to 20 s (the engine works on its own thread). */
    public static boolean until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        // Each pass takes about 20 ms (two looper steps and a 10 ms sleep). The last check after
        // the loop reports the final state, which is false on timeout; callers assert on it.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end)
            idle();
        return done.getAsBoolean();
    }

    /** A device's external storage: mounted, with its public folders (Download) inside. */
    public static void storage() {
        // The public directory is the storage root itself, so Download is created directly under
        // it.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
    }

    /** The activity on top, or null when the app has closed its last one. */
    public static Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /**
     * Lets the app run until it is idle, as the system does: it starts each activity the app asks
     * for over the one on top, and when an activity finishes it destroys it and resumes the one
     * below. Returns the activity on top.
     */
    public static Activity follow() {
        Application app = RuntimeEnvironment.getApplication();
        // The whole run is capped at 10 s. A quietSince of 0 means the looper has not been seen
        // idle since the last change.
        long end = System.currentTimeMillis() + 10000;
        long quietSince = 0;
        while (System.currentTimeMillis() < end && !stack.isEmpty()) {
            idle();
            // A start through the application context is taken first; only if there is none is the
            // top activity's own start queue checked.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null)
                next = shadowOf(top()).getNextStartedActivity();
            // An intent with no component names no class to build, so it is consumed here without
            // starting anything.
            if (next != null && next.getComponent() != null) {
                // The current top is paused and stopped before the new one is set up, as when one
                // activity covers another.
                stack.peek().pause().stop();
                stack.push(start(next));
                quietSince = 0;
                continue;
            }
            boolean onTop = true;
            // The loop iterates over a copy so removing from the stack is allowed, and it runs
            // from the top down. Only the first element is the visible one that needs pause and
            // stop; a finishing activity lower down is already stopped and is only destroyed. When
            // the top goes, the one below is restarted and resumed.
            for (ActivityController<Activity> c : new ArrayList<>(stack)) {
                if (c.get().isFinishing()) {
                    if (onTop)
                        c.pause().stop();
                    c.destroy();
                    stack.remove(c);
                    if (onTop && !stack.isEmpty())
                        stack.peek().restart().start().resume();
                    quietSince = 0;
                }
                onTop = false;
            }
            // Any work left on the main looper, or any start or finish, resets the quiet timer.
            // For example, if the looper is idle at 1000, 1100 and 1350 ms, the loop ends at 1350
            // because 350 is more than 300.
            if (!shadowOf(Looper.getMainLooper()).isIdle())
                quietSince = 0;
            else if (quietSince == 0)
                quietSince = System.currentTimeMillis();
            else if (System.currentTimeMillis() - quietSince > 300)
                break;
        }
        // A null result means every activity has finished, which is how a test sees that the app
        // closed.
        return top();
    }

    /** Creates the activity the intent names and brings it to the front, as startActivity does. */
    @SuppressWarnings("unchecked")
    public static ActivityController<Activity> start(Intent intent) {
        try {
            // The activity class comes from the intent's component name. setup drives it through
            // create, start, resume and visible, and an unknown class becomes an unchecked error.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return (ActivityController<Activity>) Robolectric.buildActivity(cls, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs what is due on the main looper, and a little of what the app's threads post. */
    public static void idle() {
        // idleFor advances the looper clock by 10 ms and runs what falls due. The sleep gives
        // background threads time to post, and the final idle runs those posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The title and the texts shown on the activity's screen, and in a dialog shown over it. */
    public static String texts(Activity activity) {
        StringBuilder sb = new StringBuilder("== " + activity.getTitle() + " ==\n");
        collect(activity.getWindow().getDecorView(), sb);
        // Only the most recently created dialog is read, and only while it is showing, so a
        // dismissed one adds nothing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            sb.append("-- dialog --\n");
            collect(dialog.getWindow().getDecorView(), sb);
        }
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // A view that is not visible is skipped together with all its children, so hidden or gone
        // panels never reach the output.
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // Empty texts are skipped, and each nonempty text becomes one line; tests rely on this
            // when they match "-- dialog --\nIgnition\n".
            if (t != null && t.length() > 0)
                sb.append(t).append('\n');
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), sb);
    }

    /** Draws the activity's window into a PNG file. */
    public static void png(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Each side is at least 1 pixel, so a window that was never laid out still gives a 1 by 1
        // bitmap rather than a zero size.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Android's own TabHost and TabSpec run as they are: Robolectric's stand-ins for them keep the
     * tabs apart from the views, so that a TabHost set up in a fragment's view has no TabWidget.
     */
    @Implements(TabHost.class)
    public static class PlainTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class PlainTabSpec {
    }

    /**
     * Back as Android's Activity.onBackPressed takes it: it pops the fragment back stack first and
     * finishes only an activity with nothing to pop (Robolectric's stand-in finishes at once).
     */
    @Implements(Activity.class)
    public static class PlainBack extends ShadowActivity {
        @Implementation
        protected void onBackPressed() {
            // popBackStackImmediate may not run once the fragment state is saved, so in that case,
            // or with nothing to pop, the activity finishes instead.
            FragmentManager fragments = realActivity.getFragmentManager();
            if (fragments.isStateSaved() || !fragments.popBackStackImmediate())
                realActivity.finish();
        }
    }
}
