package com.zenviro.arcvoice.utils;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.zenviro.arcvoice.client.CallManager;

import mobi.normerio.lib.net.ConnectivityReceiver;

/**
 * Startup wiring that nothing else does: network changes reach SocketClient through a
 * ConnectivityReceiver registered once with the application context.
 */
public enum Initializer {
    INSTANCE;

    private ConnectivityReceiver receiver;

    public synchronized void initialize() {
        Context context = CallManager.INSTANCE.context;
        if (receiver == null && context != null) {
            receiver = new ConnectivityReceiver();
            context.getApplicationContext().registerReceiver(receiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }
}
