/*
 * Wraps Android DNS-SD network service discovery for native code. Each service found of the
 * requested type goes to scanFoundDeviceCallback, and resolveAddress reports the host address and
 * the TXT "description" and "serial" values through resolveAddressCallback. The pointer stored by
 * setCallbackPtr is passed back unchanged on every callback, so it must be set before discovery or
 * a resolve starts. The discovery listener is created lazily and cleared when discovery stops or
 * fails to start.
 */
package eu.evmenia.vision.utility.nsd;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.util.Map;

public class NsdWorker
{
    //region LIFECYCLE
    private NsdManager.DiscoveryListener discoveryListener = null;
    private NsdManager nsdManager = null;
    /**
     * Holds the requested type with "local." removed; onServiceFound compares it against each
     * found service's type.
     */
    private String SERVICE_TYPE;
    private NsdManager.ResolveListener resolveListener = null;


    /**
     * Stays 0 until setCallbackPtr is called.
     */
    private long CALLBACK_PTR = 0;
    public void setCallbackPtr(long callbackPtr)
    {
        CALLBACK_PTR = callbackPtr;
    }
    //endregion

    //region SCANNING
    public void startDiscoveryForService(Context context, String serviceName)
    {
        // For example, "_ipp._tcp.local." becomes "_ipp._tcp.".
        SERVICE_TYPE = serviceName.replace("local.", "");

        // A listener is created only when none exists, which is the case at first use, after a
        // stop, or after a failed start.
        if (discoveryListener == null) {
            initializeDiscoveryListener();
        }

        // The manager is looked up from the first context given and reused for both discovery and
        // resolving.
        if (nsdManager == null) {
            nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        }

        nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
    }

    public void stopDiscoveryForService()
    {
        // Clearing the listener here makes the next start build a fresh one.
        if (nsdManager != null && discoveryListener != null) {
            nsdManager.stopServiceDiscovery(discoveryListener);
            discoveryListener = null;
        }

        // An empty type matches no reported service, so found callbacks that arrive after the stop
        // are ignored.
        SERVICE_TYPE = "";
    }

    public void resolveAddress(Context context, String serviceName, String serviceType) throws InterruptedException
    {
        if (nsdManager == null) {
            nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        }

        // Each resolve gets its own listener, so results from separate calls are not delivered
        // through a shared object.
        NsdManager.ResolveListener listener = initializeResolveListener();
        NsdServiceInfo serviceInfo = new NsdServiceInfo();
        serviceInfo.setServiceName(serviceName);
        serviceInfo.setServiceType(serviceType);
        // Returns at once; the result arrives later through the listener's success or failure
        // callback.
        nsdManager.resolveService(serviceInfo, listener);
    }
    //endregion

    //region NSD LISTENERS
    public void initializeDiscoveryListener()
    {
        // Instantiate a new DiscoveryListener
        discoveryListener = new NsdManager.DiscoveryListener() {

            //  Called as soon as service discovery begins.
            @Override
            public void onDiscoveryStarted(String regType) {}

            // Found services are reported only by name and type, together with the native callback
            // pointer.
            @Override
            public void onServiceFound(NsdServiceInfo service)
            {
                // Only services of the requested type are reported
                if (service.getServiceType().equals(SERVICE_TYPE)) {
                    String name = service.getServiceName();
                    String type = service.getServiceType();
                    Map<String, byte[]> attributes = service.getAttributes();
                    String model = "";
                    String serial = "";
                    if (attributes.containsKey("description")) {
                        model = new String(attributes.get("description"));
                    }

                    if (attributes.containsKey("serial")) {
                        serial = new String(attributes.get("serial"));
                    }
                    scanFoundDeviceCallback(name, type, CALLBACK_PTR);
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {}

            @Override
            public void onDiscoveryStopped(String serviceType) {}

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode)
            {
                // The platform has already dropped the listener, so stopping it again would throw.
                // Cleared so the next stop does nothing and the next start creates a fresh one.
                discoveryListener = null;
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode)
            {
                // Dropped by the platform and already cleared by stopDiscoveryForService.
            }
        };
    }

    private NsdManager.ResolveListener initializeResolveListener()
    {
        return new NsdManager.ResolveListener() {

            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode)
            {
                // A failure reports empty address, model and serial strings, with the platform
                // error code as the status; success always uses status 0.
                resolveAddressCallback(serviceInfo.getServiceName(), serviceInfo.getServiceType(),
                        "", "", "", errorCode, CALLBACK_PTR);
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo)
            {
                int port = serviceInfo.getPort();
                String address = serviceInfo.getHost().toString().replace("/", "");

                String serviceName = serviceInfo.getServiceName();
                String serviceType = serviceInfo.getServiceType();

                Map<String, byte[]> attributes = serviceInfo.getAttributes();
                String model = "";
                String serial = "";

                // TXT values arrive as raw bytes and are decoded with the platform default
                // charset; a missing key leaves "".
                if (attributes.containsKey("description")) {
                    model = new String(attributes.get("description"));
                }

                if (attributes.containsKey("serial")) {
                    serial = new String(attributes.get("serial"));
                }

                resolveAddressCallback(serviceName, serviceType, address, model, serial, 0, CALLBACK_PTR);
            }
        };
    }
    //endregion

    //region JNI CALLBACK
    private static native void scanFoundDeviceCallback(String name, String type, long callbackPtr);
    private static native void resolveAddressCallback(String name, String type, String address, String model, String serial, int status, long callbackPtr);
    //endregion
}
