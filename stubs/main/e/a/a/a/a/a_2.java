package e.a.a.a.a;

// Stand-in for the Prolific PL2303 (HX/HXD) USB serial chip driver that ProlificDriver uses: a
// replacement written from its callers (usbserial.ProlificPort does the work). The type
// parameter is there only because the caller creates it with <>; nothing uses it.

import android.content.Context;
import android.hardware.usb.UsbManager;

import usbserial.ProlificPort;

public class a_2<T> extends ProlificPort {
	public a_2(UsbManager manager, Context context, String permissionAction) {
		super(manager, context, permissionAction);
	}

	public void F() {
		find();
	}

	public boolean L() {
		return opened();
	}

	public int Q(byte[] buf) {
		return read(buf);
	}

	public int S(byte[] buf, int len) {
		return write(buf, len);
	}

	public void E() {
		close();
	}
}
