/*
 * Runs the startup steps off the caller's thread: starts the server proxy, initialises audio and
 * Initializer, then creates the ReconnectController last, so pttClient appears only after the rest
 * is ready.
 */
package com.zenviro.arcvoice.client;

import com.zenviro.arcvoice.utils.Initializer;

import mobi.normerio.app.ptt.client.ReconnectController;
import mobi.normerio.lib.audio.AudioEngine;

final class StartupThread extends Thread {
    private CallManager callManager;

    StartupThread(CallManager mgr) {
        callManager = mgr;
    }

    @Override
    public void run() {
        callManager.startServerProxy();
        AudioEngine.getInstance().init(callManager.context);
        Initializer.INSTANCE.initialize();
        callManager.pttClient = new ReconnectController();
    }
}
