package b.a.a;

// Stand-in for the CH34x (CH340/CH341) USB serial chip driver that UsbChannel uses: a
// replacement written from its callers. It drives the first attached device of vendor 0x1A86
// through Android's USB host API (usbserial.SerialLink).

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import usbserial.SerialLink;

public class a_2 {
	private final UsbManager manager;
	private final Context context;
	private final String permissionAction;
	private UsbDevice device;
	private SerialLink link;

	public a_2(UsbManager manager, Context context, String permissionAction) {
		this.manager = manager;
		this.context = context;
		this.permissionAction = permissionAction;
	}

	/** Whether the USB host API is there. */
	public boolean f() {
		return manager != null;
	}

	/** Whether the device is open. */
	public boolean A() {
		return link != null;
	}

	/**
	 * Looks for a CH34x device: 0 when one is there with access granted, -2 when access has just
	 * been asked for (the next attempt opens it), -1 when there is none.
	 */
	public int c() {
		device = SerialLink.find(manager, SerialLink.CH34X);
		if (device == null)
			return -1;
		if (manager.hasPermission(device))
			return 0;
		SerialLink.askPermission(context, manager, device, permissionAction);
		return -2;
	}

	/** Opens the device found by c(); true once it is connected. */
	public boolean e() {
		link = SerialLink.open(manager, device);
		return link != null;
	}

	/** Sets the line; flow control is not done. */
	public boolean d(int baud, byte dataBits, byte stopBits, byte parity, byte flowControl) {
		return link.setLine(baud, dataBits, stopBits, parity, 1000);
	}

	/** Reads what has arrived, up to len bytes, without waiting: the count, 0 when nothing came. */
	public int b(byte[] buf, int len) {
		return link.read(buf, len, 0);
	}

	/** Writes len bytes: the count written, negative on failure. */
	public int g(byte[] buf, int len) {
		return link.write(buf, len, 1000);
	}

	/** Closes the device. */
	public void a() {
		if (link != null)
			link.close();
		link = null;
	}
}
