package usbserial;

// Stand-in helper shared by the replacements of the USB serial chip drivers (b.a.a.a_2,
// c.a.b.j, c.b.a.b_2/d_2, e.a.a.a.a.a_2, e.a.a.a.b.a_2), written from their callers: one serial
// line over Android's USB host API. It claims the first interface holding a bulk IN and a bulk
// OUT endpoint, writes with bulkTransfer on OUT, keeps a UsbRequest queued on IN from a reader
// thread (one endpoint packet at a time) and sets the line with the chip kind's control
// transfers: CH34x (vendor 0x1A86), FTDI (0x0403), Prolific (0x067B), else CDC ACM.

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SerialLink implements Runnable {
	public static final int CDC = 0, CH34X = 0x1A86, FTDI = 0x0403, PROLIFIC = 0x067B;

	private final UsbDevice device;
	private final UsbDeviceConnection connection;
	private final int kind;
	private UsbInterface usbInterface;
	private UsbEndpoint in, out;
	private UsbRequest request;
	private volatile boolean running;
	private final LinkedBlockingQueue<Byte> received = new LinkedBlockingQueue<>();

	public SerialLink(UsbDevice device, UsbDeviceConnection connection) {
		this.device = device;
		this.connection = connection;
		int vid = device.getVendorId();
		kind = (vid == CH34X || vid == FTDI || vid == PROLIFIC) ? vid : CDC;
	}

	/** The first attached device of the vendor (of any vendor for -1), or null. */
	public static UsbDevice find(UsbManager manager, int vendorId) {
		for (UsbDevice d : manager.getDeviceList().values())
			if (vendorId < 0 || d.getVendorId() == vendorId)
				return d;
		return null;
	}

	/** Asks the user for access to the device; the system broadcasts the answer with action. */
	public static void askPermission(Context context, UsbManager manager, UsbDevice device, String action) {
		Intent intent = new Intent(action).setPackage(context.getPackageName());
		manager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE));
	}

	/** Opens the device when access is granted: null without access or without a serial line. */
	public static SerialLink open(UsbManager manager, UsbDevice device) {
		if (device == null || !manager.hasPermission(device))
			return null;
		UsbDeviceConnection connection = manager.openDevice(device);
		if (connection == null)
			return null;
		SerialLink link = new SerialLink(device, connection);
		if (link.open())
			return link;
		connection.close();
		return null;
	}

	/** Claims the interface and starts reading; false when the device has no bulk IN/OUT pair. */
	public boolean open() {
		for (int i = 0; i < device.getInterfaceCount() && out == null; i++) {
			UsbInterface intf = device.getInterface(i);
			UsbEndpoint bulkIn = null, bulkOut = null;
			for (int e = 0; e < intf.getEndpointCount(); e++) {
				UsbEndpoint ep = intf.getEndpoint(e);
				if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
					continue;
				if (ep.getDirection() == UsbConstants.USB_DIR_IN)
					bulkIn = ep;
				else
					bulkOut = ep;
			}
			if (bulkIn != null && bulkOut != null && connection.claimInterface(intf, true)) {
				usbInterface = intf;
				in = bulkIn;
				out = bulkOut;
			}
		}
		if (out == null)
			return false;
		request = new UsbRequest();
		if (!request.initialize(connection, in)) {
			connection.releaseInterface(usbInterface);
			return false;
		}
		running = true;
		Thread reader = new Thread(this, "usb-serial-reader");
		reader.setDaemon(true);
		reader.start();
		return true;
	}

	/** The reader thread: each completed IN request adds its bytes to the received queue. */
	@Override
	public void run() {
		ByteBuffer packet = ByteBuffer.allocate(Math.max(in.getMaxPacketSize(), 1));
		// an FTDI chip starts every packet with two modem and line status bytes
		int skip = kind == FTDI ? 2 : 0;
		try {
			while (running) {
				packet.clear();
				if (request.queue(packet) && connection.requestWait() == request) {
					for (int i = skip; i < packet.position(); i++)
						received.add(packet.get(i));
				} else if (running)
					Thread.sleep(10);
			}
		} catch (InterruptedException | RuntimeException e) {
			// the link was closed under the waiting request
		}
		request.close();
	}

	/** Bytes received and not read yet. */
	public int available() {
		return received.size();
	}

	/**
	 * Moves up to len received bytes into buf, waiting up to timeoutMs for the first one. Returns
	 * the count, 0 when nothing came.
	 */
	public int read(byte[] buf, int len, int timeoutMs) {
		int n = 0;
		try {
			Byte b = len > 0 ? received.poll(timeoutMs, TimeUnit.MILLISECONDS) : null;
			while (b != null) {
				buf[n++] = b;
				b = n < len ? received.poll() : null;
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return n;
	}

	/** Sends len bytes of buf; returns the count sent, negative on failure. */
	public int write(byte[] buf, int len, int timeoutMs) {
		return connection.bulkTransfer(out, buf, len, timeoutMs);
	}

	/** Sets rate and framing; parity 0 none, 1 odd, 2 even; stop bits 1 or 2. */
	public boolean setLine(int baud, int dataBits, int stopBits, int parity, int timeoutMs) {
		if (kind == FTDI) {
			// divisor of the 3 MHz clock in eighths; the chip takes the eighths in its own order
			int[] eighths = {0, 3, 2, 4, 1, 5, 6, 7};
			int d8 = (24000000 + baud / 2) / baud, frac = eighths[d8 & 7];
			int value = baud >= 3000000 ? 0 : baud >= 2000000 ? 1 : (d8 >> 3) | (frac & 3) << 14;
			int index = baud >= 2000000 ? 0 : frac >> 2;
			return control(0x40, 3, value, index, timeoutMs)
					&& control(0x40, 4, dataBits | parity << 8 | (stopBits == 2 ? 2 << 11 : 0), 0, timeoutMs);
		}
		if (kind == CH34X) {
			// the rate as prescaler and divisor of the chip's clock, then the line control register
			long factor = 1532620800L / baud;
			int prescaler = 3;
			while (factor > 0xfff0 && prescaler > 0) {
				factor >>= 3;
				prescaler--;
			}
			int rate = (int) ((0x10000 - factor) & 0xff00) | prescaler | 0x80;
			int lcr = 0xC0 | (dataBits - 5) | (stopBits == 2 ? 0x04 : 0) | (parity != 0 ? 0x08 | (parity - 1) << 4 : 0);
			return control(0x40, 0x9A, 0x1312, rate, timeoutMs) && control(0x40, 0x9A, 0x2518, lcr, timeoutMs);
		}
		// CDC ACM and Prolific: SET_LINE_CODING, rate little-endian, then stop bits, parity, data bits
		byte[] coding = {(byte) baud, (byte) (baud >> 8), (byte) (baud >> 16), (byte) (baud >> 24),
				(byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits};
		return connection.controlTransfer(0x21, 0x20, 0, 0, coding, coding.length, timeoutMs) >= 0;
	}

	/** Raises or drops RTS; DTR stays raised. */
	public boolean setRts(boolean on) {
		if (kind == FTDI)
			return control(0x40, 1, on ? 0x0303 : 0x0301, 0, 1000);
		if (kind == CH34X)
			return control(0x40, 0xA4, ~(on ? 0x60 : 0x20) & 0xFF, 0, 1000); // lines are active low
		return control(0x21, 0x22, on ? 3 : 1, 0, 1000); // SET_CONTROL_LINE_STATE
	}

	/** Stops reading and gives the device back. */
	public void close() {
		running = false;
		if (request != null)
			request.cancel();
		if (usbInterface != null)
			connection.releaseInterface(usbInterface);
		connection.close();
	}

	private boolean control(int type, int req, int value, int index, int timeoutMs) {
		return connection.controlTransfer(type, req, value, index, null, 0, timeoutMs) >= 0;
	}
}
