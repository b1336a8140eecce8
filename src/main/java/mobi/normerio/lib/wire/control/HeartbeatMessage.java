/*
 * Puts a heartbeat, stamped with the current wall-clock milliseconds, into a control envelope when
 * written.
 */
package mobi.normerio.lib.wire.control;

import mobi.tikl.wire.control.ReceiptEvents;

public final class HeartbeatMessage extends ControlMessage {
  @Override
  public void writeTo(ReceiptEvents.Envelope.Builder envelope) {
    envelope.setHeartbeat(ReceiptEvents.Heartbeat.newBuilder().setTimeStamp(System.currentTimeMillis()));
  }
}
