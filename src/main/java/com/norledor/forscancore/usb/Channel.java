/*
 * Base for the byte channels: subclasses supply open, close, read and write. This class holds the
 * read timeout and the reused read buffer, writes log lines to the Android log and the shared
 * model, frames text replies, and probes the adapter with checkAdapter.
 */
package com.norledor.forscancore.usb;

import android.util.Log;

import com.norledor.forscancore.CoreActivity;
import com.norledor.forscancore.model.FSModelController;

public class Channel {
    /**
     * In milliseconds; the subclasses' read methods use it as the limit for waiting on data.
     */
    int timeout=5000;
    String logTag="ExtChannel";

    public int open() {
        throw null;
    }

    public void close() {
        throw null;
    }

    public byte[] read(int len) { throw null;}

    public int write(byte[] buf, int len) { throw null;}

    public int getStatus(int code)  {
        return -4;
    }

    public void setTimeout(int ms) {
        timeout=ms;
    }
    protected byte[] readBuffer = null;

    public void flush() {
         }

    protected void log(String str) {
        Log.d("FSLITE_LOG_TAG", str);
        FSModelController model = CoreActivity.getModel();
        if (model != null)
            model.writeLog(logTag, str);
    }


    // Wraps a text as a reply: two length bytes followed by the text and the prompt
    protected byte[] frame(String str) {

        // For "OK" the text is "\rOK\r\r>", six characters, which gives {0, 6} followed by those
        // six bytes.
        String s = "\r" + str + "\r\r>";

        int len = s.length();

        byte[] result = new byte[len + 2];
        System.arraycopy(s.getBytes(), 0, result, 2, len);
        result[0] = (byte) (len >> 8);
        result[1] = (byte) (len & 0xFF);
        return result;
    }

    protected boolean checkAdapter(boolean testRe) {
        StringBuffer answer = new StringBuffer();
        write("ATI\r".getBytes(), 4);
        int oldT=timeout;
        // The shorter limit applies both to each read and to the collection loop below; the old
        // value is restored afterwards.
        timeout=1000;
        byte buf[] = read(100);

        long start=System.currentTimeMillis();

        // 62 is '>', so collection ends when a chunk ends with that character or one second has
        // passed.
        while ((buf == null || buf[buf.length - 1] != 62) && (System.currentTimeMillis()-start)<timeout ) {
            if (buf != null)
                answer.append(new String(buf, 2, buf.length-2));
            buf = read(100);
        }

        if (buf != null)
            answer.append(new String(buf, 2, buf.length-2));


        timeout=oldT;
        log("Answer " + answer);
        // When testRe is set and the answer contained '>', the probe runs once more with testRe
        // off, and that second answer decides.
        if(testRe && answer.toString().contains(">"))
            return checkAdapter(false);

        return answer.toString().contains("ATI") || answer.toString().contains("ELM");
    }
}
