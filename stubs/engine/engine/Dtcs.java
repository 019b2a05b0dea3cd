package engine;

import com.norledor.forscancore.model.FSModelController;

/**
 * Stand-in for the native diagnostic engine's trouble-code part (readDTCCore and cutTemplates of
 * FSModelController). A read reports the DTCs of the car file (kind dtc) module by module through
 * the model's startDTCFromCore / addDTCFromCore / endDTCFromCore callbacks, a module without DTCs
 * as an empty group, then ends the model's busy state and its network spinner: all on the main
 * looper, after the model's readDTC has returned.
 */
final class Dtcs {
    static final String TAG = "Dtcs";

    private Dtcs() {
    }

    /** Reads the DTCs of the module with this handle (its id); 0 or the "all" record's id reads every module. */
    static void read(final FSModelController model, final long handle) {
        Engine.write(TAG, "read DTC, module " + handle);
        Engine.post(() -> report(model, handle));
    }

    private static void report(FSModelController model, long handle) {
        Car car = Engine.car();
        if (!model.mbConnected) {
            Engine.write(TAG, "not connected: no DTC read");
            log(model, FSModelController.LOG_TYPE_ERROR, "Read DTC: not connected");
        } else {
            boolean all = handle == 0;
            for (String[] m : car.all("module"))
                if (m.length > 3 && m[3].equals("all") && Long.parseLong(m[0]) == handle)
                    all = true;
            for (String[] m : car.all("module")) {
                if ((m.length > 3 && m[3].equals("all")) || (!all && Long.parseLong(m[0]) != handle))
                    continue;
                Engine.call(model, "startDTCFromCore", m[1], m[2]);
                int n = 0;
                for (String[] d : car.all("dtc")) {
                    if (d[0].equals(m[0])) {
                        Engine.call(model, "addDTCFromCore", d[1], d[2], d[3]);
                        n++;
                    }
                }
                Engine.call(model, "endDTCFromCore");
                Engine.write(TAG, m[1] + ": " + n + " DTC");
                log(model, n > 0 ? FSModelController.LOG_TYPE_WARNING : FSModelController.LOG_TYPE_OK,
                        "DTC " + m[1] + ": " + n);
            }
        }
        Engine.call(model, "setBusyFromCore", false);
        Engine.call(model, "updateNetworkOperationStatusFromCore", false);
    }

    /**
     * The text with each template before + label + after + parameter + endline replaced by its
     * label: with "%%h(", ")(" and ")", "see %%h(tip)(1F) now" gives "see tip now". A template
     * that is not closed stays as it is.
     */
    static String cutTemplates(String text, String before, String after, String endline) {
        if (text == null || before.isEmpty())
            return text;
        StringBuilder sb = new StringBuilder();
        int pos = 0;
        int i;
        while ((i = text.indexOf(before, pos)) >= 0) {
            int a = text.indexOf(after, i + before.length());
            int e = a < 0 ? -1 : text.indexOf(endline, a + after.length());
            if (e < 0)
                break;
            sb.append(text, pos, i).append(text, i + before.length(), a);
            pos = e + endline.length();
        }
        return sb.append(text.substring(pos)).toString();
    }

    private static void log(FSModelController model, int type, String text) {
        Engine.call(model, "addToLogFromCore", text, type);
    }
}
