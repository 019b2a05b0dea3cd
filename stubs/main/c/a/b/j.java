package c.a.b;

// Stand-in for the generic USB serial port class that UsbSerialDriver uses: a replacement
// written from its callers. It runs a serial line on a device the caller has already opened,
// with the chip kind told by its vendor id (CH34x, FTDI, Prolific, else CDC ACM), through
// Android's USB host API (usbserial.SerialLink).

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import usbserial.SerialLink;

public class j {
	private final SerialLink link;
	private int dataBits = 8, stopBits = 1, parity = 0;

	private j(UsbDevice device, UsbDeviceConnection connection) {
		link = new SerialLink(device, connection);
	}

	/** A port on the opened device. */
	public static j d(UsbDevice device, UsbDeviceConnection connection) {
		return new j(device, connection);
	}

	/** Claims the serial interface and starts reading; false when the device has none. */
	public boolean n() {
		return link.open();
	}

	public void m() {
		link.close();
	}

	/** Sets the rate with the data bits, stop bits and parity given before. */
	public void g(int baud) {
		link.setLine(baud, dataBits, stopBits, parity, 1000);
	}

	public void h(int dataBits) {
		this.dataBits = dataBits;
	}

	public void k(int stopBits) {
		this.stopBits = stopBits;
	}

	/** Parity: 0 none, 1 odd, 2 even. */
	public void j(int parity) {
		this.parity = parity;
	}

	/** Flow control: none is done, whatever is asked. */
	public void i(int flowControl) {
	}

	/** Raises or drops RTS. */
	public void a(boolean rts) {
		link.setRts(rts);
	}

	/** Reads up to buf.length bytes, waiting up to timeoutMs: the count, 0 when nothing came. */
	public int c(byte[] buf, int timeoutMs) {
		return link.read(buf, buf.length, timeoutMs);
	}

	/** Writes all of buf (timeout 0: no limit): the count written, negative on failure. */
	public int b(byte[] buf, int timeoutMs) {
		return link.write(buf, buf.length, timeoutMs);
	}
}
