/*
 * Connects to a separate print service app through an Android AIDL binding and forwards printer
 * I/O and settings calls to it. open() asks the system to bind using mConnection. The connection
 * callback later stores the remote PrintInterface and sets isBind, and every remote call checks
 * both isBind and printInterface before using the proxy. Failures come back as return values
 * rather than exceptions: int codes from write and read, false or null from most getters, and
 * fixed text from getSN and getServiceVersion. A lost connection triggers an automatic rebind,
 * while close() unbinds. A separately set OnPrintListener receives the print events forwarded by
 * the do* methods.
 */
package com.printer.sdk.aidl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.printer.sdk.BasePrinterPort;
import com.printer.sdk.listener.OnPrintListener;
import com.printer.sdk.utils.XLog;
import com.sprt.yxz.printservice.ui.PrintInterface;

import java.util.List;

/**
 * 通过AIDL绑定打印服务进行数据收发的端口
 */
public class AIDLPort implements BasePrinterPort {
    private static final String TAG = "yxz";
    private Context mContext;
    /**
     * Remote proxy, set only in onServiceConnected, so it stays null until the first connection
     * completes.
     */
    private PrintInterface printInterface;
    /**
     * One flag per AIDLPort instance: each port binds, and unbinds, its own connection.
     */
    public boolean isBind = false;// 是否已绑定到Service

    /**
     * The context is kept for the life of the port and is used for both bindService and
     * unbindService, so the same context has to stay valid until close().
     */
    public AIDLPort(Context context) {
        mContext = context;
    }

    @Override
    public boolean open() {
        // A repeated open() while isBind is true returns at once, so repeated calls do not stack
        // up extra bindings.
        if(isBind == true) {
            XLog.e(TAG,"客户端 "+TAG+" at AIDLPort.java open() isBind==true,已绑定到Service，无需再次绑定");
            return true;
        }
        // bindService returns true once the request is accepted, before onServiceConnected has
        // run. So isBind can be true while printInterface is still null, which is why the calls
        // below check both.
        isBind = bindAIDLService(true);
        return isBind;
    }

    @Override
    public boolean open(String host, int port) {
        // Host and port have no meaning for a bound service, so this overload always reports
        // failure.
        return false;
    }

    @Override
    public void close() {
        // An explicit unbindService does not deliver onServiceDisconnected, so closing never
        // triggers the automatic rebind in mConnection.
        unBindAIDLService();
    }

