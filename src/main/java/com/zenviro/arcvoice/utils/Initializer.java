package com.zenviro.arcvoice.utils;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.zenviro.arcvoice.client.CallManager;

import mobi.normerio.lib.net.ConnectivityReceiver;

/**
 * Startup wiring that nothing else does: network changes reach SocketClient through a
 * ConnectivityReceiver registered once with each application context it is started with.
 */
public enum Initializer {
    INSTANCE;

    private Context registeredWith;

    public synchronized void initialize() {
        Context context = CallManager.INSTANCE.context;
        if (context != null && context.getApplicationContext() != registeredWith) {
            registeredWith = context.getApplicationContext();
            registeredWith.registerReceiver(new ConnectivityReceiver(),
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }
}
