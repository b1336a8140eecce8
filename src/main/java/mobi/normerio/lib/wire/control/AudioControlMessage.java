package mobi.normerio.lib.wire.control;

import mobi.tikl.wire.control.ReceiptEvents;

/**
 * A room audio message: the fields of a chat message, sent to the other members of the sender's
 * session.
 */
public final class AudioControlMessage extends LocationMessage {
  @Override
  public void writeTo(ReceiptEvents.Envelope.Builder envelope) {
    envelope.setRoomMessage(ReceiptEvents.RoomMessage.newBuilder().setBody(toProto()));
  }
}
