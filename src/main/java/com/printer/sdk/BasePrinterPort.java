/*
 * Contract for a printer port: open it by default or by host and port, close it, write bytes with
 * an optional timeout, and read a reply into a buffer.
 */
package com.printer.sdk;

/**
 * 打印机端口
 */
public interface BasePrinterPort {
    boolean open();

    boolean open(String host, int port);

    void close();

    int write(byte[] srcData);

    int write(byte[] srcData, int timeOut);

    int read(byte[] buffer);
}
