package c.b.a;

// Stand-in for the FTDI USB serial chip driver's device manager that FtdiSerialDriver uses: a
// replacement written from its callers. It lists the attached devices of vendor 0x0403 and
// opens them through Android's USB host API (usbserial.SerialLink).

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

import usbserial.SerialLink;

public class b_2 {
	private static b_2 instance;
	private final List<UsbDevice> devices = new ArrayList<>();

	/** Thrown when there is no USB host service. */
	public static class c_2 extends Exception {
		public c_2(String message) {
			super(message);
		}
	}

	public static synchronized b_2 h(Context context) throws c_2 {
		if (context == null || context.getSystemService(Context.USB_SERVICE) == null)
			throw new c_2("no USB host service");
		if (instance == null)
			instance = new b_2();
		return instance;
	}

	/** Lists the attached FTDI devices again; returns how many there are. */
	public synchronized int e(Context context) {
		devices.clear();
		for (UsbDevice d : usbManager(context).getDeviceList().values())
			if (d.getVendorId() == SerialLink.FTDI)
				devices.add(d);
		return devices.size();
	}

	/**
	 * Opens the listed device at index; null when it cannot be opened now (access is asked for
	 * when it has not been granted, and the next attempt opens it).
	 */
	public synchronized d_2 k(Context context, int index) {
		if (index >= devices.size())
			return null;
		UsbManager manager = usbManager(context);
		UsbDevice device = devices.get(index);
		if (!manager.hasPermission(device)) {
			SerialLink.askPermission(context, manager, device, context.getPackageName() + ".USB_PERMISSION");
			return null;
		}
		SerialLink link = SerialLink.open(manager, device);
		return link == null ? null : new d_2(link);
	}

	private static UsbManager usbManager(Context context) {
		return (UsbManager) context.getSystemService(Context.USB_SERVICE);
	}
}
