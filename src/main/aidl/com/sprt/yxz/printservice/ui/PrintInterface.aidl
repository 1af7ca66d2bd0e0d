package com.sprt.yxz.printservice.ui;

interface PrintInterface {
    int sendBytesDataAIDL(in byte[] data, int type);
    int sendBytesDataWithTimeOutAIDL(in byte[] data, int type, int timeOut);
    int readAIDL(out byte[] buffer, int type);
    void isSetable(boolean setable);
    boolean getSetable();
    void setPrintable(boolean printable);
    boolean getPrintable();
    void setCutCommand(String command);
    String getCutCommand();
    boolean isNewApk();
    void setAppendable(boolean appendable);
    boolean getAppendAble();
    String getSn();
    String getVersion();
    void endAIDL();
}
