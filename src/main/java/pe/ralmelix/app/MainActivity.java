/*
 * Capacitor host activity; it registers BurbujaPlugin before the bridge is created in onCreate.
 */
package pe.ralmelix.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(BurbujaPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
