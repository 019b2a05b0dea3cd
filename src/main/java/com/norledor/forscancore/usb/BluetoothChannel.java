/*
 * Moves bytes over a Bluetooth RFCOMM socket to one device, connecting either through a service
 * record or by fixed channel numbers depending on the connection type. Each successful connect
 * opens the socket's streams and starts a MonitorThread. The monitor watches an ActivityTimer that
 * read marks while it waits and clears afterwards; if a read stays marked for over two seconds,
 * the monitor closes and nulls the socket, so later reads and writes fail at once. Reads return
 * data behind a two-byte length prefix.
 */
package com.norledor.forscancore.usb;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.ParcelUuid;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

public class BluetoothChannel extends Channel {
    BluetoothDevice device = null;
    BluetoothSocket socket = null;
    InputStream input = null;
    OutputStream output = null;
    MonitorThread monitor = null;
    ActivityTimer activity = null;
    int connectionType;

    /**
     * Shared between the reading thread and the monitor thread; each of its methods synchronizes
     * on the timer itself.
     */
    class ActivityTimer {
        boolean busy = false;
        long busySince=0;

        /**
         * True only while busy and more than time milliseconds after the last markBusy. For
         * example, busy since 1000 ms with the clock at 3500 ms gives true for time 2000.
         */
        public boolean isBusyFor(int time) {
            synchronized (this) {
                if (busy && System.currentTimeMillis() - busySince > time)
                    return true;
                else
                    return false;
            }
        }

        public void clearBusy() {
            synchronized (this) {
                busy=false;
                busySince = 0;
            }
        }
        public void markBusy() {
            synchronized (this) {
                busy=true;
                busySince = System.currentTimeMillis();
            }
        }
    }

    // Closes the socket when a read stays blocked for more than 2 seconds
    class MonitorThread extends Thread {
        boolean stopRequested=false;
        /**
         * The interrupt cuts the 50 ms sleep short, and the resulting InterruptedException ends
         * the loop through the catch.
         */
        void requestStop() {
            stopRequested=true;
            interrupt();
        }

        @Override
        public void run() {

            log("Monitor started");

            while(!stopRequested) {
                try {
                    if (activity.isBusyFor(2000)) {
                        log("Monitor is killing socket");
                        socket.close();
                        // Nulling the shared field makes read and write return their failure
                        // values instead of touching the closed socket.
                        socket = null;
                        break;
                    }
                    Thread.sleep(50);
                } catch (Exception e) {
                    log("Monitor exception: " + e.getMessage());
                    break;
                }
            }
            log("Monitor stopped");
        }
    }

    public BluetoothChannel(BluetoothDevice dev, int type) {
        device = dev;
        connectionType = type;
        logTag = "BTChannel";
    }

    /**
     * channel is the RFCOMM channel number. The socket factory is looked up by reflection. Returns
     * 1 on success; otherwise closes everything and returns -1.
     */
    private int connectWith(int channel) {
        Method m;

        try {
            // The factory method is looked up by reflection, so if the device class lacks it the
            // exception lands in the catch like any connect failure.
            m = device.getClass().getMethod("createInsecureRfcommSocket", int.class);
            socket = (BluetoothSocket) m.invoke(device, channel);
            socket.connect();
            Thread.sleep(1000);
            input = socket.getInputStream();
            output = socket.getOutputStream();
            activity=new ActivityTimer();
            monitor = new MonitorThread();
            monitor.start();
            return 1;
        } catch (Exception e) {
            log("Channel " + channel + " failed: " + e.getMessage());
        }
        // Reached only after a failure; close also stops any monitor that had already started.
        close();
        return -1;
    }

    @Override
    public void close() {
        log("Socket closed");
        try {
            if(output!=null)
                output.close();
            if(input!=null)
                input.close();
            if(socket!=null) {
                socket.close();
            }
            if(monitor!=null)
                monitor.requestStop();

        } catch (Exception e) {

        }

        // These fields are nulled even when a close call above threw, so a later open starts from
        // null fields.
        output=null;
        input=null;
        socket=null;
        monitor=null;
        activity=null;
    }

    @Override
    public int open() {
        // Type 11 connects by channel number and type 10 by service record; any other type returns
        // -1.
        if(connectionType == 11)
            return openChannel();
        if(connectionType == 10)
            return openService();
        return -1;
    }

