/*
 * Callbacks for registration, errors, per-member call status maps, and call connect/disconnect.
 */
package com.zenviro.arcvoice;

import java.util.HashMap;

public interface ArcVoiceEventHandler {
    void onRegister();
    void onError(ArcError error);
    void onCallStatusUpdate(HashMap<String, MemberCallStatus> callStatus);
    void onCallConnected();
    void onCallDisconnected();
}
