/*
 * Adapts a device object built by initialize to the Channel contract. initialize constructs it and
 * records the requested baud rate as a string. open waits for the device to become ready, sets one
 * baud rate and confirms it with checkAdapter. read and write then use it until close releases it,
 * and reads return frames prefixed by a two-byte big-endian payload length.
 */
package com.norledor.forscancore.usb;

import android.content.Context;
import android.hardware.usb.UsbManager;

public class ProlificDriver extends Channel {

	e.a.a.a.a.a_2 prolificDevice = null;
	String baudRate;

	@Override
	public void close() {
		if (prolificDevice != null) {
			prolificDevice.E();
			prolificDevice = null;
		}
	}

	@Override
	public int open() {
		// open before a successful initialize fails with -1.
		if (prolificDevice == null) {
			return -1;
		}

		// When L() is false, F() is called once and L() is rechecked about every second for up to
		// 10000 ms.
		if (!prolificDevice.L()) {
			prolificDevice.F();

			long timeStart=System.currentTimeMillis();
			boolean timeout=false;
			do {
				if(!prolificDevice.L()) {
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
					}

					if((System.currentTimeMillis()-timeStart)>=10000)
						timeout=true;
				}
				else break;
			} while ((!prolificDevice.L())&&(timeout==false));
		}

		if(!prolificDevice.L()) {
			log("Unable to enumerate Prolific device3");
			return -1;
		}

		// Only "115200" and "9600" are matched; any other string falls back to 38400.
		e.a.a.a.a.a_2.c_2 baud = e.a.a.a.a.a_2.c_2.B38400;
		if (baudRate.equals("115200"))
			baud = e.a.a.a.a.a_2.c_2.B115200;
		else
			if (baudRate.equals("9600"))
				baud = e.a.a.a.a.a_2.c_2.B9600;
		
		log("Trying baudrate "+ baud);		

		// Short-circuiting skips checkAdapter when a(baud, 100) fails; only the single configured
		// rate is tried, with no fallback list.
		boolean result = prolificDevice.a(baud, 100) && checkAdapter(true);
		
		if(!result) {
			log("Unable to initialize Prolific device");
			return -1;
		}

		return 1;
	}

	@Override
	public byte[] read(int size) {
		if (prolificDevice == null || ! prolificDevice.L()) {
			log("Prolific device is not initialized or not connected");
			return null;
		}

		if (readBuffer == null || readBuffer.length!=size)
			readBuffer = new byte[size];

		int bytes;

		long timeStart=System.currentTimeMillis();
		boolean timeout=false;
		do {
			// Q fills readBuffer from its start; polling every 2 ms stops at the first positive
			// count or after timeout ms, and no count means a null return.
			bytes = prolificDevice.Q(readBuffer);
			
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

		byte[] frame = new byte[bytes+2 < 2 ? 2 : bytes+2];
		// For 5 bytes read, the frame is {0, 5, payload...}, seven bytes long.
		frame[0] = (byte) (bytes >> 8); frame[1] = (byte)(bytes); // 2 bytes for frame size in reply

		if (bytes > 0) 
			System.arraycopy(readBuffer, 0, frame, 2, bytes);

		return frame;
	}

	@Override
	public int write(byte[] buffer, int size) {

		int ret;
		
		// Negative results from S are logged and, like an unusable device, reported as -1.
		if(prolificDevice != null && prolificDevice.L()) {
			ret = prolificDevice.S(buffer, size);
			if (ret >= 0) 
				return ret;
			else
				log("Write attempt failed, res:  " + ret);
		} else {
			log("Prolific device is not initialized or not connected");
			return -1;
		}

		return -1;
	}

	public int initialize(Context context, String baud) {
		
		prolificDevice = new e.a.a.a.a.a_2<>(
				(UsbManager) context.getSystemService(Context.USB_SERVICE), 
				context, 
				"com.prolific.pl2303hxdsimpletest.USB_PERMISSION"
				);

		// When c() is false the device is dropped and -4 returned, so a later open fails with -1
		// at its null check.
		if(!prolificDevice.c()) {
			log("No Support USB host API");
			prolificDevice = null;
			return -4;
		}
		
		baudRate = baud;

		return 1;
	}
}
