package com.lanrivia.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** The app's activity: the bridge loads the registered plugins when it starts. */
public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(XdMediaPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
