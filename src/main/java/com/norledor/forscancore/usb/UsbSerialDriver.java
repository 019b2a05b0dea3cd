/*
 * Drives a USB serial adapter through the platform UsbManager. initialize registers a broadcast
 * receiver and fetches the manager. open scans attached devices, requests permission for the first
 * one not filtered out and waits for the receiver to supply a connection. It then wraps the
 * connection in a serial port and probes baud rates with checkAdapter. The receiver passes results
 * to open only through the volatile usbConnection and enumerationDone fields, and read, write and
 * getStatus need the port that open creates.
 */
package com.norledor.forscancore.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import c.a.b.j;

import java.util.HashMap;
import java.util.Map;

public class UsbSerialDriver extends Channel {

	private Context context = null;
	private UsbDevice usbDevice = null;
	/**
	 * Set by the receiver when permission is granted and polled by open, hence volatile.
	 */
	private volatile UsbDeviceConnection usbConnection = null;
	private j serialPort = null;
	private UsbManager usbManager = null;
	/**
	 * Set when enumeration ends without a connection, either because no eligible device exists or
	 * permission is denied, so open stops waiting early.
	 */
	private volatile boolean enumerationDone = false;

	private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the permission action is acted on; attach and detach broadcasts are received
			// but ignored.
			if (intent.getAction().equals("com.norledor.forscancore.USB_PERMISSION")) {
				if (intent.getExtras().getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED)) {
					// The connection is opened for usbDevice, the device scanForDevice stored just
					// before requesting permission.
					usbConnection = usbManager.openDevice(usbDevice);
					log("mUSBConnection"+usbConnection);
				}
				else {					
					enumerationDone=true;
				}
			}
			else
				if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
				}
				else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
				}
		}
	};

	private void scanForDevice() {
		enumerationDone=false;
		HashMap<String,UsbDevice> deviceList=usbManager.getDeviceList();
	    if (!deviceList.isEmpty()) {
	    	for (Map.Entry<String,UsbDevice> e : deviceList.entrySet()) {	    		
	    		// usbDevice is overwritten for each entry, and a skipped entry resets it and
	    		// closes any existing connection before the loop continues.
	    		usbDevice=e.getValue();
	    		
				int vid=usbDevice.getVendorId();
    			int pid=usbDevice.getProductId();

    			log("VID: "+vid+", PID: "+ pid);

	    		// devices with these vendor IDs are skipped, permission is requested for the first other one
	    		if((vid==0x0E8D)||(vid==0x1D6B)||((pid==0x01)&&(pid==0x02)&&(pid==0x03))) {
					usbDevice=null;
					if(usbConnection!=null)
						usbConnection.close();
					usbConnection=null;
					continue;
				}

 	    		// Permission is requested for the first device not skipped; enumerationDone stays
 	    		// false so open keeps waiting for the receiver's answer.
 	    		requestPermission();
	    		return;
	    	}
	    }
	    enumerationDone=true;
	    return;
	}

	private void requestPermission() {
	    // The intent action matches the one registered in registerReceiver, which is how the grant
	    // result reaches usbReceiver.
	    PendingIntent permission = PendingIntent.getBroadcast(context, 0, new Intent("com.norledor.forscancore.USB_PERMISSION"), 0);
        usbManager.requestPermission(usbDevice, permission);
	}

	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.norledor.forscancore.USB_PERMISSION");
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		context.registerReceiver(usbReceiver, filter);
	}
	
	@Override
	public void close() {
		if(serialPort!=null)
			serialPort.m();

		serialPort = null;
		if(usbConnection!=null)
			usbConnection.close();

		usbConnection=null;
		usbDevice=null;
	}

	@Override
	public int open() {

		// A connection left from an earlier open that failed after connecting skips rescanning;
		// close clears it, forcing a new scan.
		if(usbConnection==null)
			scanForDevice();

		long timeStart=System.currentTimeMillis();

		// Waits in one-second steps until a connection arrives, enumeration ends without one, or
		// 10000 ms pass.
		while((usbConnection==null)&&(!enumerationDone)) {
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
			}

			if((System.currentTimeMillis()-timeStart)>=10000) {
				break;
			}
		}

		if (usbConnection == null) {
			log("Unable to open USB connection");
			return -1;
		}

		serialPort = j.d(usbDevice, usbConnection);

		if (serialPort == null || ! serialPort.n()) {
			log("Unable to open serial port");
			return -1;
		}
			

		serialPort.h(8);
		serialPort.k(1);
		serialPort.j(0);
		serialPort.i(0);
		// a(false) here is the same call getStatus(0) makes.
		serialPort.a(false);

		// Rates are probed in this order and the first that checkAdapter accepts stays set; if
		// none passes, open returns -1 without closing.
		int baud[] = {38400, 115200, 2000000, 9600, 500000};
		boolean result=false;
		
		for(int b : baud) {
			log("Trying baudrate "+ b);
			serialPort.g(b);

			result = checkAdapter(true);

			if (result)
				break;
				
		}

		if(!result) {
			log("Unable to initialize USB device");
			return -1;
		}

		return 1;
	}

	@Override
	public byte[] read(int size) {
		if (serialPort == null) {
			log("USB device is not initialized or not connected");
			return null;
		}

		if (readBuffer == null || readBuffer.length!=size)
			readBuffer = new byte[size];

		int ret=0;

		long timeStart=System.currentTimeMillis();
		// c(readBuffer, 5) is repeated only while it returns 0 and less than timeout ms have
		// passed; a negative result ends the loop at once and yields null.
		do {
			ret = serialPort.c(readBuffer, 5);
		} while ((ret==0)&&((System.currentTimeMillis()-timeStart)<timeout));


		if (ret < 1) 
			return null;

		byte[] frame = new byte[ret+2 < 2 ? 2 : ret+2];
		// Two-byte big-endian length, e.g. 20 bytes gives {0, 20}, followed by the payload.
		frame[0] = (byte) (ret >> 8); frame[1] = (byte)(ret); // 2 bytes for frame size in reply

		if (ret > 0)
			System.arraycopy(readBuffer, 0, frame, 2, ret);

		return frame;
	}

	@Override
	public int getStatus(int status) {

		if (serialPort == null) {
			log("USB device is not initialized or not connected");
			return -1;
		}

		// status 0 passes false to a(); any other value passes true.
		if (status == 0)
			serialPort.a(false);
		else
			serialPort.a(true);

		return 1;
	}

	@Override
	public int write(byte[] buffer, int size) {

		if(serialPort == null) {
			log("USB device is not initialized or not connected");
			return -1;
		}

		int ret = serialPort.b(buffer, 0);

		// Non-negative results pass through; failures are logged and reported as -1.
		if (ret >= 0) 
			return ret;
		else {
			log("Write attempt failed, buffer" + buffer + ",  res:  " + ret);
			return -1;
		}
	}

	public int initialize(Context parent) {

		context = parent;
		// The receiver is registered before the manager is fetched, so it stays registered even
		// when -4 is returned.
		registerReceiver();

		usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);

		if (usbManager == null) {
			log("Unable to get access to USB manager");
			return -4;
		}

		return 1;
	}
}
