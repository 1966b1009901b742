package pe.ralmelix.app;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes and reads the database through the Firestore calls, as the passenger's app would. The
 * in-memory database lives as long as the test JVM, so each test takes its orders off at the end.
 */
class Datos {
    private static final List<String> pedidos = new ArrayList<>();

    /** An order that is looking for a driver, created now; kv are more fields. */
    static void pedido(String id, Object... kv) {
        Map<String, Object> m = new HashMap<>();
        m.put("estado", "buscando");
        m.put("creado", System.currentTimeMillis());
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        pedidos.add(id);
        escribir("viajes", id, m);
    }

    static Map<String, Object> lugar(String nombre, double lat, double lng) {
        Map<String, Object> m = new HashMap<>();
        m.put("nombre", nombre);
        m.put("lat", lat);
        m.put("lng", lng);
        return m;
    }

    static void escribir(String coleccion, String id, Map<String, Object> m) {
        FirebaseFirestore.getInstance().collection(coleccion).document(id).set(m, SetOptions.merge());
    }

    /** The document as it is now, or null when it does not exist. */
    static DocumentSnapshot leer(String coleccion, String id) {
        DocumentSnapshot[] d = new DocumentSnapshot[1];
        FirebaseFirestore.getInstance().collection(coleccion).addSnapshotListener((snap, err) -> {
            for (DocumentSnapshot x : snap.getDocuments()) if (x.getId().equals(id)) d[0] = x;
        }).remove();
        return d[0];
    }

    /** Every order that a test wrote stops looking for a driver. */
    static void limpiar() {
        for (String id : pedidos) FirebaseFirestore.getInstance().collection("viajes").document(id).update("estado", "cancelado");
        pedidos.clear();
    }
}
