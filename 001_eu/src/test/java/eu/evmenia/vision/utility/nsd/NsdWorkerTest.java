/*
 * Checks that NsdWorker starts and stops network service discovery and resolves service addresses
 * through the platform NsdManager, passing results to its native callbacks. Robolectric replaces
 * those two native methods with NativeSide, which records each call as one "|"-joined string. Each
 * test drives the worker, fetches the listener it registered from the NsdManager shadow, fires
 * platform events on that listener by hand, and then compares the recorded strings.
 */
package eu.evmenia.vision.utility.nsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Network discovery and address resolution, reported to the native side. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "eu.evmenia.vision.utility.nsd", shadows = NsdWorkerTest.NativeSide.class)
public class NsdWorkerTest {

    /** The app's native side, which takes NsdWorker's callbacks. */
    @Implements(NsdWorker.class)
    public static class NativeSide {
        /**
         * Static and shared by every test, so tearDown must empty it after each one or entries
         * would carry over.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected static void scanFoundDeviceCallback(String name, String type, long callbackPtr) {
            calls.add(name + "|" + type + "|" + callbackPtr);
        }

        @Implementation
        protected static void resolveAddressCallback(String name, String type, String address, String model,
                                                     String serial, int status, long callbackPtr) {
            // String.join writes a null as "null", so the empty fields expected after a failed
            // resolve show the worker passes empty strings.
            calls.add(String.join("|", name, type, address, model, serial, "" + status, "" + callbackPtr));
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final NsdManager nsdManager = (NsdManager) app.getSystemService(Context.NSD_SERVICE);
    private final NsdWorker worker = new NsdWorker();

    @After
    public void tearDown() {
        NativeSide.calls.clear();
    }

    @Test
    public void discoveryReportsFoundServicesOfTheRequestedType() {
        worker.setCallbackPtr(77);
        // The worker gets the type with a ".local." suffix, yet the listener is looked up under
        // "_vision._tcp.", so the worker must strip that suffix before registering.
        worker.startDiscoveryForService(app, "_vision._tcp.local.");
        NsdManager.DiscoveryListener listener = shadowOf(nsdManager).getDiscoveryListeners("_vision._tcp.").get(0);

        listener.onServiceFound(service("panel-1", "_vision._tcp."));
        // A found service of a different type than the one requested is dropped, so only panel-1
        // is recorded.
        listener.onServiceFound(service("printer", "_ipp._tcp."));
        assertEquals(List.of("panel-1|_vision._tcp.|77"), NativeSide.calls);

        worker.stopDiscoveryForService();
        assertNull(shadowOf(nsdManager).getDiscoveryListeners("_vision._tcp."));
        worker.startDiscoveryForService(app, "_vision._tcp.local.");
        NsdManager.DiscoveryListener fresh = shadowOf(nsdManager).getDiscoveryListeners("_vision._tcp.").get(0);
        // A restart after a stop must register a new listener rather than reuse the old one.
        assertNotSame(listener, fresh);
        fresh.onServiceFound(service("panel-2", "_vision._tcp."));
        // Index 1 because panel-1 holds index 0 and the printer was never recorded.
        assertEquals("panel-2|_vision._tcp.|77", NativeSide.calls.get(1));
    }

    @Test
    public void failedStartOrStopLeavesDiscoveryUsable() {
        worker.startDiscoveryForService(app, "_vision._tcp.local.");
        NsdManager.DiscoveryListener failed = shadowOf(nsdManager).getDiscoveryListeners("_vision._tcp.").get(0);
        nsdManager.stopServiceDiscovery(failed); // the platform drops the listener before it reports the failure
        // Even after a failed start, a stop and then a fresh start must still register a working
        // listener.
        failed.onStartDiscoveryFailed("_vision._tcp.", NsdManager.FAILURE_INTERNAL_ERROR);
        worker.stopDiscoveryForService();

        worker.startDiscoveryForService(app, "_vision._tcp.local.");
        NsdManager.DiscoveryListener fresh = shadowOf(nsdManager).getDiscoveryListeners("_vision._tcp.").get(0);
        worker.stopDiscoveryForService();
        // A failed stop must still leave no listener registered for the type.
        fresh.onStopDiscoveryFailed("_vision._tcp.", NsdManager.FAILURE_INTERNAL_ERROR);
        assertNull(shadowOf(nsdManager).getDiscoveryListeners("_vision._tcp."));
    }

    @Test
    public void resolveReportsAddressAndAttributesOrTheError() throws Exception {
        worker.setCallbackPtr(5);
        worker.resolveAddress(app, "panel-1", "_vision._tcp.");
        NsdServiceInfo request = service("panel-1", "_vision._tcp.");
        // The resolve listener is found by a service info carrying the same name and type the
        // worker was given.
        NsdManager.ResolveListener listener = shadowOf(nsdManager).getResolveListeners(request).get(0);

        NsdServiceInfo resolved = service("panel-1", "_vision._tcp.");
        resolved.setHost(InetAddress.getByAddress(new byte[]{10, 1, 2, 3}));
        resolved.setPort(8883);
        resolved.setAttribute("description", "Touch 10");
        resolved.setAttribute("serial", "SN42");
        listener.onServiceResolved(resolved);
        listener.onResolveFailed(request, NsdManager.FAILURE_INTERNAL_ERROR);

        assertEquals("panel-1|_vision._tcp.|10.1.2.3|Touch 10|SN42|0|5", NativeSide.calls.get(0));
        // On failure, address, model and serial are empty and the status carries the platform
        // error code.
        assertEquals("panel-1|_vision._tcp.||||" + NsdManager.FAILURE_INTERNAL_ERROR + "|5", NativeSide.calls.get(1));
    }

    private static NsdServiceInfo service(String name, String type) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(type);
        return info;
    }
}
