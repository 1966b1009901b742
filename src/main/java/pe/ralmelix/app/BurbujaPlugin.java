package pe.ralmelix.app;

import android.content.Intent;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Puente con la web: conecta/desconecta al conductor y avisa al servicio si la app se ve. */
@CapacitorPlugin(name = "Burbuja")
public class BurbujaPlugin extends Plugin {

    @PluginMethod
    public void iniciar(PluginCall call) {
        Intent i = new Intent(getContext(), BurbujaService.class);
        i.putExtra("uid", call.getString("uid", ""));
        getContext().startForegroundService(i);
        call.resolve();
    }

    @PluginMethod
    public void detener(PluginCall call) {
        getContext().stopService(new Intent(getContext(), BurbujaService.class));
        call.resolve();
    }

    // Viaje activo: mientras haya id, el servicio escribe posConductor con la app cerrada.
    @PluginMethod
    public void viaje(PluginCall call) {
        BurbujaService.viajeId = call.getString("id");
        call.resolve();
    }

    @Override protected void handleOnResume() { BurbujaService.alCambiarApp(true); }

    @Override protected void handleOnPause() { BurbujaService.alCambiarApp(false); }
}
