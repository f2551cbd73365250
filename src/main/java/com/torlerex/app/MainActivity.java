package com.torlerex.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Enregistre le plugin AVANT le démarrage du bridge Capacitor.
        registerPlugin(ChargeurMobilePlugin.class);
        // The bridge is created here, so plugins registered afterwards are not loaded.
        super.onCreate(savedInstanceState);
    }
}
