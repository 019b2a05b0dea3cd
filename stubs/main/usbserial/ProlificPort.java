package usbserial;

// What the two Prolific USB serial chip driver stand-ins (PL2303 and PL2303G, e.a.a.a.a.a_2 and
// e.a.a.a.b.a_2) share: they drive the first attached device of vendor 0x067B through Android's
// USB host API (SerialLink), and differ only in their members' names.

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class ProlificPort {
	/** The rates the callers pick from. */
	public enum c_2 {
		B9600(9600), B38400(38400), B115200(115200);

		final int rate;

		c_2(int rate) {
			this.rate = rate;
		}
	}

	private final UsbManager manager;
	private final Context context;
	private final String permissionAction;
	private UsbDevice device;
	private SerialLink link;

	public ProlificPort(UsbManager manager, Context context, String permissionAction) {
		this.manager = manager;
		this.context = context;
		this.permissionAction = permissionAction;
	}

	/** Whether the USB host API is there. */
	public boolean c() {
		return manager != null;
	}

	/** Looks for the device and asks for access to it when that has not been granted. */
	protected void find() {
		device = SerialLink.find(manager, SerialLink.PROLIFIC);
		if (device != null && !manager.hasPermission(device))
			SerialLink.askPermission(context, manager, device, permissionAction);
	}

	/** Whether the device is open; the device found is opened once access is granted. */
	protected boolean opened() {
		if (link == null)
			link = SerialLink.open(manager, device);
		return link != null;
	}

	/** Sets the rate with 8 data bits, no parity and 1 stop bit; timeoutMs bounds the request. */
	public boolean a(c_2 baud, int timeoutMs) {
		return link.setLine(baud.rate, 8, 1, 0, timeoutMs);
	}

	/** Reads what has arrived, up to buf.length bytes, without waiting: the count. */
	protected int read(byte[] buf) {
		return link.read(buf, buf.length, 0);
	}

	/** Writes len bytes: the count written, negative on failure. */
	protected int write(byte[] buf, int len) {
		return link.write(buf, len, 1000);
	}

	protected void close() {
		if (link != null)
			link.close();
		link = null;
		device = null;
	}
}
