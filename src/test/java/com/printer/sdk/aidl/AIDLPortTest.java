/*
 * Tests AIDLPort against PrintService under Robolectric. setUp makes a fresh service and port for
 * each test, and the shadow application acts as the system by answering binds with a chosen
 * binder. After open() the main looper must be idled before onServiceConnected reaches the port,
 * and until then calls behave as unconnected. The tests pin the bind and unbind counts, the error
 * codes (-101 not connected, -103 remote failure, -100 no listener), the fallback values getters
 * return, and rebinding after a disconnect.
 */
package com.printer.sdk.aidl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.printer.sdk.listener.OnPrintListener;
import com.sprt.yxz.printservice.service.PrintService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AIDLPortTest {
    /**
     * The shadow answers bind requests for this component with the registered binder, so the port
     * must ask for exactly this package and class.
     */
    private static final ComponentName SERVICE =
            new ComponentName("com.sprt.yxz.printservice.ui", "com.sprt.yxz.printservice.service.PrintService");

    private Application app;
    private ShadowApplication system;
    private PrintService service;
    private AIDLPort port;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        system = shadowOf(app);
        service = Robolectric.setupService(PrintService.class);
        port = new AIDLPort(app);
    }

    /** Does the Android system's part: delivers the service's binder, then open(); the connection has not arrived yet. */
    private void openBeforeTheConnection(IBinder binder) {
        system.setComponentNameAndServiceForBindService(SERVICE, binder);
        assertTrue(port.open());
    }

    /**
     * Open alone only queues onServiceConnected on the main looper, and idling runs it so the port
     * holds the service interface.
     */
    private void connect(IBinder binder) {
        openBeforeTheConnection(binder);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openBindsThePrintServiceOnceAndCloseUnbinds() {
        connect(service.onBind(null));
        // The shadow records each bind intent as a started service, so this reads the intent
        // open() used, including its isConnect extra.
        Intent bind = system.getNextStartedService();
        assertEquals(SERVICE, bind.getComponent());
        assertTrue(bind.getBooleanExtra("isConnect", false));

        // A second open on a port that is already open adds no bind: no new intent is recorded and
        // there is still one connection.
        assertTrue(port.open());
        assertNull(system.getNextStartedService());
        assertEquals(1, system.getBoundServiceConnections().size());

        // Each port owns its own connection, so closing the second one must leave the first still
        // able to write.
        AIDLPort second = new AIDLPort(app); // binds its own connection while the first is bound
        assertTrue(second.open());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, system.getBoundServiceConnections().size());
        assertEquals(1, second.write(new byte[] {1}));
        second.close();
        assertEquals(1, port.write(new byte[] {1}));

        port.close();
        // Both ports' connections are now unbound, one from second.close() and one from this
        // close.
        assertEquals(2, system.getUnboundServiceConnections().size());
        // After close the port answers as never connected.
        assertEquals(-101, port.write(new byte[] {1}));
        // A repeated close must not unbind again, so the count stays at 2.
        port.close();
        assertEquals(2, system.getUnboundServiceConnections().size());
        // The host and port variant is refused by this port.
        assertFalse(port.open("localhost", 9100));
    }

    @Test
    public void refusedBindAnswersFalse() {
        // A bindService that throws and one the system refuses both make open() answer false.
        system.setThrowInBindService(new SecurityException("not allowed"));
        assertFalse(port.open());
        system.setThrowInBindService(null);
        system.declareComponentUnbindable(SERVICE);
        assertFalse(port.open());
    }

    @Test
    public void writeHandsTheBytesToTheService() {
        assertEquals(-101, port.write(new byte[] {1, 2}));
        assertEquals(-101, port.write(new byte[] {1, 2}, 1000));
        openBeforeTheConnection(service.onBind(null));
        // The bind is made but the connection has not arrived yet, so every call still answers
        // -101.
        assertEquals(-101, port.write(new byte[] {1, 2}));
        assertEquals(-101, port.write(new byte[] {1, 2}, 1000));
        assertEquals(-101, port.read(new byte[4]));
        shadowOf(Looper.getMainLooper()).idle();
        // Write answers the number of bytes the service accepted, which is 3 for three bytes.
        assertEquals(3, port.write(new byte[] {0x1b, 0x40, 'A'}));
        assertEquals(2, port.write(new byte[] {'B', '\n'}, 1000));
    }

    @Test
    public void readFillsTheBufferWithThePrintersReply() {
        assertEquals(-101, port.read(new byte[4]));
        connect(service.onBind(null));
        // The service echoes what it received, and reads continue from where the last one stopped.
        // A 2-byte buffer first gets 'o','k' (count 2), and the next read gets only the remaining
        // '!' (count 1).
        port.write(new byte[] {'o', 'k', '!'});
        byte[] buffer = new byte[2];
        assertEquals(2, port.read(buffer));
        assertArrayEquals(new byte[] {'o', 'k'}, buffer);
        assertEquals(1, port.read(buffer));
        assertEquals('!', buffer[0]);
    }

    @Test
    public void settingsReachTheServiceAndComeBack() {
        connect(service.onBind(null));
        // isSetAble is the setter, and getSetAble reads the value back.
        port.isSetAble(true);
        port.setPrintable(true);
        port.setAppendAble(true);
        port.setCutCommand("1D 56 00");
        assertTrue(port.getSetAble());
        assertTrue(port.getPrintAble());
        assertTrue(port.getAppendAble());
        assertEquals("1D 56 00", port.getCutCommand());
        port.setPrintable(false);
        assertFalse(port.getPrintAble());
    }

    @Test
    public void gettersFailSoftWhenUnboundOrNotYetConnected() {
        // Before any open, getters fall back: false, null, or the "!isBind" text.
        assertFalse(port.getSetAble());
        assertNull(port.getCutCommand());
        assertEquals("!isBind", port.getSN());
        assertEquals("!isBind", port.getServiceVersion());

        openBeforeTheConnection(service.onBind(null));
        // Once bound but not yet connected, a setting is not kept, and getters answer false, null
        // or "printInterface==null".
        port.isSetAble(true);
        assertFalse(port.getSetAble());
        assertFalse(port.getPrintAble());
        assertFalse(port.getAppendAble());
        assertFalse(port.isNewApk());
        assertNull(port.getCutCommand());
        assertEquals("printInterface==null", port.getSN());
        assertEquals("printInterface==null", port.getServiceVersion());
    }

    @Test
    public void serviceInfoComesFromTheService() {
        connect(service.onBind(null));
        assertTrue(port.isNewApk());
        assertEquals("STANDIN-0001", port.getSN());
        assertEquals("stand-in 1.0", port.getServiceVersion());
    }

    @Test
    public void failingRemoteCallsAnswerTheirErrorCodes() {
        // Every transaction on this binder throws, which stands for a dead service. Writes and
        // reads map the failure to -103, and getters map it to false, null or "RemoteException".
        connect(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                throw new RemoteException("service died");
            }
        });
        assertEquals(-103, port.write(new byte[] {1}));
        assertEquals(-103, port.write(new byte[] {1}, 1000));
        assertEquals(-103, port.read(new byte[1]));
        assertFalse(port.getSetAble());
        assertNull(port.getCutCommand());
        assertEquals("RemoteException", port.getSN());
        assertEquals("RemoteException", port.getServiceVersion());
    }

    @Test
    public void endAIDLStopsTheService() {
        connect(service.onBind(null));
        // endAIDL is forwarded to the service, which stops itself.
        port.endAIDL();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void printCallbacksAnswerThroughTheListener() {
        // With no listener set, every print callback answers -100.
        assertEquals(-100, port.doBeforePrint());
        assertEquals(-100, port.doAfterPrint());
        assertEquals(-100, port.doOnReceiveParserdata(1, new byte[0]));
        assertEquals(-100, port.doOnReceiveParserdata(1, new byte[0], 0));
        assertEquals(-100, port.doOnReceiveParserdata(1, Arrays.<byte[]>asList()));

        port.setOnPrintListener(new OnPrintListener() {
            @Override public int doBeforePrint() { return 1; }
            @Override public int doAfterPrint() { return 2; }
            @Override public int onReceiveParserData(int n, byte[] b) { return n + b.length; }
            @Override public int onReceiveParserData(int n, byte[] b, int s) { return n + b.length + s; }
            @Override public int onReceiveParserData(int n, List<byte[]> tb) { return n + tb.size(); }
        });
        assertEquals(1, port.doBeforePrint());
        assertEquals(2, port.doAfterPrint());
        // The listener's answer is passed through unchanged. For example, 10 plus a length of 3
        // gives 13, adding s=100 gives 113, and 10 plus a list of two gives 12.
        assertEquals(13, port.doOnReceiveParserdata(10, new byte[3]));
        assertEquals(113, port.doOnReceiveParserdata(10, new byte[3], 100));
        assertEquals(12, port.doOnReceiveParserdata(10, Arrays.asList(new byte[1], new byte[1])));

        // Clearing the listener brings back the -100 answer.
        port.setOnPrintListener(null);
        assertEquals(-100, port.doBeforePrint());
    }

    @Test
    public void droppedServiceIsBoundAgain() {
        connect(service.onBind(null));
        Intent first = system.getNextStartedService();
        ServiceConnection connection = system.getBoundServiceConnections().get(0);

        // Plays the system dropping the service. The port binds again at once with a new intent
        // for the same component whose type differs from the first, and after the idle it writes
        // normally.
        connection.onServiceDisconnected(SERVICE);
        Intent again = system.getNextStartedService();
        assertEquals(SERVICE, again.getComponent());
        assertNotEquals(first.getType(), again.getType());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, port.write(new byte[] {'h', 'i'}));
    }
}
