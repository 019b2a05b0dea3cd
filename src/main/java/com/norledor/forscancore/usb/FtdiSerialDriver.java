/*
 * Adapts a serial device to the Channel contract through a manager shared by all instances.
 * initialize stores the Context and obtains the manager. open then polls for an attached device,
 * opens the first one and tries several baud rates with checkAdapter. read, write and getStatus
 * act on that device until close releases it. initialize must succeed first, or open returns -4,
 * and each read returns a frame whose first two bytes carry the payload length.
 */
package com.norledor.forscancore.usb;

import android.content.Context;

public class FtdiSerialDriver extends Channel {

	private c.b.a.d_2 ftdiDevice = null;
	/**
	 * Static, so the manager obtained by any instance's initialize is used by every instance of
	 * this class.
	 */
	private static c.b.a.b_2 ftdiManager = null;
	private Context context = null;


	@Override
	public void close() {
		if (ftdiDevice != null) {
			ftdiDevice.a();
			ftdiDevice = null;
		}
	}

	@Override
	public int open() {

		// -4 means initialize has not run or failed; -1 means a device was reported but could not
		// be opened or set up.
		int res = -4;

		if (context == null || ftdiManager == null)
			return res;

		// An open on a device that is already held returns 1 without probing again.
		if (ftdiDevice != null)
			return 1;

		int devices;

		long timeStart=System.currentTimeMillis();
		boolean timeout=false;
		// Calls e(context) about once a second until it reports at least one device or 10000 ms
		// pass, so with nothing attached open fails only after roughly ten seconds.
		do {
			devices=ftdiManager.e(context);
			if((devices<1)&&(timeout==false)) {
				if((System.currentTimeMillis()-timeStart)>=10000)
					timeout=true;
				else {
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
					}
				}
			}
			else break;
		} while ((devices<1)&&(timeout==false));
		
		if (devices < 1) {
			log("No FTDI devices are available");
			return res;
		}

		// Index 0 takes the first reported device; on failure close() clears the field so a later
		// open starts over.
		ftdiDevice = ftdiManager.k(context, 0);

		if (ftdiDevice == null || !ftdiDevice.u()) {
			log("Unable to open device");
			close();
			res=-1;
			return res;

		}

		ftdiDevice.G();

		// Rates are tried in this order and the first one that checkAdapter accepts stays set; if
		// none passes, the device is closed and -1 returned.
		int baud[] = { 38400, 115200, 2000000, 9600, 500000 };
		boolean result = false;

		for (int b : baud) {
			log("Trying baudrate " + b);
			ftdiDevice.z(b);

			result = checkAdapter(true);

			if (result)
				break;

		}

		if (!result) {
			log("Unable to initialize FTDI device");
			close();
			res=-1;
			return res;
		}

		return 1;
	}

	@Override
	public byte[] read(int size) {
		if (ftdiDevice == null || ! ftdiDevice.u()) {
			log("FTDI device is not initialized or not opened");
			return null;
		}

		// readBuffer is reused across calls and reallocated only when the requested size changes.
		if (readBuffer == null || readBuffer.length!=size)
			readBuffer = new byte[size];

		int bytes=0, ret=0;

		long timeStart=System.currentTimeMillis();
		boolean timeout=false;
		// Polls i() every 2 ms until it reports pending bytes or the channel's timeout in ms
		// elapses, in which case null is returned.
		do {
			bytes=ftdiDevice.i();

			if((bytes<1)&&(timeout==false)) {
				if((System.currentTimeMillis()-timeStart)>=this.timeout)
					timeout=true;
				else {
					try {
						Thread.sleep(2);
					} catch (Exception e) {
					}
				}
			}
			else break;
		} while ((bytes<1)&&(timeout==false));

		if (bytes < 1) 
			return null;

		// Both bytes and size become the smaller of the pending count and the request, e.g. 40
		// pending with size 32 reads 32, and 10 pending reads 10.
		if (bytes < size)
			size = bytes;
		else
			bytes = size;

		ret = ftdiDevice.x(readBuffer, size);

		if (ret < 0) {
			// A negative result from x() is reported as an end-of-stream frame instead of data.
			return frame("SOCKET_EOF");
		}

		byte[] frame = new byte[bytes+2 < 2 ? 2 : bytes+2];  // 2 for bytes number in reply
		// Big-endian length header: for 300 bytes, frame[0] is 1 and frame[1] is 44 (0x012C).
		frame[0] = (byte) (bytes >> 8); frame[1] = (byte)(bytes);

		if (bytes > 0) 
			System.arraycopy(readBuffer, 0, frame, 2, bytes);

		return frame;
	}

	@Override
	public int getStatus(int status) {

		if (ftdiDevice == null || ! ftdiDevice.u()) {
			log("USB device is not initialized or not connected");
			return -1;
		}

		// status 0 calls b(); any other value calls G(), the same call open makes before baud
		// probing.
		if (status == 0)
			ftdiDevice.b();
		else
			ftdiDevice.G();

		return 1;
	}
	
	@Override
	public int write(byte[] buffer, int size) {

		if (ftdiDevice == null || ! ftdiDevice.u()) {
			log("FTDI device is not initialized or not opened");
			return -1;
		}

		int ret = ftdiDevice.I(buffer, size);

		// Non-negative results pass through unchanged; every failure is logged and reported as -1.
		if (ret >= 0) 
			return ret;
		else {
			log("Write attempt failed, res:  " + ret);
			return -1;
		}
	}

	public int initialize(Context parent) {
		context = parent;

		try {
			// On failure context is already set but the static manager keeps whatever value it had
			// before.
			ftdiManager=c.b.a.b_2.h(parent);
		} catch (c.b.a.b_2.c_2 e) {
			log("Unable to create instance: " + e.getMessage());
			return -4;
		}
		
		return 1;
	}
}
