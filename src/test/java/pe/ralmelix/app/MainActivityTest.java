package pe.ralmelix.app;

import static org.junit.Assert.assertNotNull;

import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/** The app's start: what Android does when the launcher icon is tapped. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class MainActivityTest {
    /** Starts MainActivity in a host whose WebView is new enough for Capacitor. */
    static ActivityController<MainActivity> iniciarApp() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void startsTheBridgeWithTheBurbujaPlugin() {
        assertNotNull(iniciarApp().get().getBridge().getPlugin("Burbuja"));
    }
}
