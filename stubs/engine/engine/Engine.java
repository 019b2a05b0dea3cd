package engine;

import android.os.Handler;
import android.os.Looper;

import com.norledor.forscancore.AppUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for the native diagnostic engine: its shared state (the folders it was given, its log
 * file, the car it talks to) and the way it calls back into the app's Java model, always on the
 * main looper as the app expects. The shadows in this package route each native method here or to
 * the part of the engine that serves it.
 */
public final class Engine {
    /**
     * The engine's log file in the cache's log folder, named after the app's folder, the name the
     * Information screen copies.
     */
    public static final String LOG_NAME = new File(AppUtils.getAppDirectory()).getName() + ".log";

    static String configFolder;
    private static File logFile;
    private static PrintWriter log;
    private static Car car;

    private Engine() {
    }

    /** Forgets everything, as a new process does. */
    public static synchronized void reset() {
        closeLog();
        Pids.reset();
        configFolder = null;
        car = null;
        ShadowATModelController.reset();
        Adapter.haltAll();
    }

    /** The car of the file named by the system property engine.car, read once. */
    public static synchronized Car car() {
        if (car == null)
            car = Car.load();
        return car;
    }

    static int initialize(String config, String data, String lang) {
        configFolder = config;
        closeLog();
        openLog();
        write("Engine", "initialized, language " + lang);
        return checkResources(data, lang);
    }

    /**
     * 1 when the app has synced its data folder (assets/data) into path with the resource file of
     * the language, else not ready.
     */
    static int checkResources(String path, String lang) {
        return new File(path, "data/resources-" + lang + ".bin").isFile() ? 1 : -2;
    }

    /** Opens the engine's log: its file is made (or appended to) by the next line written. */
    static synchronized void openLog() {
        if (logFile == null && configFolder != null)
            logFile = new File(new File(configFolder, "log"), LOG_NAME);
    }

    static synchronized void closeLog() {
        if (log != null)
            log.close();
        log = null;
        logFile = null;
    }

    /** One line in the engine's log file: time, tag, text. */
    public static synchronized void write(String tag, String text) {
        if (log == null && logFile != null) {
            logFile.getParentFile().mkdirs();
            try {
                log = new PrintWriter(new FileWriter(logFile, true), true);
            } catch (IOException e) {
                log = null;
            }
        }
        if (log != null)
            log.println(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date()) + " [" + tag + "] " + text);
    }

    /** Runs r on the main looper, where the app's callbacks from the engine belong. */
    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Calls the app's callback method name (an ...FromCore method) on target, on this thread. */
    public static Object call(Object target, String name, Object... args) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(name, e.getCause() != null ? e.getCause() : e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("no callback " + name);
    }

    /** Calls the app's callback on the main looper. */
    public static void callLater(final Object target, final String name, final Object... args) {
        post(new Runnable() {
            @Override
            public void run() {
                call(target, name, args);
            }
        });
    }
}
