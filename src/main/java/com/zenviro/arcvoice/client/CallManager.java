/*
 * Keeps registration and call state and turns network events into ArcVoiceEventHandler callbacks.
 * register resets the previous state, stores identity, builds the user id as baseName/memberId,
 * hands it to the socket client and starts StartupThread, which later supplies pttClient.
 * joinSession and endCall set and clear inCall and currentSessionId; handleRegistered and
 * handleCallDisconnected read them to rejoin the same session through triggerRedo, or to report
 * the disconnect when no session is wanted. Member ids from events are mapped back to names by
 * stripping the baseName prefix.
 */
package com.zenviro.arcvoice.client;

import android.content.Context;

import com.google.protobuf.Helpers;
import com.zenviro.arcvoice.ArcError;
import com.zenviro.arcvoice.ArcRegion;
import com.zenviro.arcvoice.ArcSessionState;
import com.zenviro.arcvoice.ArcVoiceEventHandler;
import com.zenviro.arcvoice.MemberCallStatus;
import com.zenviro.arcvoice.UserState;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import mobi.normerio.app.ptt.client.ReconnectController;
import mobi.normerio.lib.im.MediaSizer;
import mobi.normerio.lib.net.SocketClient;
import mobi.normerio.lib.phone.UserId;
import mobi.normerio.lib.serverproxy.ServerProxy;
import mobi.normerio.lib.session.SessionController;
import mobi.tikl.wire.control.ReceiptEvents;

/**
 * Holds registration and call state. initialized becomes true synchronously in register, but
 * StartupThread assigns pttClient later, so pttClient can still be null just after register;
 * joinSession waits for StartupThread to end.
 */
public enum CallManager {
    INSTANCE;

    /**
     * Public because AudioClient reads it for its permission check and StartupThread uses it to
     * initialise audio; null after reset.
     */
    public Context context;

    private String baseName;
    private ArcRegion region;
    private String accountId;
    private UserId userId;
    /**
     * Written by StartupThread and cleared by reset; the mute, endCall, reset and state methods
     * check it for null, while the rejoin paths rely on a session having been joined.
     */
    ReconnectController pttClient ;
    private StartupThread startup;

    private volatile String currentSessionId = null;
    private volatile boolean inCall = false;
    /**
     * Plain field set synchronously in register and cleared by reset; ArcVoice reads it to guard
     * its public methods.
     */
    private boolean initialized = false;
    /**
     * Guards onRegister so the handler hears it once per registration even when the server
     * registers again after reconnects.
     */
    private volatile boolean registered = false;

    private ArcVoiceEventHandler eventHandler;

    public void register(Context context, String baseName, String accountId,
                   ArcRegion arcRegion, String memberId, ArcVoiceEventHandler eventHandler) {

        // Clears the previous registration first: starts the watchdog on the old pttClient, drops
        // it and stops the socket client.
        reset();

        this.context = context;
        this.eventHandler = eventHandler;
        this.baseName = baseName;
        this.accountId = accountId;
        // baseName must be assigned above first, because buildUserId reads the field.
        this.userId = buildUserId(memberId);
        this.region = arcRegion;
        this.registered = false;
        initialized = true;

        // The socket client gets the new identity before the startup thread starts the rest of the
        // stack.
        SocketClient.getInstance().setAccount(userId);

        startup = new StartupThread(this);
        startup.start();
    }

    public void onSessionJoinStarted(String sessionId) {
    }

    public void joinSession(String sessionId) {
        // Recording is checked before permission; either refusal only reports an error and leaves
        // inCall and the session untouched.
        if (AudioClient.INSTANCE.isRecording()) {
            if (eventHandler != null)
                eventHandler.onError(ArcError.CANNOT_CALL_WHILE_RECORDING);
        } else if (!Helpers.hasRecordAudioPermission(context)) {
            if (eventHandler != null)
                eventHandler.onError(ArcError.INVALID_PERMISSIONS);
        } else {
            // inCall and currentSessionId are set before the join, so reconnect paths can rejoin
            // the same session. A join right after register waits for StartupThread's pttClient.
            MediaSizer.awaitEnd(startup);
            inCall = true;
            currentSessionId = sessionId;
            pttClient.triggerRedo(sessionId);
        }
    }

    public void onSessionLeft(String sessionId) {
    }

    public void endCall() {
        // Clearing the session before the watchdog starts means a disconnect that follows is
        // reported as onCallDisconnected rather than rejoined.
        inCall = false;
        currentSessionId = null;
        // Before startup has assigned pttClient no session can be up for this registration.
        if (pttClient != null) {
            pttClient.startWatchdog();
        }
    }

    public ArcSessionState getArcSessionState() {
        // Only a connected session with a pttClient counts as CONNECTED; e.g. inCall true while
        // the session is still connecting gives CONNECTING, and inCall false gives DISCONNECTED
        // whatever the session does.
        ArcSessionState state = ArcSessionState.DISCONNECTED;

        if (inCall) {
            if (pttClient != null && SessionController.INSTANCE.isConnected()) {
                state = ArcSessionState.CONNECTED;
            }
            else {
                state = ArcSessionState.CONNECTING;
            }
        }

        return state;
    }

