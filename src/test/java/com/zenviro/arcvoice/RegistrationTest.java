/*
 * Checks registration against the in-process server. A register call must reach the server as an
 * AuthRequest. After a dropped TCP connection or a connectivity broadcast, the client must
 * authenticate again and rejoin its session. Neither recovery may repeat onRegister.
 */
package com.zenviro.arcvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.util.List;

import mobi.tikl.wire.control.ReceiptEvents.AuthRequest;

import org.junit.Test;

public class RegistrationTest extends ArcTestBase {
    @Test
    public void registerSendsAuthRequestAndFiresOnRegister() throws Exception {
        register("alice");
        assertEquals("code-alice", server.auth(wire("alice")).getAccountId());
    }

    @Test
    public void droppedConnectionOrNetworkChangeRegistersAgainAndRejoinsWithoutSecondOnRegister() throws Exception {
        register("alice").joinSession("reconnect");
        await("onCallConnected");
        AuthRequest first = server.auth(wire("alice"));
        assertTrue(server.dropConnection(wire("alice")));
        await("onCallConnected", 60);
        AuthRequest second = server.auth(wire("alice"));
        // A distinct AuthRequest object proves the client sent a new authentication and did not
        // reuse the old one.
        assertNotSame(first, second);
        assertTrue(server.connected(wire("alice")));
        // Exactly one member after rejoining shows the reconnect did not leave a duplicate entry
        // in the session.
        assertEquals(List.of(wire("alice")), server.members("reconnect"));

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is only delivered once the main looper runs its queued work.
        shadowOf(Looper.getMainLooper()).idle();
        await("onCallConnected", 60);
        assertNotSame(second, server.auth(wire("alice")));
        assertEquals(List.of(wire("alice")), server.members("reconnect"));
        assertFalse(events.contains("onRegister"));
    }
}