    @Override
    public byte[] read(int len) {
        if(input==null || socket==null || len <=0) {
            log("Input stream is null or len <=0 ");
            return null;
        }

        if(readBuffer==null || readBuffer.length!=len) {
            readBuffer = new byte[len];
        }
        try {
            int av=0;
            // The wait loop marks busy again on every pass, so the monitor's two-second limit
            // counts from the last mark and is reached mainly when the read below blocks.
            activity.markBusy();
            long start=System.nanoTime()/1000000;
            // Polls until at least one byte is available or timeout milliseconds pass (5000 unless
            // setTimeout changed it); the clock is nanoTime converted to milliseconds.
            while((av=input.available())<1 && (System.nanoTime()/1000000-start)<timeout) {
                activity.markBusy();
                Thread.sleep(0);
            }
            activity.markBusy();
            if(av<1) {
                activity.clearBusy();
                return null;
            }
            int res=input.read(readBuffer,0,len);
            activity.clearBusy();

            if(res<0) {
                // End of stream comes back as a framed text reply rather than null, in the same
                // format as normal replies.
                return frame("SOCKET_EOF");
            }

            // The result is a big-endian length prefix followed by the data: reading 3 bytes gives
            // {0, 3, b0, b1, b2}.
            byte[] result=new byte[res+2<2?2:res+2];

            result[0]=(byte)(res>>8);
            result[1]=(byte)(res&0xFF);

            if(res>0)
                System.arraycopy(readBuffer,0,result,2,res);
            return result;
        } catch (Exception e) {
            log("Read attempt failed: " +e.getMessage());
        }
        log("Read unexpected exit");

        return null;
    }

    @Override
    public int write(byte[] buf, int len) {
        if(output==null || socket==null) {
            return -1;
        } else {
            try {
                output.write(buf, 0, len);

                // Once the stream accepts the bytes, the full len is reported as written.
                return len;
            } catch (Exception e) {
                log("Write attempt failed: " + e.getMessage());
                return -1;
            }
        }
    }

    public int openService() {
        BluetoothSocket tmp = null;
        log("Open type 0");
        UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        // getUuids exists only on API levels above this one, so the advertised UUIDs are logged
        // only there.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ParcelUuid[] uuids = device.getUuids();
            if(uuids!=null) {
                for(int i=0;i<uuids.length;i++) {
                    log("UUID "+i+": "+uuids[i].getUuid());
                }
            }
        }

        try {

            // Three ways are tried in turn: a secure service-record socket, an insecure
            // service-record socket, then a reflected createRfcommSocket on channel 1. The first
            // one to connect returns 1.
            tmp = device.createRfcommSocketToServiceRecord(uuid);
            socket = tmp;
            tmp.connect();
            Thread.sleep(1000);
            input = socket.getInputStream();
            output = socket.getOutputStream();

            activity=new ActivityTimer();
            monitor = new MonitorThread();
            monitor.start();
            return 1;
        } catch (Exception e) {
            log("Service failed: "+e.getMessage());
        }

        log("Trying insecure method");
        try {
            tmp = device.createInsecureRfcommSocketToServiceRecord(uuid);
            socket = tmp;
            tmp.connect();
            Thread.sleep(1000);
            input=tmp.getInputStream();
            output=tmp.getOutputStream();
            activity=new ActivityTimer();
           monitor= new MonitorThread();
            monitor.start();
            return 1;
        } catch (Exception e) {
            log("Insecure method failed: "+e.getMessage());
        }

        log("Trying alternative method");
        Method m=null;
        try {
            m = device.getClass().getMethod("createRfcommSocket", int.class);
            socket = (BluetoothSocket) m.invoke(device, 1);
            socket.connect();
            Thread.sleep(1000);
            input = socket.getInputStream();
            output = socket.getOutputStream();
            activity=new ActivityTimer();
            monitor= new MonitorThread();
            monitor.start();
            return 1;
        } catch (Exception e) {
            log("Alternative method failed: "+e.getMessage());

        }

        close();
        return -1;
    }

    public int openChannel() {
        log("Open type 1");
        if (socket!=null && socket.isConnected())
            return 1;

        // Channel 16 is tried first, then channel 1; connectWith closes everything after a
        // failure, so each attempt starts with null fields.
        int[] channels = {0x10, 1};
        int k = channels.length;

        int channel = -1;

        for (int i = 0; i < k; i++) {
            channel = channels[i];
            if (connectWith(channel) == 1)
                return 1;

            // The one-second pause comes only between attempts, not after the last one.
            if(i<k-1) {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {

                }
                log("Sleep between attempts ");
            }
        }

        return -1;
    }
}
