/*
 * Replaces ServiceWorkerController.getInstance in tests that use this shadow. The replacement
 * returns a controller with null settings and a client setter that does nothing, so the Capacitor
 * bridge can start under Robolectric.
 */
package pe.ralmelix.app;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric's WebView has no provider, so the bridge gets a controller that does nothing. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }
}
