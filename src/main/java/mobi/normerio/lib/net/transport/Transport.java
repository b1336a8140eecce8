package mobi.normerio.lib.net.transport;

import java.io.IOException;
import java.net.Socket;

import mobi.normerio.lib.wire.control.ControlMessage;
import mobi.tikl.wire.control.ReceiptEvents;

/**
 * The control connection: Envelopes both ways.
 */
public interface Transport {
  boolean handshake(boolean client) throws IOException;

  /** The next Envelope, or null when the read timed out. */
  ReceiptEvents.Envelope readMessage() throws IOException;

  void writeMessage(ReceiptEvents.Envelope message) throws IOException;

  void writeControl(ControlMessage message) throws IOException;

  void shutDown();

  /** Null once shut down. */
  Socket getSocket();
}
