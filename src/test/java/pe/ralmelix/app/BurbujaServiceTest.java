/*
 * Starts BurbujaService for driver "d1" with location permission before each test. Orders are
 * written into the shared in-memory database, and GPS fixes are fed through LocationManager. The
 * tests then read the notifications and the order screen that the service opens. estoyEn is
 * static, so BurbujaPluginTest uses it to move the driver too. After each test the service is
 * destroyed and the orders are cancelled.
 */
package pe.ralmelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** The waiting orders, written as the passenger's app writes them, seen by the connected driver. */
@RunWith(RobolectricTestRunner.class)
public class BurbujaServiceTest {
    // The service area's point.
    private static final double LAT = -3.7491, LNG = -73.2445;
    private final Application ctx = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    private ServiceController<BurbujaService> servicio;

    @Before
    public void conectar() {
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The uid "d1" is the one the orders compare with: r-propio's passenger and the key in
        // r-rechazado's rechazos.
        servicio = Robolectric.buildService(BurbujaService.class, new Intent().putExtra("uid", "d1"))
                .create().startCommand(0, 1);
    }

    @After
    public void desconectar() {
        servicio.destroy();
        Datos.limpiar();
    }

    /** A GPS fix, 30 s after the last one, as the phone's GPS gives it. */
    static void estoyEn(double lat, double lng) {
        // The clock moves 30 s ahead before each fix, so every fix is later than the one before
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // Stamped with the current elapsed time, so the fix reads as fresh.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        // Runs the location callback and whatever it posts before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String texto(int id) {
        // Reads the text line of the posted notification with the given id.
        return shadowOf(nm).getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void countsOnlyTheOrdersThatPassTheRules() {
        BurbujaService.alCambiarApp(true);
        // 45 km north of the service area's point.
        estoyEn(LAT + 0.405, LNG);
        Map<String, Object> tresVeces = new HashMap<>();
        // Records that d1 turned this order down 3 times.
        tresVeces.put("d1", new HashMap<>(Map.of("n", 3)));
        // Each order after r-ok breaks one rule: taken, 20 minutes old, the driver's own,
        // rejected, outside the area, or too far. So the expected count is 1.
        Datos.pedido("r-ok", "origen", Datos.lugar("Plaza", LAT, LNG));
        Datos.pedido("r-tomado", "estado", "aceptado");
        Datos.pedido("r-vencido", "creado", System.currentTimeMillis() - 20 * 60 * 1000L);
        Datos.pedido("r-propio", "pasajeroId", "d1");
        Datos.pedido("r-rechazado", "rechazos", tresVeces);
        Datos.pedido("r-fuera", "origen", Datos.lugar("Lima", -12.0464, -77.0428));
        // Inside the area, but 80 km from the driver.
        Datos.pedido("r-lejos", "origen", Datos.lugar("Sur", LAT - 0.315, LNG));
        // A count of 1 takes the singular "pasajero".
        assertEquals("1 pasajero buscando mototaxi", texto(4101));
    }

    @Test
    public void aNewOrderWhileHiddenWakesTheScreenAndOpensTheOrderScreen() {
        BurbujaService.alCambiarApp(false);
        // The screen is off, so the new order has to wake it.
        shadowOf((PowerManager) ctx.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        estoyEn(LAT, LNG);
        // 0.0108° of latitude is about 1.2 km. The destination's coordinates play no part here;
        // only its name is shown.
        Datos.pedido("a-1", "origen", Datos.lugar("Plaza", LAT - 0.0108, LNG), "destino", Datos.lugar("Mercado", 0, 0),
                "precioOfrecido", 12, "pasajeroNombre", "Ana", "pago", "Yape", "distanciaKm", 3.4);
        // Notification 7 gives the nearest distance, the route, and the price, with 12 shown
        // without decimals.
        assertEquals("A 1.2 km · Plaza → Mercado · S/ 12", texto(7));
        assertEquals("ralmelix_pedidos", shadowOf(nm).getNotification(7).getChannelId());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        Intent i = shadowOf(ctx).getNextStartedActivity();
        assertEquals(PedidoActivity.class.getName(), i.getComponent().getClassName());
        // setup runs onCreate, which registers this screen, so the refrescar calls below reach it.
        ActivityController<PedidoActivity> pantalla = Robolectric.buildActivity(PedidoActivity.class, i).setup();
        assertEquals("Plaza → Mercado", texto(pantalla, R.id.ruta));
        assertEquals("A 1.2 km · Viaje de 3.4 km", texto(pantalla, R.id.distancia));
        assertEquals("Ana", texto(pantalla, R.id.nombre));

        Datos.pedido("a-2", "origen", Datos.lugar("Puerto", LAT - 0.05, LNG), "precioOfrecido", 8.5);
        // The text still describes a-1 and adds the count of the other order.
        assertEquals("A 1.2 km · Plaza → Mercado · S/ 12 (y 1 más)", texto(7));
        assertEquals("y 1 más", texto(pantalla, R.id.espera));

        // Cancelling every order leaves none waiting, and the test expects the open screen to
        // finish.
        Datos.limpiar();
        assertTrue(pantalla.get().isFinishing());
    }

    private static String texto(ActivityController<PedidoActivity> a, int id) {
        return ((TextView) a.get().findViewById(id)).getText().toString();
    }
}
