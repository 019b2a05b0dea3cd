package e.a.a.a.b;

// Stand-in for the Prolific PL2303G USB serial chip driver that ProlificGDriver uses: a
// replacement written from its callers. It drives the first attached device of vendor 0x067B
// through Android's USB host API (usbserial.SerialLink). The type parameter is there only
// because the caller creates it with <>; nothing uses it.

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import usbserial.SerialLink;

public class a_2<T> {
	/** The rates the caller picks from. */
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

	public a_2(UsbManager manager, Context context, String permissionAction) {
		this.manager = manager;
		this.context = context;
		this.permissionAction = permissionAction;
	}

	/** Whether the USB host API is there. */
	public boolean c() {
		return manager != null;
	}

	/** Looks for the device and asks for access to it when that has not been granted. */
	public void E() {
		device = SerialLink.find(manager, SerialLink.PROLIFIC);
		if (device != null && !manager.hasPermission(device))
			SerialLink.askPermission(context, manager, device, permissionAction);
	}

	/** Whether the device is open; the device found by E() is opened once access is granted. */
	public boolean J() {
		if (link == null)
			link = SerialLink.open(manager, device);
		return link != null;
	}

	/** Sets the rate with 8 data bits, no parity and 1 stop bit; timeoutMs bounds the request. */
	public boolean a(c_2 baud, int timeoutMs) {
		return link.setLine(baud.rate, 8, 1, 0, timeoutMs);
	}

	/** Reads what has arrived, up to buf.length bytes, without waiting: the count. */
	public int K(byte[] buf) {
		return link.read(buf, buf.length, 0);
	}

	/** Writes len bytes: the count written, negative on failure. */
	public int M(byte[] buf, int len) {
		return link.write(buf, len, 1000);
	}

	public void D() {
		if (link != null)
			link.close();
		link = null;
		device = null;
	}
}
