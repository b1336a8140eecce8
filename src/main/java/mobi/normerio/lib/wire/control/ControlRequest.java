package mobi.normerio.lib.wire.control;

import com.google.protobuf.Helpers;

import mobi.normerio.lib.phone.UserId;
import mobi.tikl.wire.control.ReceiptEvents;

/**
 * Asks for one message of sender's again, addressed to the requester alone.
 */
public final class ControlRequest extends ControlMessage {
  public int msgId;
  public UserId requester;
  public UserId sender;

  @Override
  public void writeTo(ReceiptEvents.Envelope.Builder envelope) {
    envelope.setControlRequest(ReceiptEvents.ControlRequest.newBuilder().setMsgId(msgId)
        .setRequester(Helpers.toWire(requester)).setSender(Helpers.toWire(sender)));
  }
}
