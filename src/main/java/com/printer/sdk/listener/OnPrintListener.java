/*
 * Callbacks a print run invokes before and after printing and when parsed printer data arrives,
 * each answering with an int.
 */
package com.printer.sdk.listener;

import java.util.List;

/**
 * 打印回调事件
 */
public interface OnPrintListener {
    int doBeforePrint();

    int doAfterPrint();

    int onReceiveParserData(int n, byte[] b);

    int onReceiveParserData(int n, byte[] b, int s);

    int onReceiveParserData(int n, List<byte[]> tb);
}
