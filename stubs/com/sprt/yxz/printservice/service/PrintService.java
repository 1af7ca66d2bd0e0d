/*
 * A plain stand-in for the print service app and its printer, which are another program on the
 * device and can't be had here. It keeps what the printer receives and reads it back as a loopback
 * printer would, keeps the service's settings, and stops itself when the AIDL session ends.
 */
package com.sprt.yxz.printservice.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.sprt.yxz.printservice.ui.PrintInterface;

import java.io.ByteArrayOutputStream;

public class PrintService extends Service {
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private int readCount;
    private boolean setable;
    private boolean printable;
    private boolean appendable;
    private String cutCommand;

    private synchronized int receive(byte[] data) {
        received.write(data, 0, data.length);
        return data.length;
    }

    private synchronized int readBack(byte[] buffer) {
        byte[] all = received.toByteArray();
        int n = Math.min(buffer.length, all.length - readCount);
        System.arraycopy(all, readCount, buffer, 0, n);
        readCount += n;
        return n;
    }

    private final PrintInterface.Stub binder = new PrintInterface.Stub() {
        @Override public int sendBytesDataAIDL(byte[] data, int type) { return receive(data); }
        @Override public int sendBytesDataWithTimeOutAIDL(byte[] data, int type, int timeOut) { return receive(data); }
        @Override public int readAIDL(byte[] buffer, int type) { return readBack(buffer); }
        @Override public void isSetable(boolean b) { setable = b; }
        @Override public boolean getSetable() { return setable; }
        @Override public void setPrintable(boolean b) { printable = b; }
        @Override public boolean getPrintable() { return printable; }
        @Override public void setCutCommand(String command) { cutCommand = command; }
        @Override public String getCutCommand() { return cutCommand; }
        @Override public boolean isNewApk() { return true; }
        @Override public void setAppendable(boolean b) { appendable = b; }
        @Override public boolean getAppendAble() { return appendable; }
        @Override public String getSn() { return "STANDIN-0001"; }
        @Override public String getVersion() { return "stand-in 1.0"; }
        @Override public void endAIDL() { stopSelf(); }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
