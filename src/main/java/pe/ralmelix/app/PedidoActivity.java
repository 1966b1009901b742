/*
 * Shows one waiting order over the lock screen and lets the service refresh it in place. The
 * static field holds the open screen: onCreate sets it and onDestroy clears it. Through that
 * field, refrescar redraws the screen or, given null, closes it. New intents and the first intent
 * both go through mostrar, which reads the Bundle with defaults and hides each empty field.
 */
package pe.ralmelix.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

/** Pantalla de pedido sobre la pantalla de bloqueo; BurbujaService la abre y la mantiene al día. */
public class PedidoActivity extends Activity {
    /**
     * When a second screen is created, it replaces the first here.
     */
    private static PedidoActivity abierta; // la pantalla abierta, o null

    /** Called on the main thread on every change of the waiting orders; null means none is left. */
    static void refrescar(Bundle info) {
        // Read once, so the null check and the call below use the same instance.
        PedidoActivity a = abierta;
        if (a == null) return;
        // A null Bundle means no order is waiting, so the screen closes rather than showing
        // blanks.
        if (info == null) a.finish();
        else a.mostrar(info);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pedido);
        // From here on, refrescar reaches this instance.
        abierta = this;
        findViewById(R.id.abrir).setOnClickListener(v -> {
            // Finishing after starting MainActivity keeps the order screen from staying behind it.
            startActivity(new Intent(this, MainActivity.class));
            finish();
        });
        findViewById(R.id.cerrar).setOnClickListener(v -> finish());
        mostrar(getIntent().getExtras());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that a later getIntent returns it rather than the first one.
        setIntent(intent);
        mostrar(intent.getExtras());
    }

    @Override
    protected void onDestroy() {
        // Clears the field only for the instance it still holds, so a newer screen keeps its
        // registration.
        if (abierta == this) abierta = null;
        super.onDestroy();
    }

    private void mostrar(Bundle b) {
        // A null Bundle is read as an empty one, so every field below takes its default and is
        // hidden.
        if (b == null) b = new Bundle();
        String recojo = b.getString("recojo", ""), destino = b.getString("destino", "");
        // The default for cerca is -1 because 0 km is a real distance; viaje and precio count only
        // above 0.
        double cerca = b.getDouble("cerca", -1), viaje = b.getDouble("viaje", 0), precio = b.getDouble("precio", 0);
        int n = b.getInt("n", 0);
        // The route is hidden only when both names are empty; with only a destination it reads " →
        // Mercado".
        poner(R.id.ruta, recojo.isEmpty() && destino.isEmpty() ? "" : recojo + " → " + destino);
        // The separator appears only when both parts do: cerca 1.2 and viaje 3.4 give "A 1.2 km ·
        // Viaje de 3.4 km". Locale.US keeps the decimal point a dot.
        String dist = (cerca >= 0 ? "A " + String.format(Locale.US, "%.1f", cerca) + " km" : "")
                + (cerca >= 0 && viaje > 0 ? " · " : "")
                + (viaje > 0 ? "Viaje de " + String.format(Locale.US, "%.1f", viaje) + " km" : "");
        poner(R.id.distancia, dist);
        // A price within 0.005 of a whole number drops its decimals: 12 gives "S/ 12", but 8.5
        // gives "S/ 8.50".
        poner(R.id.precio, precio > 0 ? "S/ " + (Math.abs(precio - Math.round(precio)) < 0.005
                ? String.valueOf(Math.round(precio)) : String.format(Locale.US, "%.2f", precio)) : "");
        poner(R.id.nombre, b.getString("nombre", ""));
        poner(R.id.pago, b.getString("pago", ""));
        poner(R.id.nota, b.getString("nota", ""));
        // n counts every waiting order and one is on screen, so n = 2 gives "y 1 más"; n of 0 or 1
        // hides the line.
        poner(R.id.espera, n > 1 ? "y " + (n - 1) + " más" : "");
    }

    // Un campo vacío no se muestra.
    private void poner(int id, String s) {
        TextView t = findViewById(id);
        t.setText(s);
        // GONE also removes the view's space from the layout.
        t.setVisibility(s.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
