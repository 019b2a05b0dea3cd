/*
 * Fake ELM327 adapter for the tests: one daemon thread per link answers each command line ended by
 * '\r' from a fixed table and never reaches a vehicle.
 */
package engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the OBD adapter (a device): a plain ELM327-like answerer of AT commands, with its
 * answer to ATI from the car file (kind adapter). It is served over TCP on 127.0.0.1 (listen), over
 * Robolectric's Bluetooth socket pipes to a bonded device (bond; shadow BluetoothLink) and behind
 * the USB serial chip drivers, on the USB connection of a plugged device (plug; shadows UsbLink,
 * and UsbHost, which answers a permission request as the system does for a device the user has
 * allowed).
 */
public class Adapter extends Thread {
    private final InputStream in;
    private final OutputStream out;
    /** pipes do not wake their reader: poll them */
    private final boolean poll;
    private volatile boolean stopped;
    private boolean echo = true;
    /** the adapters answering now */
    private static final Set<Adapter> live = ConcurrentHashMap.newKeySet();

    Adapter(InputStream in, OutputStream out, boolean poll) {
        super("adapter");
        setDaemon(true);
        this.in = in;
        this.out = out;
        this.poll = poll;
        live.add(this);
    }

    /** What an ELM327 answers to one command line. */
    String answer(String line) {
        String c = line.replace(" ", "").toUpperCase(Locale.ROOT);
        if (!c.startsWith("AT"))
            return c.isEmpty() ? "?" : "NO DATA";
        c = c.substring(2);
        if (c.equals("Z") || c.equals("WS")) {
            echo = true;
            return "\r" + Engine.car().first("adapter")[0];
        }
        if (c.equals("I"))
            return Engine.car().first("adapter")[0];
        if (c.matches("E[01]")) {
            echo = c.equals("E1");
            return "OK";
        }
        // AT commands outside this list, such as ATRV, get "?" here, while a real ELM327 answers
        // ATRV with the measured supply voltage.
        if (c.matches("D|[LHSM][01]|[ST]P[0-9A-C]|AT[0-2]|ST[0-9A-F]{1,2}|SH[0-9A-F]{3,6}|CAF[01]"))
            return "OK";
        return "?";
    }

    /** Reads command lines ended by '\r' and answers each, until stopped or the stream ends. */
    @Override
    public void run() {
        StringBuilder line = new StringBuilder();
        try {
            while (!stopped) {
                if (poll && in.available() == 0) {
                    Thread.sleep(2);
                    continue;
                }
                int c = in.read();
                if (c < 0)
                    break;
                if (c != '\r') {
                    if (c >= ' ')
                        line.append((char) c);
                    continue;
                }
                String reply = echo ? line + "\r" : "";
                reply += answer(line.toString()) + "\r\r>";
                line.setLength(0);
                for (byte b : reply.getBytes(StandardCharsets.US_ASCII))
                    out.write(b);
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // the other side has gone
        }
        live.remove(this);
    }

    void halt() {
        stopped = true;
    }

    /** Stops every adapter still answering (a new process: its links are gone). */
    static void haltAll() {
        for (Adapter a : live)
            a.halt();
    }

    // ---- how it is served

    private static ServerSocket server;

    /** The adapter on WiFi: a server on 127.0.0.1; returns its port. */
    public static synchronized int listen() throws IOException {
        if (server == null) {
            final ServerSocket s = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
            Thread accept = new Thread("adapter server") {
                @Override
                public void run() {
                    try {
                        while (true) {
                            Socket c = s.accept();
                            new Adapter(c.getInputStream(), c.getOutputStream(), false).start();
                        }
                    } catch (IOException e) {
                        // closed
                    }
                }
            };
            accept.setDaemon(true);
            accept.start();
            server = s;
        }
        return server.getLocalPort();
    }

    /** The adapter paired with the phone over Bluetooth, under name; Bluetooth is on. */
    public static void bond(String name) {
        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        ba.enable();
        BluetoothDevice d = ba.getRemoteDevice("00:0D:18:00:00:01");
        shadowOf(d).setName(name);
        shadowOf(ba).setBondedDevices(Collections.singleton(d));
    }

    /**
     * The adapter plugged into the phone's USB port, with a serial chip of vendorId; the user has
     * allowed the app to use it. Each byte comes in its own packet (FTDI: two status bytes first).
     */
    public static void plug(int vendorId) {
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        for (UsbDevice d : manager.getDeviceList().values())
            shadowOf(manager).removeUsbDevice(d);
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, vendorId == 0x0403 ? 3 : 1, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface intf = new UsbInterface(0, 0, "serial", 0xFF, 0, 0);
        intf.setEndpoints(new Parcelable[] {in, out});
        UsbConfiguration cfg = new UsbConfiguration(1, "serial", 0x80, 50);
        cfg.setInterfaces(new Parcelable[] {intf});
        UsbDevice dev = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, 1, 0xFF, 0, 0, "adapter",
                "OBD adapter", "1.0", new UsbConfiguration[] {cfg}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        shadowOf(manager).addOrUpdateUsbDevice(dev, true);
    }

    /** A socket to the bonded adapter: the adapter answers on its pipes once it connects. */
    @Implements(BluetoothSocket.class)
    public static class BluetoothLink extends ShadowBluetoothSocket {
        private Adapter adapter;

        @Implementation
        protected void connect() throws IOException {
            super.connect();
            adapter = new Adapter(getOutputStreamSink(), getInputStreamFeeder(), true);
            adapter.start();
        }

        @Implementation
        protected void close() throws IOException {
            if (adapter != null)
                adapter.halt();
            super.close();
        }
    }

    /** The USB connection to the plugged adapter: it answers once a driver claims the interface. */
    @Implements(UsbDeviceConnection.class)
    public static class UsbLink extends ShadowUsbDeviceConnection {
        @RealObject
        private UsbDeviceConnection real;
        private Adapter adapter;

        @Implementation
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            boolean ok = super.claimInterface(intf, force);
            UsbDevice device = ReflectionHelpers.getField(real, "mDevice");
            final boolean ftdi = device.getVendorId() == 0x0403;
            adapter = new Adapter(ReflectionHelpers.<InputStream>getField(this, "outgoingDataPipedInputStream"), new OutputStream() {
                @Override
                public void write(int b) {
                    writeIncomingData(ftdi ? new byte[] {1, 0x60, (byte) b} : new byte[] {(byte) b});
                    // wake the driver's reader now: the stock pipe lets it sleep up to a second
                    Object request = ReflectionHelpers.getField(ReflectionHelpers.getField(UsbLink.this, "dataListener"), "this$0");
                    try {
                        ReflectionHelpers.<PipedOutputStream>getField(request, "incomingDataPipedOutputStream").flush();
                    } catch (IOException e) {
                        // the reader has gone
                    }
                }
            }, true);
            adapter.start();
            return ok;
        }

        @Implementation
        protected boolean releaseInterface(UsbInterface intf) {
            if (adapter != null)
                adapter.halt();
            return super.releaseInterface(intf);
        }
    }

    /** The system's side of a permission request: granted at once for an allowed device. */
    @Implements(UsbManager.class)
    public static class UsbHost extends ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) {
            // For a device without permission this stub returns and never sends the PendingIntent,
            // while Android asks the user and then sends it with the choice in
            // EXTRA_PERMISSION_GRANTED.
            if (!hasPermission(device))
                return;
            try {
                pi.send(RuntimeEnvironment.getApplication(), 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
            } catch (PendingIntent.CanceledException e) {
                // nobody waits for the answer
            }
        }
    }
}
