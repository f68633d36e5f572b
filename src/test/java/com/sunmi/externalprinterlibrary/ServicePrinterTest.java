/*
 * Checks the printer kind that works through a bound service: Robolectric starts PrinterService
 * and registers its binder as the answer to the bind intent, then the API binds, prints, reads
 * status and unbinds.
 */
package com.sunmi.externalprinterlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sunmi.externalprinterlibrary.api.SunmiPrinter;
import com.sunmi.externalprinterlibrary.api.SunmiPrinterApi;
import com.sunmi.extprinterservice.PrinterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServicePrinterTest {
    @Test
    public void bindsPrintsReadsStatusAndUnbinds() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        PrinterService service = Robolectric.setupService(PrinterService.class);
        // Action and package must match the intent the library binds with, or the shadow would not
        // return this binder.
        Intent intent = new Intent("com.sunmi.extprinterservice.PrinterService").setPackage("com.sunmi.extprinterservice");
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.sunmi.extprinterservice", "PrinterService"), service.onBind(intent));
        SunmiPrinterApi api = SunmiPrinterApi.getInstance();
        RecordingCallback callback = new RecordingCallback();

        api.setPrinter(SunmiPrinter.SunmiYKPriner);
        api.connectPrinter(context, callback);
        assertEquals("found", callback.next());
        // found is reported directly, but onServiceConnected is posted to the main looper, so
        // connect only arrives after idling it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("connect", callback.next());

        api.printText("hi");
        assertArrayEquals("hi".getBytes(), service.received());
        service.status = 3;
        // The service's status value comes back unchanged: 3 in, 3 out.
        assertEquals(3, api.getPrinterStatus());

        assertTrue(api.isConnected());
        api.disconnectPrinter(context);
        assertFalse(api.isConnected());
        // One unbound connection shows disconnectPrinter released the binding it made.
        assertEquals(1, shadowOf(context).getUnboundServiceConnections().size());
    }
}
