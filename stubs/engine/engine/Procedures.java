/*
 * Procedure rows from the car file become empty AT packets, and routed content becomes AC packets.
 * Each packet is registered in ShadowATModelController's handle registry, and each model callback
 * is posted through Engine.callLater instead of being called on the caller's stack.
 */
package engine;

import com.norledor.forscancore.model.ATModelController;
import com.norledor.forscancore.model.FSModelController;

/**
 * Stand-in for the native diagnostic engine's procedures part (test and service procedures).
 * After a connect it reports the car file's procedures (kinds test and service) to the tests and
 * the service model with addATRecordFromCore, each with an AT packet of its own. During a run the
 * engine hands AC packets to a model's routeToComponentFromCore: 21 adds a component (the packet
 * names its type), 22 selects its tab, 23 removes it, and any other command updates it (1 adds the
 * packet's content, 2 replaces it, 4 clears it); the last three name the component's index.
 * route() is that road. The packets and the AC models are those of ShadowATModelController.
 */
public final class Procedures {
    static final String TAG = "Procedures";

    private Procedures() {
    }

    /** Reports the car's test and service procedures, on the main looper. */
    static void report(FSModelController model) {
        report(model.getTestsModel(), "test", ShadowATModelController.SESSION_TEST);
        report(model.getServiceModel(), "service", ShadowATModelController.SESSION_SERVICE);
    }

    private static void report(ATModelController at, String kind, int session) {
        for (String[] t : Engine.car().all(kind)) {
            long p = ShadowATModelController.register(new ShadowATModelController.Packet(0, 0, 0));
            Engine.write(TAG, kind + " procedure: " + t[0] + " / " + t[1]);
            Engine.callLater(at, "addATRecordFromCore", t[1], t[0], t[2], p, (long) session, true);
        }
    }

    /**
     * Hands the model a packet for component comp (its type for command 21, else its index) on the
     * main looper: name names the component that 21 adds; records are the content (see
     * ShadowATModelController.Packet).
     */
    public static void route(ATModelController at, int cmd, int comp, String name, Object[]... records) {
        Engine.callLater(at, "routeToComponentFromCore", cmd, packet(cmd, comp, name, records));
    }

    /** A new packet for routeToComponentFromCore (see route). */
    static long packet(int cmd, int comp, String name, Object[]... records) {
        ShadowATModelController.Packet pk = new ShadowATModelController.Packet(0, cmd, comp);
        pk.name = name;
        for (Object[] r : records)
            pk.records.add(r);
        Engine.write(TAG, "packet " + cmd + " to component " + comp + (name != null ? " (" + name + ")" : "")
                + ", " + records.length + " records");
        return ShadowATModelController.register(pk);
    }
}
