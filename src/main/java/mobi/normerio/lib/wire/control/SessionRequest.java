/*
 * Writes a session request into a control envelope, setting the session id on both the envelope
 * and the request, beside the user id's wire form.
 */
package mobi.normerio.lib.wire.control;

import com.google.protobuf.Helpers;

import mobi.normerio.lib.phone.UserId;
import mobi.tikl.wire.control.ReceiptEvents;

public final class SessionRequest extends ControlMessage {
  public String sessionId;
  public UserId userId;

  @Override
  public void writeTo(ReceiptEvents.Envelope.Builder envelope) {
    envelope.setSessionId(sessionId).setSessionRequest(ReceiptEvents.SessionRequest.newBuilder()
        .setSessionId(sessionId).setUserId(Helpers.toWire(userId)));
  }
}
