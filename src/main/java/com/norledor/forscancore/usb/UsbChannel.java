/*
 * Moves bytes through a USB serial driver object that openUsb creates; open then configures that
 * driver at several baud rates until checkAdapter gets an answer. read and write pass data through
 * the driver, and read frames its results with the same two-byte length prefix as the other
 * channels. openUsb must succeed first, or open, read and write return failure at once.
 */
package com.norledor.forscancore.usb;

import android.content.Context;
import android.hardware.usb.UsbManager;

import b.a.a.a_2;

public class UsbChannel extends Channel {
    a_2 driver = null;

    public UsbChannel() {
    }

    @Override
    public void close() {
        if (driver != null) {
            driver.a();
        }
    }

    @Override
    public int open() {
        // Returns -1 when openUsb has not created a driver, or when A() is false and either c() is
        // non-zero or e() is false.
        if (driver == null || !driver.A() && (driver.c() != 0 || !driver.e())) {
            return -1;
        }

        // Rates are tried in this order, and the first one at which checkAdapter(true) succeeds is
        // kept.
        int[] speedTab = {38400, 115200, 9600, 500000};
        boolean connected = false;

        for (int i = 0; i < speedTab.length; i++) {
            int actSpeed = speedTab[i];
            log("Trying baudrate " + actSpeed);
            driver.d(actSpeed, (byte) 8, (byte) 1, (byte) 0, (byte) 0x00);
            if (checkAdapter(true)) {
                connected = true;
                break;
            }
        }

        if (!connected) {
            log("Unable to initialize CH34xx device");
            return -1;
        }

        return 1;

    }

    @Override
    public byte[] read(int len) {
        if (driver == null || !driver.A()) {
            log("read: CH34xs device is not initialized or not connected");
            return null;
        }
        if (readBuffer == null || readBuffer.length != len) {
            readBuffer = new byte[len];
        }
        long start = System.currentTimeMillis();
        int lng = 0;
        // Calls b every 2 ms until it returns at least one byte or timeout milliseconds pass; on a
        // timeout the method returns null.
        while ((lng = driver.b(readBuffer, len)) < 1 && (System.currentTimeMillis() - start) < timeout) {
            try {
                Thread.sleep(2);
            } catch (Exception e) {

            }
        }
        if (lng < 1)
            return null;
        byte[] result = new byte[lng + 2 < 2 ? 2 : lng + 2];

        result[0] = (byte) (lng >> 8);
        result[1] = (byte) (lng & 0xFF);

        if (lng > 0)
            System.arraycopy(readBuffer, 0, result, 2, lng);
        return result;
    }

    @Override
    public int write(byte[] buf, int len) {
        if (driver == null || !driver.A()) {
            log("CH34xs device is not initialized or not connected");
            return -1;
        }
        int lng = driver.g(buf, len);
        // A non-negative result passes through as the count written; a negative one is logged and
        // becomes -1.
        if (lng >= 0) {
            return lng;
        }

        log("Write attempt failed, res:  " + lng);
        return -1;
    }

    public int openUsb(Context context) {
        driver = new a_2((UsbManager) context.getSystemService(Context.USB_SERVICE), context, "cn.wch.wchusbdriver.USB_PERMISSION");

        // Returning -4 here leaves driver null, so later open, read and write fail at once.
        if (!driver.f()) {
            log("No Support USB host API");
            driver = null;
            return -4;
        }

        if (driver.A()) {

            return 1;
        }

        int retval;

        retval = driver.c();

        if (retval != 0) {
            log("Unable to enumerate CH34x device, result=" + retval);

            return -1;

        }

        if (driver.e()) {

            // No time limit applies here; the call blocks until A() returns true.
            while (!driver.A()) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {

                }
            }

            return 1;
        }

        log("Unable to initialize CH34x device");
        return -1;
    }
}
