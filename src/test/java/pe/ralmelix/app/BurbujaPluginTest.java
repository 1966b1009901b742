/*
 * Drives the Burbuja plugin through the WebView's JavaScript interface, sending JSON just as the
 * page does. Robolectric then builds the service from the intent that Android was asked to start.
 * The tests check the connection notification, the online flag, the overlay bubble, and the
 * position writes. The database lives in memory for the whole JVM, and the static fields of
 * BurbujaService are shared between tests. So after each test the service is destroyed and the
 * orders are cancelled, and the trip id is reset to null.
 */
package pe.ralmelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.getcapacitor.MessageHandler;
import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.HashMap;
import java.util.Map;

/** The page's calls to the plugin Burbuja, sent the way Capacitor's native-bridge.js sends them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class BurbujaPluginTest {
    private final Application ctx = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> app;
    private ServiceController<BurbujaService> servicio;

    @Before
    public void abrirApp() {
        // The app starts before each test, because enviar needs its bridge's WebView.
        app = MainActivityTest.iniciarApp();
    }

    @After
    public void cerrar() {
        if (servicio != null) servicio.destroy();
        // Cancels this test's orders, so later tests do not count them as waiting.
        Datos.limpiar();
    }

    private void enviar(String metodo, String opciones) {
        // "androidBridge" is the name under which the bridge exposes the interface that the page
        // posts to.
        MessageHandler mh = (MessageHandler) shadowOf(app.get().getBridge().getWebView()).getJavascriptInterface("androidBridge");
        mh.postMessage("{\"callbackId\":\"1\",\"pluginId\":\"Burbuja\",\"methodName\":\"" + metodo + "\",\"options\":" + opciones + "}");
        // Plugin calls run on the looper of the "CapacitorPlugins" thread. Idling it and then the
        // main looper finishes the call and anything it posted before the assertions run.
        for (Looper l : ShadowLooper.getAllLoopers())
            if (l.getThread().getName().equals("CapacitorPlugins")) shadowOf(l).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** iniciar as the page calls it, then what Android does with the service it asks for. */
    private void conectar(String uid) {
        enviar("iniciar", "{\"uid\":\"" + uid + "\"}");
        // Robolectric records the startForegroundService intent but does not create the service.
        // The test builds the service from that intent, so the uid extra reaches it.
        Intent i = shadowOf(ctx).getNextStartedService();
        assertEquals(BurbujaService.class.getName(), i.getComponent().getClassName());
        servicio = Robolectric.buildService(BurbujaService.class, i).create().startCommand(0, 1);
    }

    @Test
    public void iniciarConnectsTheDriverAndDetenerLeavesThemOffline() {
        conectar("c1");
        // With no orders written yet, the notification with id 4101 reports a count of 0.
        Notification n = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4101);
        assertEquals("Ralmelix · Estás conectado", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("0 pasajeros buscando mototaxi", n.extras.getString(Notification.EXTRA_TEXT));

        enviar("detener", "{}");
        assertEquals(BurbujaService.class.getName(), shadowOf(ctx).getNextStoppedService().getComponent().getClassName());
        // Stopping is only recorded, so destroy runs the service's teardown, which the assertion
        // below expects to mark the driver offline.
        servicio.destroy();
        servicio = null;
        assertEquals(false, Datos.leer("conductores", "c1").get("online"));

        // A sticky restart delivers a null intent: the saved uid is used.
        Map<String, Object> online = new HashMap<>();
        online.put("online", true);
        // Online is set back to true first, so the next assertion can show that the restarted
        // service turned it off again.
        Datos.escribir("conductores", "c1", online);
        Robolectric.buildService(BurbujaService.class, null).create().startCommand(0, 2).destroy();
        assertEquals(false, Datos.leer("conductores", "c1").get("online"));
    }

    @Test
    public void theBubbleShowsTheCountWhileTheAppIsHiddenAndMovesToTheNearerEdge() {
        // The bubble is an overlay window, so this grants permission to draw over other apps.
        ShadowSettings.setCanDrawOverlays(true);
        conectar("b1");
        Datos.pedido("b-p1");
        WindowManager wm = (WindowManager) servicio.get().getSystemService(Context.WINDOW_SERVICE);
        // While the app is visible, no overlay window exists.
        assertNull(burbuja(wm));

        // The pause reaches BurbujaService.alCambiarApp(false) through the plugin's handleOnPause.
        app.pause();
        shadowOf(Looper.getMainLooper()).idle();
        View burbuja = burbuja(wm);
        // Child 1 of the bubble is its count; "1" is the single order written above.
        assertEquals("1", ((TextView) ((ViewGroup) burbuja).getChildAt(1)).getText().toString());

        // Default place: 84 dp from the right edge of a 320 px screen, 180 dp from the top.
        tocar(burbuja, MotionEvent.ACTION_DOWN, 250, 200);
        // The drag moves 200 px left and 100 px down. y ends at 280, which is the 180 of the
        // default place plus 100. x ends at 0, because the bubble is let go nearer the left edge.
        tocar(burbuja, MotionEvent.ACTION_MOVE, 50, 300);
        tocar(burbuja, MotionEvent.ACTION_UP, 50, 300);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) burbuja.getLayoutParams();
        assertEquals(0, lp.x);
        assertEquals(280, lp.y);
        // The drop position is also stored in the "burbuja" preferences.
        assertEquals(0, ctx.getSharedPreferences("burbuja", Context.MODE_PRIVATE).getInt("x", -1));
        assertEquals(280, ctx.getSharedPreferences("burbuja", Context.MODE_PRIVATE).getInt("y", -1));

        // A press and release at one point with no move counts as a tap, which opens the app.
        tocar(burbuja, MotionEvent.ACTION_DOWN, 20, 300);
        tocar(burbuja, MotionEvent.ACTION_UP, 20, 300);
        assertEquals(MainActivity.class.getName(), shadowOf(ctx).getNextStartedActivity().getComponent().getClassName());

        // Bringing the app back removes the overlay.
        app.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(burbuja(wm));
    }

    /** The overlay window among the app's windows, or null. */
    private static View burbuja(WindowManager wm) {
        // Walks the views that Robolectric's window manager holds and picks the one whose window
        // type is TYPE_APPLICATION_OVERLAY.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews())
            if (((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) return v;
        return null;
    }

    private static void tocar(View v, int accion, float x, float y) {
        // The down time and meta state are 0, and the event time is the current uptime.
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), accion, x, y, 0));
    }

    @Test
    public void positionIsWrittenOnlyWhileTheAppIsHidden() {
        // Without the fine location permission the location request throws SecurityException, so
        // no fixes would arrive.
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        conectar("p1");
        Map<String, Object> viaje = new HashMap<>();
        viaje.put("estado", "aceptado");
        Datos.escribir("viajes", "v1", viaje);
        // Sets BurbujaService.viajeId to "v1", the trip written just above.
        enviar("viaje", "{\"id\":\"v1\"}");

        BurbujaServiceTest.estoyEn(-3.7491234567, -73.2445);
        // While the app is visible, the fix writes nothing: no driver document exists at all.
        assertNull(Datos.leer("conductores", "p1"));
        assertNull(Datos.leer("viajes", "v1").get("posConductor"));

        app.pause();
        BurbujaServiceTest.estoyEn(-3.7491234567, -73.2445);
        DocumentSnapshot yo = Datos.leer("conductores", "p1");
        assertEquals(true, yo.get("online"));
        // The written latitude keeps 5 decimals: -3.7491234567 becomes -3.74912.
        assertEquals(-3.74912, yo.get("lat"));
        assertEquals(-3.74912, ((Map<?, ?>) Datos.leer("viajes", "v1").get("posConductor")).get("lat"));
        // An empty options object makes the id null, which clears the static viajeId before the
        // next test.
        enviar("viaje", "{}");
    }
}
