package c.b.a;

// Stand-in for the FTDI USB serial chip driver's open device that FtdiSerialDriver uses: a
// replacement written from its callers, over Android's USB host API (usbserial.SerialLink).

import usbserial.SerialLink;

public class d_2 {
	private SerialLink link;

	d_2(SerialLink link) {
		this.link = link;
	}

	/** Whether the device is open. */
	public boolean u() {
		return link != null;
	}

	public void a() {
		if (link != null)
			link.close();
		link = null;
	}

	/** Raises RTS. */
	public boolean G() {
		return link.setRts(true);
	}

	/** Drops RTS. */
	public boolean b() {
		return link.setRts(false);
	}

	/** Sets the rate, with 8 data bits, no parity and 1 stop bit. */
	public boolean z(int baud) {
		return link.setLine(baud, 8, 1, 0, 1000);
	}

	/** Bytes received and not read yet. */
	public int i() {
		return link.available();
	}

	/** Reads up to len received bytes without waiting: the count. */
	public int x(byte[] buf, int len) {
		return link.read(buf, len, 0);
	}

	/** Writes len bytes: the count written, negative on failure. */
	public int I(byte[] buf, int len) {
		return link.write(buf, len, 1000);
	}
}
