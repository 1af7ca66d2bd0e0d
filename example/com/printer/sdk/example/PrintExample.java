/*
 * Drives one receipt through AIDLPort against the in-process PrintService. The service's binder is
 * registered as the answer to binds on the print service component, and then the port is opened.
 * The main looper is idled so the connection is delivered, and only after that are the write,
 * read, cut-command setting, serial number and version calls made. Calls made before the idle
 * would get the not-connected code, which the tests expect as -101.
 */
package com.printer.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.printer.sdk.aidl.AIDLPort;
import com.sprt.yxz.printservice.service.PrintService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

/**
 * Prints a short receipt through AIDLPort and the print service stand-in in stubs/.
 * Run it with: mvn -B test -Dtest=PrintExample
 */
@RunWith(RobolectricTestRunner.class)
public class PrintExample {
    @Test
    public void print() {
        // The Android system's part: the print service answers binds to its component.
        Application context = RuntimeEnvironment.getApplication();
        PrintService service = Robolectric.setupService(PrintService.class);
        shadowOf(context).setComponentNameAndServiceForBindService(
                new ComponentName("com.sprt.yxz.printservice.ui", "com.sprt.yxz.printservice.service.PrintService"),
                service.onBind(null));

        // The caller app's part.
        AIDLPort port = new AIDLPort(context);
        System.out.println("open: " + port.open());
        shadowOf(Looper.getMainLooper()).idle(); // onServiceConnected arrives
        byte[] receipt = "Coffee      2.50\nTotal       2.50\n".getBytes(StandardCharsets.US_ASCII);
        System.out.println("write: " + port.write(receipt));
        byte[] reply = new byte[64];
        int n = port.read(reply);
        // The count can come back as a negative error code, and new String throws on a negative
        // length, so the count is clamped to zero.
        System.out.println("read: " + n + " bytes: " + new String(reply, 0, Math.max(n, 0), StandardCharsets.US_ASCII));
        port.setCutCommand("1D 56 00");
        System.out.println("cut command: " + port.getCutCommand());
        System.out.println("SN: " + port.getSN());
        System.out.println("service version: " + port.getServiceVersion());
        port.close();
    }
}
