package mobi.normerio.lib.wire.control;

import mobi.tikl.wire.control.ReceiptEvents;

/**
 * Asks the server for count upload slots; they come back as a MessageBatch.
 */
public final class FetchRequest extends ControlMessage {
  private final String requestId;
  private final int count;

  public FetchRequest(String requestId, int count) {
    this.requestId = requestId;
    this.count = count;
  }

  @Override
  public void writeTo(ReceiptEvents.Envelope.Builder envelope) {
    envelope.setFetchRequest(ReceiptEvents.FetchRequest.newBuilder().setRequestId(requestId).setCount(count));
  }
}