    public boolean isInCall() {
        return inCall;
    }

    public void reset() {
        // Clearing initialized first makes ArcVoice throw for any further call until the next
        // register.
        initialized = false;
        context = null;
        if (pttClient != null) {
            pttClient.startWatchdog();
        }
        pttClient = null;
        userId = null;
        eventHandler = null;
        region = null;
        baseName = null;
        accountId = null;
        currentSessionId = null;
        inCall = false;
        registered = false;

        SocketClient.getInstance().stop();
    }

    public void muteSelf() {
        // Does nothing until StartupThread has created pttClient, even though the mute itself goes
        // through SessionController.
        if (pttClient != null) {
            SessionController.INSTANCE.muteSelf();
        }
    }

    public void unmuteSelf() {
        if (pttClient != null) {
            SessionController.INSTANCE.unmuteSelf();
        }
    }

    public void muteOthers() {
        if (pttClient != null) {
            SessionController.INSTANCE.muteOthers();
        }
    }

    public void unmuteOthers() {
        if (pttClient != null) {
            SessionController.INSTANCE.unmuteOthers();
        }
    }

    public UserId getUserId() {
        return userId;
    }

    public void notifyCallStatusUpdate(List<ReceiptEvents.MemberState> userStates, ReceiptEvents.MemberSet disconnectedUserStates) {
        // The handler receives a fresh map per update, keyed by member name.
        HashMap<String, MemberCallStatus> callStatus = buildCallStatusMap(userStates, disconnectedUserStates);
        if (eventHandler != null)
            eventHandler.onCallStatusUpdate(callStatus);
    }

    public void notifyCallConnected() {
        if (eventHandler != null) {
            eventHandler.onCallConnected();
        }
    }

    public void handleCallDisconnected() {
        // While a session is wanted, a disconnect starts a rejoin instead of reaching the handler;
        // the app only hears onCallDisconnected after endCall or handleCallFailed cleared the
        // session.
        if (inCall && currentSessionId != null) {
            pttClient.triggerRedo(currentSessionId);
        }
        else {
            if (eventHandler != null)
                eventHandler.onCallDisconnected();
        }
    }

    public void handleRegistered() {
        // onRegister fires only the first time per registration; a later registration still
        // rejoins the current session when a call is active.
        if (eventHandler != null && !registered) {
            registered = true;
            eventHandler.onRegister();
        }

        if (inCall && currentSessionId != null) {
            pttClient.triggerRedo(currentSessionId);
        }
    }

    public void handleJoinFailed() {
        if (eventHandler != null)
            eventHandler.onError(ArcError.JOIN_GROUP_FAILED);
    }

    public void handleCallFailed() {
        // Clearing the session here stops later disconnect or register events from retrying a call
        // that failed.
        inCall = false;
        currentSessionId = null;
        if (eventHandler != null)
            eventHandler.onError(ArcError.CALL_FAILED);
    }

    private HashMap<String, MemberCallStatus> buildCallStatusMap(List<ReceiptEvents.MemberState> userStates, ReceiptEvents.MemberSet disconnectedUserStates) {
        // Insertion order is kept; disconnected members are put after the active ones, so a name
        // in both lists ends up DISCONNECTED while keeping its first position.
        LinkedHashMap<String, MemberCallStatus> callStatus = new LinkedHashMap<String, MemberCallStatus>();
        String name;
        if (userStates != null) {
            for (ReceiptEvents.MemberState userState : userStates) {
                name = extractMemberName(Helpers.fromWire(userState.getUser()));
                if (userState.getSpeaking()) {
                    callStatus.put(name, new MemberCallStatus(name, UserState.SPEAKING));
                } else {
                    callStatus.put(name, new MemberCallStatus(name, UserState.CONNECTED));
                }
            }
        }
        if (disconnectedUserStates != null) {
            // The disconnected set is converted to an array of UserId before iterating; members
            // whose id lacks the prefix all share the single null key.
            List<UserId> ids = Arrays.asList(Helpers.fromWire(disconnectedUserStates));
            for (UserId id : ids) {
                name = extractMemberName(id);
                callStatus.put(name, new MemberCallStatus(name, UserState.DISCONNECTED));
            }
        }
        return callStatus;
    }

    protected String extractMemberName(UserId id) {
        String name = null;
        if (id != null) {
            // String.split treats baseName + "/" as a regular expression; with baseName "base",
            // "base/alice" splits into "" and "alice", giving "alice", while an id without the
            // prefix yields one piece and a null name.
            String[] split = id.fullId.split(baseName + "/");
            if (split.length > 1)
                name = split[1];
        }
        return name;
    }

    public String getAccountId() {
        return accountId;
    }

    public ArcRegion getRegion() {
        return region;
    }

    public UserId buildUserId(String memberId) {
        // With baseName "base" and memberId "alice" the full id is "base/alice", which
        // extractMemberName maps back to "alice"; baseName must already be set.
        return Helpers.newUserId("xy", baseName + "/" + memberId);
    }

    public boolean isInitialized() {
        return initialized;
    }

    final void startServerProxy() {
        // Package-private so only StartupThread starts the server proxy, as its first startup
        // step.
        ServerProxy.INSTANCE.start();
    }
}
