package engine;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.norledor.forscancore.model.FSModelController;
import com.norledor.forscancore.model.OBDPidType;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the native diagnostic engine's PID part (the PID natives of FSModelController), one
 * per model. It knows the PIDs of the car file (kind pid) and converts their raw samples into
 * values; it keeps each module's PID profile; while monitoring it appends one row a tick (TICK ms
 * of the main looper's clock) to the module's buffer, from each profile PID's samples over time,
 * and hands each column's sample to the app on the main looper. The buffer serves replay, and is
 * written and read as a recording file of its own plain format (.fsl) and written as CSV. A PID's
 * types are its units (the car file's unit lines); the app's PID settings choose one, and its
 * precision and limits. A profile is written and read as a plain file named after its module.
 */
public class Pids {
    static final String TAG = "Pids";
    /** ms between two rows while monitoring */
    static final long TICK = 200;
    /** what the buffer gives for a sample it does not hold (BufferModel.isActive) */
    static final int NONE = 0xCDCDDCDC;
    /** the first line of a recording file */
    static final String FSL = "engine stand-in recording 1";
    /** the first line of a profile file */
    static final String PROFILE = "engine stand-in PID profile 1";
    /** native handles of the PIDs: FIRST + their place in the car file */
    static final long FIRST = 0x1000;

    /** The monitor running now (Engine.reset stops it, as the end of the process does). */
    private static Pids running;

    /** A PID of the car file, and what the app set for it. */
    static class Pid {
        long nativeId;
        long module;
        int id;
        String name;
        String description;
        String unit;
        double factor;
        double offset;
        int rawMin;
        int rawMax;
        int precision;
        int type;
        boolean inProfile;
        int[] samples;
        int userPrecision = -1;
        Integer userMin;
        Integer userMax;
        /** its units, {unit, factor, offset, precision}: the pid line's own, then its unit lines */
        final List<String[]> units = new ArrayList<>();
        /** the unit of its current type */
        int current;

        /** Its values are in unit i from now on (its converter chain). */
        void convert(int i) {
            String[] u = units.get(i);
            unit = u[0];
            factor = Double.parseDouble(u[1]);
            offset = Double.parseDouble(u[2]);
            precision = Integer.parseInt(u[3]);
        }

        /** The unit of a type id of this PID (its type group and the unit's place), or -1. */
        int unitOf(int typeId) {
            int i = typeId & 0xFF;
            return (typeId & ~0xFF) == type && i < units.size() ? i : -1;
        }

        double value(int raw) {
            return raw * factor + offset;
        }

        String text(int raw) {
            return String.format(Locale.US, "%." + (userPrecision >= 0 ? userPrecision : precision) + "f", value(raw));
        }
    }

    /** A recording: its columns (PIDs) and one row of raw samples a tick, with its time in ms. */
    static class Buffer {
        final long module;
        final List<Pid> columns;
        final List<int[]> rows = new ArrayList<>();
        final List<Long> times = new ArrayList<>();
        final int[][] minMax;

        Buffer(long module, List<Pid> columns) {
            this.module = module;
            this.columns = new ArrayList<>(columns);
            minMax = new int[columns.size()][];
            for (int i = 0; i < minMax.length; i++)
                minMax[i] = new int[] {Integer.MAX_VALUE, Integer.MIN_VALUE};
        }

        void add(long time, int[] row) {
            times.add(time);
            rows.add(row);
        }
    }

    private final FSModelController model;
    private final List<Pid> pids = new ArrayList<>();
    private final Map<Long, String> moduleNames = new HashMap<>();
    private long allModule = -1;
    private final Map<Long, List<Pid>> profiles = new HashMap<>();
    /** the last recording of each module */
    private final Map<Long, Buffer> recordings = new HashMap<>();
    /** the buffer in use: a module's recording or a loaded file */
    private Buffer buffer;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    /** the buffer being recorded, and when */
    private Buffer monitored;
    private long start;

    Pids(FSModelController model) {
        this.model = model;
        Car car = Engine.car();
        for (String[] m : car.all("module")) {
            moduleNames.put(Long.parseLong(m[0]), m[1]);
            if (m.length > 3 && m[3].equals("all"))
                allModule = Long.parseLong(m[0]);
        }
        for (String[] f : car.all("pid")) {
            Pid p = new Pid();
            p.nativeId = FIRST + pids.size();
            p.module = Long.parseLong(f[0]);
            p.id = Integer.parseInt(f[1]);
            p.name = f[2];
            p.description = f[3];
            p.units.add(new String[] {f[4], f[5], f[6], f[9]});
            p.convert(0);
            p.rawMin = Integer.parseInt(f[7]);
            p.rawMax = Integer.parseInt(f[8]);
            p.type = Integer.parseInt(f[10]) << 8;
            p.inProfile = f[11].equals("1");
            String[] s = f[12].trim().split("\\s+");
            p.samples = new int[s.length];
            for (int i = 0; i < s.length; i++)
                p.samples[i] = Integer.parseInt(s[i]);
            pids.add(p);
        }
        for (String[] f : car.all("unit"))
            for (Pid p : pids)
                if (p.module == Long.parseLong(f[0]) && p.id == Integer.parseInt(f[1]))
                    p.units.add(new String[] {f[2], f[3], f[4], f[5]});
    }

    /** Stops the running monitor, if any, without telling its model. */
    static void reset() {
        if (running != null)
            running.handler.removeCallbacks(running.tick);
        running = null;
    }

    Pid pid(long nativeId) {
        int i = (int) (nativeId - FIRST);
        if (i < 0 || i >= pids.size())
            throw new IllegalArgumentException("no PID " + nativeId);
        return pids.get(i);
    }

    private List<Pid> inModule(long module) {
        List<Pid> res = new ArrayList<>();
        for (Pid p : pids)
            if (module == allModule || p.module == module)
                res.add(p);
        return res;
    }

    private List<Pid> profile(long module) {
        List<Pid> res = profiles.get(module);
        if (res == null) {
            res = new ArrayList<>();
            for (Pid p : inModule(module))
                if (p.inProfile)
                    res.add(p);
            profiles.put(module, res);
        }
        return res;
    }

    /** Hands a PID to the app: to the module's list (0) or to its profile (1). */
    private void report(int inProfile, Pid p) {
        Engine.call(model, "addPidItemFromCore", inProfile, p.id, (p.module << 16) | p.id, p.nativeId, p.name,
                moduleNames.get(p.module), p.description);
    }

    // ---- the module's PIDs and profile

    int loadAll(long module) {
        for (Pid p : inModule(module))
            report(0, p);
        return 1;
    }

    int loadProfileToModule(long module) {
        profile(module);
        return 1;
    }

    int reportProfile(long module) {
        for (Pid p : profile(module))
            report(1, p);
        return 1;
    }

    /** The module's profile becomes these PIDs, in this order. */
    int updateProfile(long module, long[] items) {
        List<Pid> res = new ArrayList<>();
        for (long id : items)
            res.add(pid(id));
        profiles.put(module, res);
        Engine.write(TAG, "profile of " + moduleNames.get(module) + ": " + names(res));
        return 1;
    }

    /**
     * Writes these PIDs as a profile file of the module, named file.module name (unless it ends with
     * the module name already), as the app's load list shows the files ending with it.
     */
    int saveProfile(String file, long module, long[] items) {
        String name = moduleNames.get(module).replace('/', '_');
        if (!file.endsWith(name))
            file += "." + name;
        try (PrintWriter w = new PrintWriter(file, "UTF-8")) {
            w.println(PROFILE);
            for (long id : items)
                w.println("pid|" + pid(id).module + "|" + pid(id).id + "|" + pid(id).name);
        } catch (IOException | RuntimeException e) {
            Engine.write(TAG, "cannot write " + file + ": " + e.getMessage());
            return -1;
        }
        Engine.write(TAG, "profile saved to " + file + ", " + items.length + " PIDs");
        return 1;
    }

    /** Reads a profile file of the module's PIDs: it becomes the module's profile, handed to the app. */
    int loadProfile(long module, String file) {
        List<Pid> res = new ArrayList<>();
        try {
            List<String> lines = Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
            if (lines.isEmpty() || !lines.get(0).equals(PROFILE))
                throw new IOException("not a PID profile");
            for (String line : lines.subList(1, lines.size())) {
                String[] f = line.split("\\|");
                Pid p = find(Long.parseLong(f[1]), Integer.parseInt(f[2]));
                if (!f[0].equals("pid") || !inModule(module).contains(p))
                    throw new IOException("bad line " + line);
                res.add(p);
            }
        } catch (IOException | RuntimeException e) {
            Engine.write(TAG, "cannot load " + file + ": " + e.getMessage());
            return -1;
        }
        profiles.put(module, res);
        for (Pid p : res)
            report(1, p);
        Engine.write(TAG, "profile loaded from " + file + ": " + names(res));
        return 1;
    }

    // ---- values from raw samples

    String withUnit(long pid, int raw) {
        Pid p = pid(pid);
        return p.unit.isEmpty() ? p.text(raw) : p.text(raw) + " " + p.unit;
    }

    String text(long pid, int raw) {
        return pid(pid).text(raw);
    }

    float value(long pid, int raw) {
        return (float) pid(pid).value(raw);
    }

    float min(long pid) {
        return (float) pid(pid).value(pid(pid).rawMin);
    }

    float max(long pid) {
        return (float) pid(pid).value(pid(pid).rawMax);
    }

    /** {1, the raw sample of value}, or {0, 0} when the PID has no such raw sample. */
    int[] reverse(long pid, float value) {
        Pid p = pid(pid);
        if (p.factor == 0)
            return new int[] {0, 0};
        return new int[] {1, (int) Math.round((value - p.offset) / p.factor)};
    }

    String unit(long pid) {
        return pid(pid).unit;
    }

    /** Its types: one a unit, the current one selected. */
    OBDPidType[] types(long pid) {
        Pid p = pid(pid);
        OBDPidType[] res = new OBDPidType[p.units.size()];
        for (int i = 0; i < res.length; i++)
            res[i] = new OBDPidType(p.type | i, i == p.current, p.units.get(i)[0], p.units.get(i)[0]);
        return res;
    }

    int type(long pid) {
        return pid(pid).type | pid(pid).current;
    }

    void setType(long pid, int typeId) {
        int i = pid(pid).unitOf(typeId);
        if (i >= 0)
            pid(pid).current = i;
    }

    void setChain(long pid, int typeId) {
        int i = pid(pid).unitOf(typeId);
        if (i >= 0)
            pid(pid).convert(i);
    }

    /** What the PID is and its range in its unit. */
    String help(long pid) {
        Pid p = pid(pid);
        return p.description + ": " + p.text(p.rawMin) + " to " + p.text(p.rawMax) + (p.unit.isEmpty() ? "" : " " + p.unit);
    }

    int precision(long pid) {
        return pid(pid).userPrecision;
    }

    void setPrecision(long pid, int precision) {
        pid(pid).userPrecision = precision;
    }

    /** {1, the user's raw limit}, or {0, 0} when it has none. */
    int[] userLimit(long pid, boolean max) {
        Integer v = max ? pid(pid).userMax : pid(pid).userMin;
        return v == null ? new int[] {0, 0} : new int[] {1, v};
    }

    void setUserLimit(long pid, boolean max, int raw, boolean set) {
        if (max)
            pid(pid).userMax = set ? raw : null;
        else
            pid(pid).userMin = set ? raw : null;
    }

    // ---- monitoring

    int startBuffer(long module) {
        buffer = new Buffer(module, profile(module));
        recordings.put(module, buffer);
        return 1;
    }

    void start(long module) {
        reset();
        if (buffer == null || buffer.module != module)
            startBuffer(module);
        running = this;
        monitored = buffer;
        start = SystemClock.uptimeMillis();
        Engine.write(TAG, "monitoring " + moduleNames.get(module) + ": " + names(monitored.columns));
        log(FSModelController.LOG_TYPE_OK, "Monitoring started: " + names(monitored.columns));
        Engine.callLater(model, "setPMFromCore", true);
        handler.post(tick);
    }

    /** One row: each column's next sample over time, appended and handed to the app. */
    private void tick() {
        int n = monitored.rows.size();
        int[] row = new int[monitored.columns.size()];
        for (int c = 0; c < row.length; c++) {
            int[] s = monitored.columns.get(c).samples;
            row[c] = s[n % s.length];
        }
        monitored.add(SystemClock.uptimeMillis() - start, row);
        for (int c = 0; c < row.length; c++)
            Engine.call(model, "updatePIDsOnWrFromCore", c, row[c], monitored.columns.get(c).nativeId);
        handler.postDelayed(tick, TICK);
    }

    void stop() {
        if (running != this)
            return;
        reset();
        Engine.write(TAG, "monitoring stopped, " + monitored.rows.size() + " rows");
        log(FSModelController.LOG_TYPE_OK, "Monitoring stopped: " + monitored.rows.size() + " samples recorded");
        Engine.callLater(model, "setPMFromCore", false);
        Engine.callLater(model, "setPMStoppedFromCore");
        Engine.callLater(model, "setBusyFromCore", false);
        Engine.callLater(model, "updateNetworkOperationStatusFromCore", false);
    }

    int stopBuffer() {
        return 1;
    }

    // ---- the buffer

    /** The module's recording becomes the buffer in use, when it holds rows of the module's profile. */
    int loadDefault(long module) {
        Buffer b = recordings.get(module);
        buffer = b != null && b.columns.equals(profile(module)) ? b : null;
        return buffer != null && !buffer.rows.isEmpty() ? 1 : 0;
    }

    long size() {
        return buffer == null ? 0 : buffer.rows.size();
    }

    int columns() {
        return buffer == null ? 0 : buffer.columns.size();
    }

    int item(long line, int column) {
        if (buffer == null || line < 0 || line >= buffer.rows.size() || column < 0 || column >= buffer.columns.size())
            return NONE;
        return buffer.rows.get((int) line)[column];
    }

    /** "time of the line/time of the last line s", as the play pane shows it. */
    String time(long line) {
        if (buffer == null || line < 0 || line >= buffer.rows.size())
            return null;
        return String.format(Locale.US, "%.2f/%.2f s", buffer.times.get((int) line) / 1000.0,
                buffer.times.get(buffer.times.size() - 1) / 1000.0);
    }

    int[] minMax(int column) {
        if (buffer == null || column < 0 || column >= buffer.minMax.length)
            return new int[] {Integer.MAX_VALUE, Integer.MIN_VALUE};
        return buffer.minMax[column].clone();
    }

    void setMinMax(int column, int min, int max) {
        if (buffer != null && column >= 0 && column < buffer.minMax.length)
            buffer.minMax[column] = new int[] {min, max};
    }

    // ---- files

    /** Writes the buffer in use as a recording file: its module, its columns, then its rows. */
    int save(String file) {
        if (buffer == null || buffer.rows.isEmpty())
            return -1;
        try (PrintWriter w = new PrintWriter(file, "UTF-8")) {
            w.println(FSL);
            w.println("module|" + buffer.module);
            for (Pid p : buffer.columns)
                w.println("pid|" + p.module + "|" + p.id + "|" + p.name);
            for (int i = 0; i < buffer.rows.size(); i++) {
                StringBuilder sb = new StringBuilder("row|").append(buffer.times.get(i));
                for (int v : buffer.rows.get(i))
                    sb.append('|').append(v);
                w.println(sb);
            }
        } catch (IOException e) {
            Engine.write(TAG, "cannot write " + file + ": " + e.getMessage());
            return -1;
        }
        Engine.write(TAG, "recording saved to " + file + ", " + buffer.rows.size() + " rows");
        return 1;
    }

    /** Reads a recording file into the buffer in use and hands its columns to the app as the profile. */
    int load(String file) {
        Buffer b;
        try {
            List<String> lines = Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
            if (lines.isEmpty() || !lines.get(0).equals(FSL))
                throw new IOException("not a recording");
            List<Pid> columns = new ArrayList<>();
            long module = -1;
            List<String[]> rows = new ArrayList<>();
            for (String line : lines.subList(1, lines.size())) {
                String[] f = line.split("\\|");
                if (f[0].equals("module"))
                    module = Long.parseLong(f[1]);
                else if (f[0].equals("pid"))
                    columns.add(find(Long.parseLong(f[1]), Integer.parseInt(f[2])));
                else if (f[0].equals("row") && f.length == columns.size() + 2)
                    rows.add(f);
                else
                    throw new IOException("bad line " + line);
            }
            b = new Buffer(module, columns);
            for (String[] f : rows) {
                int[] row = new int[columns.size()];
                for (int c = 0; c < row.length; c++)
                    row[c] = Integer.parseInt(f[c + 2]);
                b.add(Long.parseLong(f[1]), row);
            }
        } catch (IOException | RuntimeException e) {
            Engine.write(TAG, "cannot load " + file + ": " + e.getMessage());
            return -1;
        }
        buffer = b;
        for (Pid p : b.columns)
            report(1, p);
        Engine.write(TAG, "recording loaded from " + file + ", " + b.rows.size() + " rows of " + names(b.columns));
        return 1;
    }

    private Pid find(long module, int id) throws IOException {
        for (Pid p : pids)
            if (p.module == module && p.id == id)
                return p;
        throw new IOException("no PID " + id + " in module " + module);
    }

    /**
     * Writes the buffer in use as CSV with the delimiter: a header of the columns when asked, then
     * a line a row with its values, led by its time in seconds when timestamps is 1.
     */
    int saveCsv(String file, boolean header, char delimiter, int timestamps) {
        if (buffer == null || buffer.rows.isEmpty())
            return -1;
        try (PrintWriter w = new PrintWriter(file, "UTF-8")) {
            if (header) {
                StringBuilder sb = new StringBuilder(timestamps == 1 ? "time (s)" : "");
                for (Pid p : buffer.columns)
                    (sb.length() > 0 ? sb.append(delimiter) : sb).append(p.unit.isEmpty() ? p.name : p.name + " (" + p.unit + ")");
                w.println(sb);
            }
            for (int i = 0; i < buffer.rows.size(); i++) {
                StringBuilder sb = new StringBuilder();
                if (timestamps == 1)
                    sb.append(String.format(Locale.US, "%.3f", buffer.times.get(i) / 1000.0));
                for (int c = 0; c < buffer.columns.size(); c++)
                    (c > 0 || timestamps == 1 ? sb.append(delimiter) : sb).append(buffer.columns.get(c).text(buffer.rows.get(i)[c]));
                w.println(sb);
            }
        } catch (IOException e) {
            Engine.write(TAG, "cannot write " + file + ": " + e.getMessage());
            return -1;
        }
        Engine.write(TAG, "CSV written to " + file + ", " + buffer.rows.size() + " rows");
        return 1;
    }

    private static String names(List<Pid> columns) {
        StringBuilder sb = new StringBuilder();
        for (Pid p : columns)
            sb.append(sb.length() > 0 ? ", " : "").append(p.name);
        return sb.toString();
    }

    private void log(int type, String text) {
        Engine.callLater(model, "addToLogFromCore", text, type);
    }
}