    @Override
    public int write(byte[] srcData) {
        if(isBind == false) {
            XLog.e(TAG,"客户端 "+TAG+" at AIDLPort.java write() isBind==false,未绑定AIDL");
            return -101;
        }
        if(printInterface == null) {
            XLog.e(TAG,"客户端 "+TAG+" at AIDLPort.java write() printInterface==null");
            return -101;
        }
        try {
            // The service's result is returned unchanged. -101 means not bound or not yet connected
            // and -103 means the remote call threw.
            return printInterface.sendBytesDataAIDL(srcData,2);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -103;
    }

    @Override
    public int write(byte[] srcData, int timeOut) {
        if(isBind == false) {
            XLog.e(TAG,"客户端 "+TAG+" at AIDLPort.java write() timeOut isBind==false,未绑定AIDL");
            return -101;
        }
        if(printInterface == null) {
            XLog.e(TAG,"客户端 "+TAG+" at AIDLPort.java write() timeOut printInterface==null");
            return -101;
        }
        try {
           // Uses the same checks and error codes as write(byte[]). The timeout is handed to the
           // service unchanged.
           return  printInterface.sendBytesDataWithTimeOutAIDL(srcData,2,timeOut);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -103;
    }

    @Override
    public int read(byte[] buffer) {
        if(isBind == false) {
            XLog.e(TAG,"客户端 "+TAG+" at AIDLPort.java read() isBind==false,未绑定AIDL");
            return -101;
        }
        if(printInterface == null) {
            XLog.e(TAG,"客户端 "+TAG+" at AIDLPort.java read() printInterface==null");
            return -101;
        }
        try {
            XLog.i(TAG,"客户端 "+TAG+" at AIDLPort.java 执行read() ");
            // The fixed value 130 is passed as the second argument on every read, and the
            // service's return value is handed back as is.
            return printInterface.readAIDL(buffer,130);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -103;
    }


    /**
     * 绑定打印服务
     * @param isConnect 作为"isConnect"附加到绑定的Intent中
     * @return 绑定请求是否成功
     */
    public boolean bindAIDLService(boolean isConnect) {
        try {
            // Every bind builds a new Intent aimed explicitly at the print service component. No
            // action is set, so the component name alone selects the service.
            Intent intent = new Intent();
            intent.putExtra("isConnect", isConnect);
            ComponentName componentName = new ComponentName("com.sprt.yxz.printservice.ui", "com.sprt.yxz.printservice.service.PrintService");
            intent.setComponent(componentName);
            // Intent.filterEquals compares the type, so a fresh random type makes this Intent
            // unequal to earlier ones. The system reuses a service's binder only for equal
            // intents, so the service's onBind sees this Intent and its isConnect extra on each
            // bind.
            String s=Math.random()+"";
            intent.setType(s);
            XLog.d(TAG, "intent.type:"+s);
            // BIND_AUTO_CREATE starts the print service if it is not running. A false result, or
            // any exception such as a missing component, makes this method return false and leaves
            // the port unbound.
            return mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
        catch (Exception e)
        {
            XLog.e(TAG,"bindAIDLService().java 异常：" + e.getMessage());
        }
        return false;
    }

    /**
     * 解除绑定打印服务
     */
    public void unBindAIDLService() {
        // Without this guard, unbindService on a connection that is not registered would throw
        // IllegalArgumentException.
        if(isBind == false) {
            XLog.e(TAG,"客户端 "+TAG+" at AIDLPort.java unBindAIDLService() isBind==false,当前未绑定到Service，无需解除绑定");
            return;
        }
        mContext.unbindService(mConnection);
        // isBind is cleared here directly because no callback follows an explicit unbind.
        isBind = false;
        XLog.i(TAG,"客户端 "+TAG+" at AIDLPort.java unBindAIDLService() 解除绑定");
    }

    /**
     * 设置服务端的setable状态
     * @param isSetAble boolean
     */
    public void isSetAble( boolean isSetAble){
        // Like the other remote setters below, this returns silently when the port is not
        // connected, so the caller gets no sign that the value was never sent.
        if(isBind == false) {
            XLog.e(TAG,"客户端 "+TAG+" at AIDLPort.java isSetAble() isBind==false,未绑定AIDL");
            return;
        }
        if(printInterface == null) {
            XLog.e(TAG,"客户端 "+TAG+" at AIDLPort.java isSetAble() printInterface==null");
            return;
        }
        try {
            printInterface.isSetable(isSetAble);
            XLog.i(TAG,"客户端 "+TAG+" at AIDLPort.java 执行 isSetAble() ");
        } catch (RemoteException e) {
            e.printStackTrace();
            XLog.e(TAG,"客户端 "+TAG+" at AIDLPort.java isSetAble() RemoteException");
        }
    }

    /**
     * 通知服务端结束AIDL
     */
    public void endAIDL(){
        if(isBind == false) {
            XLog.e(TAG,"客户端 "+TAG+" at AIDLPort.java endAIDL() isBind==false,未绑定AIDL");
            return;
        }
        if(printInterface == null) {
            XLog.e(TAG,"客户端 "+TAG+" at AIDLPort.java endAIDL() printInterface==null");
            return;
        }
        try {
            printInterface.endAIDL();
            XLog.i(TAG,"客户端 "+TAG+" at AIDLPort.java endAIDL() 执行endAIDL");
        } catch (RemoteException e) {
            e.printStackTrace();
            XLog.e(TAG,"客户端 "+TAG+" at AIDLPort.java endAIDL() RemoteException");
        }
    }

    /**
     * 获取服务端的setable状态
     * @return 未绑定或出错时返回false
     */
    public boolean getSetAble(){
        // A false result covers both the service's own answer and every failure, so false cannot
        // tell "not set" apart from "not connected".
        if(isBind == false) {
            XLog.e(TAG,"客户端 "+TAG+" at AIDLPort.java getSetAble() isBind==false,未绑定AIDL");
           return false;
        }
        if(printInterface == null) {
            XLog.e(TAG,"客户端 "+TAG+" at AIDLPort.java getSetAble() printInterface==null");
            return false;
        }
        XLog.i(TAG,"客户端 "+TAG+" at AIDLPort.java getSetAble() 执行getSetAble()");
        try {
            return printInterface.getSetable();
        } catch (RemoteException e) {
            e.printStackTrace();
            XLog.e(TAG,"客户端 "+TAG+" at AIDLPort.java isSetAble() RemoteException");
        }
        return false;
    }

    /**
     * 设置服务端是否可打印
     * @param isSetAble boolean
     */
    public void setPrintable( boolean isSetAble){
        if(isBind == false) {
            XLog.e(TAG,"客户端 "+TAG+" at AIDLPort.java setPrintable() isBind==false,未绑定AIDL");
            return;
        }
        if(printInterface == null) {
            XLog.e(TAG,"客户端 "+TAG+" at AIDLPort.java setPrintable() printInterface==null");
            return;
        }
        try {
            printInterface.setPrintable(isSetAble);
            XLog.i(TAG,"客户端 "+TAG+" at AIDLPort.java 执行 setPrintable() ");
        } catch (RemoteException e) {
            e.printStackTrace();
            XLog.e(TAG,"客户端 "+TAG+" at AIDLPort.java setPrintable() RemoteException");
        }
    }

    /**
     * 获取服务端是否可打印
     * @return 未绑定或出错时返回false
     */
    public boolean getPrintAble(){
        if(isBind == false) {
            XLog.e(TAG,"客户端 "+TAG+" at AIDLPort.java getPrintAble() isBind==false,未绑定AIDL");
            return false;
        }
        if(printInterface == null) {
            XLog.e(TAG,"客户端 "+TAG+" at AIDLPort.java getPrintAble() printInterface==null");
            return false;
        }
        XLog.i(TAG,"客户端 "+TAG+" at AIDLPort.java getPrintAble() getPrintAble()");
        try {
            return printInterface.getPrintable();
        } catch (RemoteException e) {
            e.printStackTrace();
            XLog.e(TAG,"客户端 "+TAG+" at AIDLPort.java getPrintAble() RemoteException");
        }
        return false;
    }

    /**
     * 设置切刀指令
     * @param command String
     */
    public void setCutCommand(String command){
        if(isBind == false) {
            XLog.e(TAG,"客户端 "+TAG+" at AIDLPort.java setCutCommand() isBind==false,未绑定AIDL");
            return;
        }
        if(printInterface == null) {
            XLog.e(TAG,"客户端 "+TAG+" at AIDLPort.java setCutCommand() printInterface==null");
            return;
        }
        try {
            printInterface.setCutCommand(command);
            XLog.i(TAG,"客户端 "+TAG+" at AIDLPort.java 执行 setCutCommand() ");
        } catch (RemoteException e) {
            e.printStackTrace();
            XLog.e(TAG,"客户端 "+TAG+" at AIDLPort.java setCutCommand() RemoteException");
        }

    }

    /**
     * 获取切刀指令
     * @return 未绑定或出错时返回null
     */
    public String getCutCommand(){
        // A null result means not bound, not yet connected, or a failed remote call.
        if(isBind == false) {
            XLog.e(TAG,"客户端 "+TAG+" at AIDLPort.java getCutCommand() isBind==false,未绑定AIDL");
            return null;
        }
        if(printInterface == null) {
            XLog.e(TAG,"客户端 "+TAG+" at AIDLPort.java getCutCommand() printInterface==null");
            return null;
        }
        XLog.i(TAG,"客户端 "+TAG+" at AIDLPort.java getCutCommand() getPrintAble()");
        try {
            return printInterface.getCutCommand();
        } catch (RemoteException e) {
            e.printStackTrace();
            XLog.e(TAG,"客户端 "+TAG+" at AIDLPort.java getCutCommand() RemoteException");
        }
        return null;
    }

    /**
     * 询问服务端是否为新版APK
     * @return 未绑定或出错时返回false
     */
    public boolean isNewApk(){
        // Like the other boolean getters, this returns false both as the service's answer and as
        // the failure value.
        if(isBind == false) {
            XLog.e(TAG,"客户端 "+TAG+" at AIDLPort.java isNewApk() isBind==false,未绑定AIDL");
            return false;
        }
        if(printInterface == null) {
            XLog.e(TAG,"客户端 "+TAG+" at AIDLPort.java isNewApk() printInterface==null");
            return false;
        }
        XLog.i(TAG,"客户端 "+TAG+" at AIDLPort.java isNewApk() getPrintAble()");
        try {
            return printInterface.isNewApk();
        } catch (RemoteException e) {
            e.printStackTrace();
            XLog.e(TAG,"客户端 "+TAG+" at AIDLPort.java isNewApk() RemoteException");
        }
        return false;
    }
    /**
     * 设置服务端的appendable状态
     * @param appendable    boolean
     */
    public void setAppendAble( boolean appendable){
        if(isBind == false) {
            XLog.e(TAG,"客户端 "+TAG+" at AIDLPort.java setAppendAble() isBind==false,未绑定AIDL");
            return;
        }
        if(printInterface == null) {
            XLog.e(TAG,"客户端 "+TAG+" at AIDLPort.java setAppendAble() printInterface==null");
            return;
        }
        try {
            printInterface.setAppendable(appendable);
            XLog.i(TAG,"客户端 "+TAG+" at AIDLPort.java 执行 setAppendAble() ");
        } catch (RemoteException e) {
            e.printStackTrace();
            XLog.e(TAG,"客户端 "+TAG+" at AIDLPort.java setAppendAble() RemoteException");
        }
    }
    /**
     * 获取服务端的appendable状态
     * @return 未绑定或出错时返回false
     */
    public boolean getAppendAble(){
        if(isBind == false) {
            XLog.e(TAG,"客户端 "+TAG+" at AIDLPort.java getAppendAble() isBind==false,未绑定AIDL");
            return false;
        }
        if(printInterface == null) {
            XLog.e(TAG,"客户端 "+TAG+" at AIDLPort.java getAppendAble() printInterface==null");
            return false;
        }
        XLog.i(TAG,"客户端 "+TAG+" at AIDLPort.java getAppendAble() getPrintAble()");
        try {
            return printInterface.getAppendAble();
        } catch (RemoteException e) {
            e.printStackTrace();
            XLog.e(TAG,"客户端 "+TAG+" at AIDLPort.java getAppendAble() RemoteException");
        }
        return false;
    }

    /**
     * 获取SN
     * @return String
        SN
        !isBind
        printInterface==null
        RemoteException
     */
    public String getSN(){
        // Failure comes back as one of three fixed strings rather than null. A real serial number
        // travels through the same return value, so callers have to compare against these strings
        // to detect failure.
        if(isBind == false) {
            XLog.e(TAG,"客户端 "+TAG+" at AIDLPort.java getSN() isBind==false,未绑定AIDL");
            return "!isBind";
        }
        if(printInterface == null) {
            XLog.e(TAG,"客户端 "+TAG+" at AIDLPort.java getSN() printInterface==null");
            return "printInterface==null";
        }
        XLog.i(TAG,"客户端 "+TAG+" at AIDLPort.java getSN() getPrintAble()");
        try {
            return printInterface.getSn();
        } catch (RemoteException e) {
            e.printStackTrace();
            XLog.e(TAG,"客户端 "+TAG+" at AIDLPort.java getSN() RemoteException");
        }
        return "RemoteException";
    }

    /**
     * 获取服务端版本
     * @return String
        版本号
        !isBind
        printInterface==null
        RemoteException
     */
    public String getServiceVersion(){
        // Returns the same three failure strings as getSN, in the same order of checks.
        if(isBind == false) {
            XLog.e(TAG,"客户端 "+TAG+" at AIDLPort.java getServiceVersion() isBind==false,未绑定AIDL");
            return "!isBind";
        }
        if(printInterface == null) {
            XLog.e(TAG,"客户端 "+TAG+" at AIDLPort.java getServiceVersion() printInterface==null");
            return "printInterface==null";
        }
        XLog.i(TAG,"客户端 "+TAG+" at AIDLPort.java getServiceVersion()");
        try {
            return printInterface.getVersion();
        } catch (RemoteException e) {
            e.printStackTrace();
            XLog.e(TAG,"客户端 "+TAG+" at AIDLPort.java getServiceVersion() RemoteException");
        }
        return "RemoteException";
    }

    /**
     * Android delivers both callbacks on the app's main thread, and they are the only place where
     * the connection state is set from the service side.
     */
    private ServiceConnection mConnection = new ServiceConnection(){
        @Override
        public  void  onServiceConnected( ComponentName name ,  IBinder service ){
            Log.i(TAG,"客户端 "+TAG+" at AIDLPort.java onServiceConnected()");
            // isBind is set again here because onServiceDisconnected may have cleared it while the
            // binding stayed registered.
            isBind = true;
            // asInterface returns a local object when the service runs in the same process, and a
            // binder proxy otherwise.
            printInterface = PrintInterface.Stub.asInterface(service);
        }
        @Override
        public  void  onServiceDisconnected( ComponentName name ){
           XLog.i(TAG,"客户端 "+TAG+" at AIDLPort.java onServiceDisconnected()异常断开，重新bind远程Service");
            // Clearing isBind first lets the open() below pass its already-bound check and send a
            // fresh bindService. If that request is accepted, isBind becomes true before
            // onServiceConnected runs. Calls made in between use the proxy left from the lost
            // connection, so they get a RemoteException, returned as -103 or as the getters'
            // failure values.
            isBind = false;
            // 连接异常断开后重新绑定
            if(open()){
                XLog.i(TAG,"重新bind远程Service成功");
            }

        }
    };


    /**
     * Optional. While it is null, each do* method logs and returns -100 instead of calling out.
     */
    OnPrintListener printListener = null;

    /**
     * 追加回调事件
     * @param listener
     */
    public void setOnPrintListener(OnPrintListener listener){
        // Replaces any earlier listener. Passing null turns the forwarded events off again.
        printListener = listener;
    }
    /**
     * 正式下载数据前回调事件
     */
    public int doBeforePrint(){
        if(printListener == null){
            XLog.i(TAG,"AIDIPort.java doBeforePrint() printListener == null");
            return -100;
        }
        // The listener's return value is handed back unchanged, so its codes share the int range
        // with -100.
        return printListener.doBeforePrint();
    }
    /**
     * 正式下载数据后回调事件
     */
    public int doAfterPrint(){
        if(printListener == null){
            XLog.i(TAG,"AIDIPort.java doAfterPrint() printListener == null");
            return -100;
        }
        // Same pattern as doBeforePrint: -100 without a listener, otherwise the listener's result.
        return printListener.doAfterPrint();
    }

    /**
     * 收到需要解析的数据block事件
     */
    public int doOnReceiveParserdata(int n,byte[] b){
        if(printListener == null){
            XLog.i(TAG,"AIDIPort.java doOnReceiveParserdata() printListener == null");
            return -100;
        }
        // Forwards the count and block as given. No length check is done here against the array.
        return printListener.onReceiveParserData(n,b);
    }
    /**
     * 收到需要解析的数据block事件
     */
    public int doOnReceiveParserdata(int n,byte[] b,int s){
        if(printListener == null){
            XLog.i(TAG,"AIDIPort.java doOnReceiveParserdata() printListener == null");
            return -100;
        }
        // The extra int s goes to the listener's three-argument overload unchanged.
        return printListener.onReceiveParserData(n,b,s);
    }
    /**
     * 收到需要解析的数据block事件
     */
    public int doOnReceiveParserdata(int n,List<byte[]> tb){
        if(printListener == null){
            XLog.i(TAG,"AIDIPort.java doOnReceiveParserdata() printListener == null");
            return -100;
        }
        // The list form hands over several blocks in one call, and the list is passed as is.
        return printListener.onReceiveParserData(n,tb);
    }

}
