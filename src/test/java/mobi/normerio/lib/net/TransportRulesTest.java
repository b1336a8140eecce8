/*
 * Checks two behaviours with real sockets and real time. A StreamTransport read must tell a
 * time-out, which gives null, from a closed peer, which throws. An ExpiringQueue must refuse
 * offers past its capacity, skip entries that are too old when polled, and wait out its poll
 * time-out when nothing usable is left.
 */
package mobi.normerio.lib.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import mobi.normerio.lib.log.Logger;
import mobi.normerio.lib.net.transport.StreamTransport;
import mobi.normerio.lib.util.ExpiringQueue;
import mobi.tikl.wire.control.ReceiptEvents;

import org.junit.Test;

/**
 * Rules the control connection and the upload-slot queue rest on.
 */
public class TransportRulesTest {
    @Test
    public void readGivesNullOnTimeOutTheMessageWhenOneComesAndFailsOnceTheServerCloses() throws Exception {
        try (ServerSocket listener = new ServerSocket(0);
             Socket client = new Socket("127.0.0.1", listener.getLocalPort());
             Socket server = listener.accept()) {
            StreamTransport transport = new StreamTransport(client, new Logger("test"), 200);
            transport.handshake(true);
            // Nothing has been sent yet, so this read has to end by timing out and return null
            // rather than block or throw.
            assertNull(transport.readMessage());
            // writeDelimitedTo prefixes the message with its length, the framing a delimited read
            // expects.
            ReceiptEvents.Envelope.newBuilder().setSequence(7).build().writeDelimitedTo(server.getOutputStream());
            assertEquals(7, transport.readMessage().getSequence());
            server.close();
            try {
                transport.readMessage();
                fail("a closed connection must not read as a time-out");
            } catch (IOException expected) {
            }
        }
    }

    @Test
    public void expiringQueueDropsStaleEntriesAndWaitsOutItsTimeOut() throws Exception {
        ExpiringQueue queue = new ExpiringQueue(2);
        queue.offer("stale");
        Thread.sleep(1100);
        queue.offer("fresh");
        // stale still holds a place until a poll removes it, so with capacity 2 this third offer
        // is refused.
        assertFalse(queue.offer("over capacity"));
        // The 1100 ms sleep puts stale past the 1000 given to poll, so poll passes over it and
        // returns fresh.
        assertEquals("fresh", queue.poll(1000, 10, TimeUnit.MILLISECONDS));
        long start = System.nanoTime();
        assertNull(queue.poll(1000, 150, TimeUnit.MILLISECONDS));
        // An empty queue must hold poll for its full 150 ms before returning null. The 140 ms
        // bound leaves room for timer slack.
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(140));
    }
}
