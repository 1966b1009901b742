/*
 * Runs a foreground location service that keeps a driver reachable while the app is in the
 * background. A Firestore snapshot listener on trips whose estado is "buscando" filters and counts
 * them and picks the best one. That count and summary feed the ongoing notification and a
 * draggable overlay bubble, and a rising count while the app is hidden triggers a loud alert, a
 * screen wake and PedidoActivity. GPS fixes keep ultLoc current for that filtering and, only while
 * hidden, drive throttled writes of presence to conductores/{uid} and of position to the active
 * trip. The static flags and the yo reference let alCambiarApp reach the running instance;
 * onStartCommand must run first to resolve uid and start both listeners, and onDestroy marks the
 * driver offline.
 */
package pe.ralmelix.app;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.SetOptions;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class BurbujaService extends Service {
    private static final String CANAL = "conexion";
    /**
     * Shared by startForeground and actualizarNotif, so every count update replaces the same
     * ongoing notification instead of adding a new one.
     */
    private static final int ID_NOTIF = 4101;

    /**
     * True from the first onStartCommand until onDestroy; it guards the one-time start of GPS and
     * the snapshot listener and makes actualizarNotif a no-op once cleared.
     */
    static volatile boolean activo = false;
    /**
     * Starts true, so no background Firestore writes and no bubble happen until
     * alCambiarApp(false) is called.
     */
    static volatile boolean appVisible = true;
    /**
     * Written by callers outside this class; alMoverse reads it once per fix, and null or empty
     * means no trip position is written.
     */
    static volatile String viajeId = null;         // viaje activo del conductor
    /**
     * Set on first activation and cleared in onDestroy, so alCambiarApp only reaches a live
     * instance.
     */
    private static BurbujaService yo;

    /**
     * Main-looper handler; the location callback is also delivered on this looper, and
     * alCambiarApp posts bubble changes here because the overlay views are created on this thread.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    /**
     * Empty means no driver is known; alMoverse and onDestroy skip every Firestore write while it
     * stays empty.
     */
    private String uid = "";
    private WindowManager wm;
    private FrameLayout burbuja;
    private WindowManager.LayoutParams lp;
    private TextView badge;
    private FusedLocationProviderClient fused;
    private LocationCallback lc;
    private ListenerRegistration reg;
    /**
     * Count of trips that passed the filters in the last snapshot; the next snapshot compares
     * against it to detect a rise.
     */
    private int buscando = 0;
    private static final String CANAL_PED = "ralmelix_pedidos";
    private Location ultLoc = null;
    private Bundle pedidoInfo = null; // pedido buscando más cercano (origen/destino/precio…)
    private long ultPres = 0;         // último «aún vivo» al conductor
    private long ultPos = 0;          // última posición al viaje

    /**
     * Reads yo into a local first so a concurrent onDestroy clearing yo cannot cause a null
     * dereference between the check and the post.
     */
    static void alCambiarApp(boolean visible) {
        appVisible = visible;
        BurbujaService s = yo;
        if (s != null) s.h.post(s::actualizarBurbuja);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A non-empty "uid" extra wins and is persisted; otherwise the in-memory uid is kept, or
        // loaded from prefs when empty, which covers a sticky restart that delivers a null intent.
        SharedPreferences sp = getSharedPreferences("burbuja", MODE_PRIVATE);
        if (intent != null && intent.getStringExtra("uid") != null && !intent.getStringExtra("uid").isEmpty()) {
            uid = intent.getStringExtra("uid");
            sp.edit().putString("uid", uid).apply();
        } else if (uid.isEmpty()) {
            uid = sp.getString("uid", "");
        }
        // On API 29+ the location service type is declared, which background GPS needs; if going
        // foreground throws, the service stops without starting any listener.
        try {
            Notification n = notificacion();
            if (Build.VERSION.SDK_INT >= 29)
                startForeground(ID_NOTIF, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            else
                startForeground(ID_NOTIF, n);
        } catch (Exception e) {
            // Si no se puede pasar a primer plano, no seguimos
            stopSelf();
            return START_NOT_STICKY;
        }
        // Only the first start creates the GPS callback and snapshot listener; later starts just
        // refresh the notification and bubble, avoiding duplicate listeners.
        if (!activo) {
            activo = true;
            yo = this;
            wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            iniciarGps();
            iniciarConteo();
        }
        actualizarNotif();
        actualizarBurbuja();
        // START_STICKY lets the system recreate the service after a kill; the uid fallback above
        // handles the null intent it then receives.
        return START_STICKY;
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public void onDestroy() {
        // Clearing activo first makes actualizarNotif a no-op and makes actualizarBurbuja choose
        // removal for any callback still queued.
        activo = false;
        yo = null;
        quitarBurbuja();
        try { if (fused != null && lc != null) fused.removeLocationUpdates(lc); } catch (Exception ignored) {}
        try { if (reg != null) reg.remove(); } catch (Exception ignored) {}
        // Que deje de aparecer en línea al cerrar
        if (!uid.isEmpty()) {
            Map<String, Object> m = new HashMap<>();
            m.put("online", false);
            m.put("t", System.currentTimeMillis());
            try { FirebaseFirestore.getInstance().collection("conductores").document(uid).set(m, SetOptions.merge()); }
            catch (Exception ignored) {}
        }
        super.onDestroy();
    }

    // ===== Notificación fija =====
    private Notification notificacion() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Created only when absent, with low importance, so rebuilding the notification on every
        // snapshot does not sound; because channels are reused once created, edits here do not
        // reach existing installs.
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CANAL) == null) {
            NotificationChannel ch = new NotificationChannel(CANAL, "Conexión del conductor", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Aviso mientras estás conectado para recibir pedidos");
            nm.createNotificationChannel(ch);
        }
        // Plural for any count other than 1, including 0, e.g. "0 pasajeros buscando mototaxi".
        String texto = buscando == 1 ? "1 pasajero buscando mototaxi"
                : buscando + " pasajeros buscando mototaxi";
        return new NotificationCompat.Builder(this, CANAL)
                .setSmallIcon(R.drawable.ic_stat_ralmelix)
                .setContentTitle("Ralmelix · Estás conectado")
                .setContentText(texto)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(abrirAppPI())
                .build();
    }

    private void actualizarNotif() {
        // Prevents a late snapshot callback from re-posting the ongoing notification after
        // onDestroy.
        if (!activo) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        try { nm.notify(ID_NOTIF, notificacion()); } catch (Exception ignored) {}
    }

    private Intent intentApp() {
        // Prefers the package launch intent and falls back to MainActivity; the flags bring an
        // existing task forward instead of stacking a new activity instance.
        Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (i == null) i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return i;
    }

    private PendingIntent abrirAppPI() {
        // Request code 0 keeps this PendingIntent apart from the alert's, which uses 7.
        return PendingIntent.getActivity(this, 0, intentApp(),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // ===== GPS =====
    private void iniciarGps() {
        try {
            fused = LocationServices.getFusedLocationProviderClient(this);
            // High-accuracy fixes roughly every 5 s, never faster than 3 s apart.
            LocationRequest req = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5000)
                    .setMinUpdateIntervalMillis(3000)
                    .build();
            lc = new LocationCallback() {
                @Override public void onLocationResult(LocationResult r) {
                    Location loc = r.getLastLocation();
                    // ultLoc is updated even while the app is visible, so snapshot filtering and
                    // distances always use the latest fix; only alMoverse's writes depend on
                    // visibility.
                    if (loc != null) { ultLoc = loc; alMoverse(loc); }
                }
            };
            // Delivered on the main looper, so ultLoc and the snapshot listener are touched on one
            // thread.
            fused.requestLocationUpdates(req, lc, Looper.getMainLooper());
        } catch (Exception ignored) {}
    }

    /**
     * Rounds to five decimals, e.g. 12.3456789 becomes 12.34568.
     */
    private static double r5(double v) { return Math.round(v * 100000d) / 100000d; }

    // Con la app cerrada sigue siendo visible en el mapa (conductores/{uid}) y, si toma un viaje,
    // el pasajero sigue viéndote avanzar (viajes/{id}.posConductor). Throttled para no gastar escrituras.
    private void alMoverse(Location loc) {
        if (appVisible || uid.isEmpty()) return;
        long now = System.currentTimeMillis();
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // At most one presence write every 25 s; with fixes about 5 s apart, roughly one fix in
        // five or six writes, and merge keeps the document's other fields.
        if (now - ultPres > 25000) {
            ultPres = now;
            Map<String, Object> m = new HashMap<>();
            m.put("online", true);
            m.put("lat", r5(loc.getLatitude()));
            m.put("lng", r5(loc.getLongitude()));
            m.put("t", now);
            try { db.collection("conductores").document(uid).set(m, SetOptions.merge()); }
            catch (Exception ignored) {}
        }
        String vid = viajeId;
        // At most one write every 6 s per trip; update replaces only the posConductor field with a
        // lat, lng and t map.
        if (vid != null && !vid.isEmpty() && now - ultPos > 6000) {
            ultPos = now;
            Map<String, Object> m = new HashMap<>();
            m.put("lat", r5(loc.getLatitude()));
            m.put("lng", r5(loc.getLongitude()));
            m.put("t", now);
            try { db.collection("viajes").document(vid).update("posConductor", m); }
            catch (Exception ignored) {}
        }
    }

    // ===== Pedidos buscando (tiempo real) =====
    private void iniciarConteo() {
        try {
            FirebaseFirestore db = FirebaseFirestore.getInstance();
            // The query filters only by estado; expiry, ownership, rejections and distance are
            // checked locally, so every snapshot rescans the whole result set.
            reg = db.collection("viajes")
                    .whereEqualTo("estado", "buscando")
                    .addSnapshotListener((snap, err) -> {
                        // A null snapshot means an error; the previous count and summary are kept
                        // unchanged.
                        if (snap == null) return;
                        // Cutoff is 20 × 60 × 1000 = 1,200,000 ms ago; trips created at or before
                        // it, or lacking a numeric creado, are skipped.
                        long corte = System.currentTimeMillis() - 20 * 60 * 1000L;
                        int n = 0;
                        double mejorCerca = Double.MAX_VALUE;
                        Bundle mejor = null;
                        for (DocumentSnapshot d : snap.getDocuments()) {
                            Long creado = null;
                            try { creado = d.getLong("creado"); } catch (Exception ignored) {}
                            String pid = d.getString("pasajeroId");
                            if (creado == null || creado <= corte) continue;       // expirado
                            if (pid != null && pid.equals(uid)) continue;          // propio
                            Map<String, Object> rechazos = mapa(d.get("rechazos"));
                            Object mio = rechazos.get(uid);
                            // The rechazos entry under this driver's uid hides the trip once its n
                            // reaches 3; a missing or non-numeric n counts as 0, so the trip
                            // stays.
                            if (mio instanceof Map && num(mapa(mio).get("n")) >= 3) continue; // ya rechazado
                            Map<String, Object> or = mapa(d.get("origen"));
                            // Both distance checks apply only when the origin has numeric
                            // coordinates; trips without them are always counted.
                            if (or.get("lat") instanceof Number && or.get("lng") instanceof Number) {
                                float[] r = new float[1];
                                // Skips origins more than 40 km from a fixed reference point,
                                // then, once a fix exists, origins more than 50 km from the
                                // driver; the array r is reused for both results.
                                Location.distanceBetween(-3.7491, -73.2445, num(or.get("lat")), num(or.get("lng")), r);
                                if (r[0] > 40000) continue;      // fuera del área de servicio
                                if (ultLoc != null) {
                                    Location.distanceBetween(ultLoc.getLatitude(), ultLoc.getLongitude(),
                                            num(or.get("lat")), num(or.get("lng")), r);
                                    if (r[0] > 50000) continue;  // muy lejos de mí
                                }
                            }
                            // Counted before the summary is built, so a trip whose datosPedido
                            // throws still adds to n but can never be chosen.
                            n++;
                            try {
                                Bundle b = datosPedido(d);
                                double cerca = b.getDouble("cerca", -1);
                                // Without a distance the score is 1e9 minus creado/1e6, so newer
                                // trips score lower: two trips created 5,000,000 ms apart differ
                                // by 5. Any real distance in km beats these scores.
                                if (cerca < 0) cerca = 1e9 - (creado / 1e6); // sin GPS: el más reciente
                                // Strict comparison keeps the earlier document on a tie.
                                if (mejor == null || cerca < mejorCerca) { mejor = b; mejorCerca = cerca; }
                            } catch (Exception ignored) {}
                        }
                        // Only a strict increase alerts; one trip replacing another at the same
                        // count does not.
                        boolean sube = n > buscando;
                        buscando = n;
                        if (mejor != null) mejor.putInt("n", n);
                        pedidoInfo = mejor;
                        actualizarNotif();
                        actualizarBurbuja();
                        // Passes null when no trip passed the filters; pedidoInfo may also be null
                        // with n > 0 if every datosPedido call threw.
                        PedidoActivity.refrescar(n > 0 ? pedidoInfo : null);
                        if (sube && !appVisible) avisarPedido(); // suena + enciende pantalla + pantalla propia
                    });
        } catch (Exception ignored) {}
    }

    // ===== Datos del pedido =====
    private static String txt(Object o) { return o == null ? "" : String.valueOf(o); }
    /**
     * num yields 0 for anything not a Number and mapa yields a fresh empty map for anything not a
     * Map, so nested fields can be read without null checks.
     */
    private static double num(Object o) { return o instanceof Number ? ((Number) o).doubleValue() : 0; }
    private static Map<String, Object> mapa(Object o) { return o instanceof Map ? (Map<String, Object>) o : new HashMap<>(); }

    /**
     * Builds the trip summary from its fields; "cerca" is the km distance from the last fix to the
     * origin, or -1 when there is no fix or no numeric origin coordinates.
     */
    private Bundle datosPedido(DocumentSnapshot d) {
        Map<String, Object> origen = mapa(d.get("origen"));
        Map<String, Object> destino = mapa(d.get("destino"));
        Bundle b = new Bundle();
        b.putString("id", d.getId());
        b.putString("recojo", txt(origen.get("nombre")));
        b.putString("destino", txt(destino.get("nombre")));
        b.putString("nombre", txt(d.get("pasajeroNombre")));
        b.putString("pago", txt(d.get("pago")));
        b.putString("nota", txt(d.get("nota")));
        b.putDouble("precio", num(d.get("precioOfrecido")));
        b.putDouble("viaje", num(d.get("distanciaKm")));
        double cerca = -1;
        if (ultLoc != null && origen.get("lat") instanceof Number && origen.get("lng") instanceof Number) {
            float[] r = new float[1];
            Location.distanceBetween(ultLoc.getLatitude(), ultLoc.getLongitude(),
                    num(origen.get("lat")), num(origen.get("lng")), r);
            // Metres to km with one decimal: 1234 m gives round(12.34) = 12, then 1.2 km.
            cerca = Math.round(r[0] / 100.0) / 10.0;
        }
        b.putDouble("cerca", cerca);
        return b;
    }

    /**
     * Without a chosen trip it gives only the count sentence; otherwise it builds text like "A 1.2
     * km · pickup → destination · S/ 7 (y 2 más)", dropping the distance when cerca is -1.
     */
    private String resumen() {
        if (pedidoInfo == null)
            return buscando == 1 ? "1 pasajero está buscando mototaxi" : buscando + " pasajeros están buscando mototaxi";
        double cerca = pedidoInfo.getDouble("cerca", -1);
        double precio = pedidoInfo.getDouble("precio", 0);
        String s = (cerca >= 0 ? "A " + String.format(Locale.US, "%.1f", cerca) + " km · " : "")
                + pedidoInfo.getString("recojo", "") + " → " + pedidoInfo.getString("destino", "");
        if (precio > 0)
            s += " · S/ " + (Math.abs(precio - Math.round(precio)) < 0.005 ? String.valueOf(Math.round(precio)) : String.format(Locale.US, "%.2f", precio));
        if (buscando > 1) s += " (y " + (buscando - 1) + " más)";
        return s;
    }

    // ===== Aviso con la app cerrada: sonido + vibración + abre la pantalla de pedido (full-screen) =====
    @SuppressWarnings("deprecation")
    private void avisarPedido() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // A separate high-importance channel carries the vibration pattern and public
            // lock-screen visibility; it is created only when absent.
            if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CANAL_PED) == null) {
                NotificationChannel ch = new NotificationChannel(CANAL_PED, "Pedidos nuevos",
                        NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("Suena y enciende la pantalla cuando llega un pedido");
                ch.enableVibration(true);
                ch.setVibrationPattern(new long[]{0, 220, 120, 220, 120, 400});
                ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                nm.createNotificationChannel(ch);
            }
            String texto = resumen();
            Notification n = new NotificationCompat.Builder(this, CANAL_PED)
                    .setSmallIcon(R.drawable.ic_stat_ralmelix)
                    .setContentTitle("¡Nuevo pedido en Ralmelix!")
                    .setContentText(texto)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(texto))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(this, 7, intentApp(),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                    .build();
            // Notification id 7 differs from ID_NOTIF, so the ongoing notification stays, while
            // each new alert replaces the previous one.
            nm.notify(7, n);
        } catch (Exception e) {
            // Si no se pudo notificar, vibra y suena directamente
            vibrar();
            sonar();
        }
        // Runs whether the notification succeeded or the fallback fired.
        encenderPantalla();
        mostrarPantallaPedido();
    }

    /** Abre la pantalla de pedido nativa solo si hay pantalla apagada o bloqueada
     *  (con la pantalla encendida y desbloqueada basta con la burbuja). */
    private void mostrarPantallaPedido() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            // A missing service counts as screen on and unlocked, so no activity is started.
            boolean apagada = pm != null && !pm.isInteractive();
            boolean bloqueada = km != null && km.isKeyguardLocked();
            if (!apagada && !bloqueada) return;
            Intent i = new Intent(this, PedidoActivity.class);
            if (pedidoInfo != null) i.putExtras(pedidoInfo);
            // Sets "n" after the bundle's extras, so the current count always wins.
            i.putExtra("n", buscando);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            startActivity(i);
        } catch (Exception ignored) {}
    }

    // Enciende la pantalla 10 s si estaba apagada
    @SuppressWarnings("deprecation")
    private void encenderPantalla() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // Only wakes a screen that is off; the 10000 ms timeout releases the lock by itself,
            // so no release call is needed.
            if (pm != null && !pm.isInteractive()) {
                int flags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP
                        | PowerManager.ON_AFTER_RELEASE;
                PowerManager.WakeLock wl = pm.newWakeLock(flags, "ralmelix:pedido");
                wl.acquire(10000);
            }
        } catch (Exception ignored) {}
    }

    private void sonar() {
        try {
            android.net.Uri tono = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            android.media.Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), tono);
            if (r != null) r.play();
        } catch (Exception ignored) {}
    }

    @SuppressWarnings("deprecation")
    private void vibrar() {
        try {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (v == null) return;
            // API 26+ plays a waveform with -1 meaning no repeat; older versions get a single 400
            // ms buzz.
            if (Build.VERSION.SDK_INT >= 26)
                v.vibrate(VibrationEffect.createWaveform(new long[]{0, 220, 120, 220}, -1));
            else
                v.vibrate(400);
        } catch (Exception ignored) {}
    }

    // ===== Burbuja flotante =====
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    private void actualizarBurbuja() {
        // The bubble exists only while the service is active, the app is hidden and the overlay
        // permission is granted; it is created or removed lazily on each call.
        boolean quiero = activo && !appVisible && Settings.canDrawOverlays(this);
        if (quiero && burbuja == null) crearBurbuja();
        if (!quiero && burbuja != null) quitarBurbuja();
        if (badge != null) {
            // The badge caps at "99+" for 100 or more and is hidden at zero.
            badge.setText(buscando > 99 ? "99+" : String.valueOf(buscando));
            badge.setVisibility(buscando > 0 ? View.VISIBLE : View.GONE);
        }
    }

    // Burbuja = logo de la app; el «N» rojo solo si hay pedidos
    private void crearBurbuja() {
        try {
            FrameLayout root = new FrameLayout(this);
            // The 64 dp logo sits bottom-start inside a 74 dp window, leaving room for the 26 dp
            // badge to overlap its top-end corner.
            int pLogo = dp(64), pVentana = dp(74);

            ImageView logo = new ImageView(this);
            logo.setImageResource(R.drawable.bubble_ralmelix);
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            root.addView(logo, new FrameLayout.LayoutParams(pLogo, pLogo, Gravity.BOTTOM | Gravity.START));

            badge = new TextView(this);
            badge.setTextColor(Color.WHITE);
            badge.setTextSize(12f);
            badge.setTypeface(Typeface.DEFAULT_BOLD);
            badge.setGravity(Gravity.CENTER);
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.OVAL);
            bg.setColor(0xFFFF3B55);
            bg.setStroke(dp(2), Color.WHITE);
            badge.setBackground(bg);
            root.addView(badge, new FrameLayout.LayoutParams(dp(26), dp(26), Gravity.TOP | Gravity.END));

            int tipo = Build.VERSION.SDK_INT >= 26
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            // Not focusable, so input outside the bubble goes to the apps beneath; no-limits
            // layout lets the window sit at the screen edges.
            lp = new WindowManager.LayoutParams(pVentana, pVentana, tipo,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.TOP | Gravity.START;
            SharedPreferences sp = getSharedPreferences("burbuja", MODE_PRIVATE);
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Restores the last saved position, or defaults to 84 dp in from the right edge and
            // 180 dp down.
            lp.x = sp.getInt("x", dm.widthPixels - dp(84));
            lp.y = sp.getInt("y", dp(180));

            burbuja = root;
            burbuja.setOnTouchListener(new View.OnTouchListener() {
                // Start position, raw touch origin and drag flag, reset on every ACTION_DOWN.
                int x0, y0; float rx, ry; boolean movio;
                @Override public boolean onTouch(View v, MotionEvent e) {
                    switch (e.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            x0 = lp.x; y0 = lp.y; rx = e.getRawX(); ry = e.getRawY(); movio = false; return true;
                        case MotionEvent.ACTION_MOVE:
                            int dx = Math.round(e.getRawX() - rx), dy = Math.round(e.getRawY() - ry);
                            // Movement beyond 6 dp in either axis marks a drag; smaller movements
                            // still move the window but release counts as a tap.
                            if (Math.abs(dx) > dp(6) || Math.abs(dy) > dp(6)) movio = true;
                            lp.x = x0 + dx;
                            // y is clamped at 0 while dragging; x is left free until release snaps
                            // it to an edge.
                            lp.y = Math.max(0, y0 + dy);
                            try { wm.updateViewLayout(burbuja, lp); } catch (Exception ignored) {}
                            return true;
                        case MotionEvent.ACTION_UP:
                            // A tap opens the app without snapping or saving the position.
                            if (!movio) { abrirApp(); return true; }
                            int ancho = getResources().getDisplayMetrics().widthPixels;
                            // dp(37) is half the 74 dp window, so this is its centre. With a width
                            // of 1080, a centre at 600 snaps to x = 1080 - pVentana.
                            int centro = lp.x + dp(37);
                            lp.x = centro < ancho / 2 ? 0 : ancho - pVentana;
                            try { wm.updateViewLayout(burbuja, lp); } catch (Exception ignored) {}
                            // Saves the snapped position so the next crearBurbuja restores it.
                            getSharedPreferences("burbuja", MODE_PRIVATE).edit()
                                    .putInt("x", lp.x).putInt("y", lp.y).apply();
                            return true;
                    }
                    return false;
                }
            });
            // If adding the window fails, the catch clears burbuja and badge so the next
            // actualizarBurbuja tries again.
            wm.addView(burbuja, lp);
        } catch (Exception e) {
            burbuja = null;
            badge = null;
        }
    }

    /**
     * Removal errors are ignored, but the fields are always cleared so a later crearBurbuja can
     * rebuild the bubble.
     */
    private void quitarBurbuja() {
        if (burbuja != null) {
            try { wm.removeView(burbuja); } catch (Exception ignored) {}
        }
        burbuja = null;
        badge = null;
    }

    private void abrirApp() {
        try { startActivity(intentApp()); } catch (Exception ignored) {}
    }
}
