/*
 * Reads and writes protobuf Envelopes, each prefixed with its length, over buffered socket
 * streams. handshake must run before readMessage or writeMessage, because it creates the streams
 * and sets the read time-out.
 */
package mobi.normerio.lib.net.transport;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

import mobi.normerio.lib.log.Logger;
import mobi.normerio.lib.wire.control.ControlMessage;
import mobi.tikl.wire.control.ReceiptEvents;

/**
 * Length-delimited Envelopes over the socket's streams.
 */
public class StreamTransport implements Transport {
  protected volatile Socket socket;
  protected InputStream in;
  protected OutputStream out;
  private final Logger logger;
  private final int readTimeout;

  public StreamTransport(Socket socket, Logger logger, int readTimeout) {
    this.socket = socket;
    this.logger = logger;
    this.readTimeout = readTimeout;
  }

  @Override
  public boolean handshake(boolean client) throws IOException {
    // The client flag is not used; the streams are only wrapped, and true comes back whenever no
    // IOException is thrown.
    this.in = new BufferedInputStream(socket.getInputStream());
    this.out = new BufferedOutputStream(socket.getOutputStream());
    start();
    return true;
  }

  /** Reads from now on give up after the read time-out. */
  public void start() throws IOException {
    socket.setSoTimeout(readTimeout);
  }

  @Override
  public ReceiptEvents.Envelope readMessage() throws IOException {
    try {
      // parseDelimitedFrom gives null when the stream ends cleanly before a message, which is
      // treated as the server closing.
      ReceiptEvents.Envelope message = ReceiptEvents.Envelope.parseDelimitedFrom(in);
      if (message == null) {
        throw new EOFException("Server closed the connection");
      }
      return message;
    } catch (SocketTimeoutException e) {
      return null;
    }
  }

  @Override
  public synchronized void writeMessage(ReceiptEvents.Envelope message) throws IOException {
    message.writeDelimitedTo(out);
    out.flush();
  }

  @Override
  public void writeControl(ControlMessage message) throws IOException {
    ReceiptEvents.Envelope.Builder envelope = ReceiptEvents.Envelope.newBuilder()
        .setTimeStamp(System.currentTimeMillis());
    message.writeTo(envelope);
    writeMessage(envelope.build());
  }

  @Override
  public void shutDown() {
    Socket closing = socket;
    // Cleared before closing, so getSocket reports null at once and a second shutDown does
    // nothing.
    socket = null;
    if (closing != null) {
      try {
        closing.close();
      } catch (IOException e) {
        logger.warnWithCause("Failed to close the socket", e);
      }
    }
  }

  @Override
  public Socket getSocket() {
    return socket;
  }
}
