package mobi.normerio.lib.wire.control;

import mobi.tikl.wire.control.ReceiptEvents;

/**
 * A message the client sends over the control connection; it puts itself into the Envelope.
 */
public abstract class ControlMessage {
  public abstract void writeTo(ReceiptEvents.Envelope.Builder envelope);
}
