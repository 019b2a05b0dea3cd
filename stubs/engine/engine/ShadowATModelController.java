/*
 * Packets and models sit in two static maps whose handles count up from 1, and reset empties both
 * and restarts the counters. The update natives return 0 unless the packet exists and the native
 * id still maps to that same model object. Only then do they apply each record by the model's
 * class; the upd variant clears the model first. getGCPacketIdsCore registers a fresh log packet,
 * a fresh progress packet and a copy of each listed component for every call, so each run gets
 * handles of its own.
 */
package engine;

import com.norledor.forscancore.model.ATModelController;
import com.norledor.forscancore.model.FSGUIEvent;
import com.norledor.forscancore.model.ac.ACBaseModelController;
import com.norledor.forscancore.model.ac.ACDTCModelController;
import com.norledor.forscancore.model.ac.ACLogModelController;
import com.norledor.forscancore.model.ac.ACProgressModelController;
import com.norledor.forscancore.model.ac.ACTableModelController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Stand-in for the native diagnostic engine (the AC part: ATModelController's natives), as a
 * Robolectric shadow. AC packets are plain Java objects kept in a registry under a long handle;
 * the engine's models are the Java models under their native ids. It fills the Java models
 * through the contract written on ACBaseModelController.
 */
@Implements(ATModelController.class)
public class ShadowATModelController {
    @RealObject
    protected ATModelController real;

    /** One AC packet. */
    public static class Packet {
        public final int len;
        public final int cmd;
        /** component index of a routed packet, component type of a creating one */
        public final int comp;
        /** name given to the component created from this packet */
        public String name;
        /** start message of an AT packet */
        public String message;
        /**
         * content applied to a model, one entry a callback: log {type, text}, progress
         * {current, total}, DTC {description}, table {group} or {name, value}
         */
        public final ArrayList<Object[]> records = new ArrayList<>();
        /** for an AT packet: the creating packets of the components its run shows, from index 2 */
        public final ArrayList<Packet> components = new ArrayList<>();

        public Packet(int len, int cmd, int comp) {
            this.len = len;
            this.cmd = cmd;
            this.comp = comp;
        }
    }

    public static final int SESSION_TEST = 1;
    public static final int SESSION_SERVICE = 2;

    private static final HashMap<Long, Packet> packets = new HashMap<>();
    private static final HashMap<Long, ACBaseModelController> models = new HashMap<>();
    private static long nextHandle = 1;
    private static int nextModelId = 1;

    /** Forgets the packets and models (Engine.reset: Robolectric does not reset our shadows). */
    public static synchronized void reset() {
        packets.clear();
        models.clear();
        nextHandle = 1;
        nextModelId = 1;
    }

    public static synchronized long register(Packet pk) {
        long h = nextHandle++;
        packets.put(h, pk);
        return h;
    }

    public static synchronized Packet packet(long p) {
        return packets.get(p);
    }

    private static synchronized ACBaseModelController model(long id) {
        return models.get(id);
    }

    private static Packet copy(Packet pk) {
        Packet c = new Packet(pk.len, pk.cmd, pk.comp);
        c.name = pk.name;
        c.message = pk.message;
        c.records.addAll(pk.records);
        c.components.addAll(pk.components);
        return c;
    }

    private static void apply(ACBaseModelController mm, Object[] r) {
        if (mm instanceof ACLogModelController)
            ((ACLogModelController) mm).addRecordFromCore((Integer) r[0], (String) r[1]);
        else if (mm instanceof ACProgressModelController)
            ((ACProgressModelController) mm).setProgressFromCore((Integer) r[0], (Integer) r[1]);
        else if (mm instanceof ACDTCModelController)
            ((ACDTCModelController) mm).addDescriptionFromCore((String) r[0]);
        else if (mm instanceof ACTableModelController) {
            if (r.length == 1)
                ((ACTableModelController) mm).addGroupFromCore((String) r[0]);
            else
                ((ACTableModelController) mm).addRowFromCore((String) r[0], (String) r[1]);
        }
    }

    @Implementation
    protected int updateAddWithPacketCore(ACBaseModelController newMM, long pNative, long sourcePacket) {
        Packet pk = packet(sourcePacket);
        if (pk == null || model(pNative) != newMM)
            return 0;
        for (Object[] r : pk.records)
            apply(newMM, r);
        return 1;
    }

    @Implementation
    protected int updateUpdWithPacketCore(ACBaseModelController newMM, long pNative, long sourcePacket) {
        Packet pk = packet(sourcePacket);
        if (pk == null || model(pNative) != newMM)
            return 0;
        newMM.clear();
        for (Object[] r : pk.records)
            apply(newMM, r);
        return 1;
    }

    @Implementation
    protected int prepareStartMessageEventCore(long p, FSGUIEvent ev) {
        Packet pk = packet(p);
        if (pk == null || pk.message == null)
            return 0;
        ev.mLabel = pk.message;
        return 1;
    }

    @Implementation
    protected long createACPacketCore(int iLen, int iCmd, int iComp) {
        return register(new Packet(iLen, iCmd, iComp));
    }

    @Implementation
    protected int getACPacketComponentCore(long p) {
        Packet pk = packet(p);
        return pk == null ? -1 : pk.comp;
    }

    @Implementation
    protected int createNativeACModelCore(ACBaseModelController mm, long p) {
        int id;
        synchronized (ShadowATModelController.class) {
            id = nextModelId++;
            models.put((long) id, mm);
        }
        Packet pk = packet(p);
        if (pk != null && pk.name != null)
            mm.setNameFromCore(pk.name);
        return id;
    }

    @Implementation
    protected void releaseACPacketCore(long p) {
        synchronized (ShadowATModelController.class) {
            packets.remove(p);
        }
    }

    @Implementation
    protected void deleteNativeACModelCore(ACBaseModelController mc) {
        synchronized (ShadowATModelController.class) {
            models.remove(mc.mNativeId);
        }
    }

    /** A log line goes to component 0 as an update packet (on the caller's thread), which the screen follows. */
    @Implementation
    protected void addToACLogCore(ACBaseModelController mc, long pNative, int level, int iMsg) {
        // engine texts are not decoded: the message shows as the marker of its number
        if (model(pNative) == mc && mc instanceof ACLogModelController)
            real.routeToComponentFromCore(ACBaseModelController.CMD_ADD,
                    Procedures.packet(ACBaseModelController.CMD_ADD, 0, null, new Object[] {level, "[" + iMsg + "]"}));
    }

    @Implementation
    protected int getSessionTest() {
        return SESSION_TEST;
    }

    @Implementation
    protected int getSessionService() {
        return SESSION_SERVICE;
    }

    /**
     * The creating packets of an AT's components: log and progress, then those the AT packet
     * lists. Unknown AT packets give null.
     */
    @Implementation
    protected long[] getGCPacketIdsCore(final ACBaseModelController c, long pNative, long p) {
        Packet at = packet(p);
        if (at == null)
            return null;
        long[] ids = new long[2 + at.components.size()];
        ids[0] = register(new Packet(0, 0, ACBaseModelController.TYPE_LOG));
        ids[1] = register(new Packet(0, 0, ACBaseModelController.TYPE_PROGRESS));
        for (int i = 0; i < at.components.size(); i++)
            ids[2 + i] = register(copy(at.components.get(i)));
        return ids;
    }
}
