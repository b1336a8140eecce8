/*
 * Holds one chat message as plain public fields and converts it to and from the protobuf
 * ChatMessage carried in a control envelope. writeTo places the result of toProto into the
 * envelope, and readFrom overwrites every field that toProto writes from a received message.
 * Strings cross the wire as empty rather than null, so a field set to an empty string reads back
 * as null.
 */
package mobi.normerio.lib.wire.control;

import com.google.protobuf.Helpers;

import mobi.normerio.lib.phone.UserId;
import mobi.tikl.wire.control.ReceiptEvents;

/**
 * A chat message to its recipients. Unset text fields are null.
 */
public class LocationMessage extends ControlMessage {
  public int msgId;
  public UserId sender;
  /**
   * Starts empty rather than null so toProto's loop simply runs zero times when no recipients were
   * set.
   */
  public UserId[] recipients = new UserId[0];
  public String message;
  public int kind;
  public String url;
  public String content;
  public String primaryExtra;
  public String secondaryExtra;
  public int length;
  public int priority;
  public int level;
  public String status;
  public GeoPoint point;
  public String tag;
  public long timeStamp;

  public static final class GeoPoint {
    public final double latitude;
    public final double longitude;

    public GeoPoint(double latitude, double longitude) {
      this.latitude = latitude;
      this.longitude = longitude;
    }
  }

  @Override
  public void writeTo(ReceiptEvents.Envelope.Builder envelope) {
    envelope.setChatMessage(toProto());
  }

  /**
   * Protobuf builders reject null strings, so every text field passes through text() first; the
   * point is only set when present, which leaves hasPoint false on the receiving side.
   */
  ReceiptEvents.ChatMessage toProto() {
    ReceiptEvents.ChatMessage.Builder b = ReceiptEvents.ChatMessage.newBuilder().setMsgId(msgId)
        .setSender(Helpers.toWire(sender)).setMessage(text(message)).setKind(kind).setUrl(text(url))
        .setContent(text(content)).setPrimaryExtra(text(primaryExtra)).setSecondaryExtra(text(secondaryExtra))
        .setLength(length).setPriority(priority).setLevel(level).setStatus(text(status)).setTag(text(tag));
    for (UserId recipient : recipients) {
      b.addRecipients(Helpers.toWire(recipient));
    }
    if (point != null) {
      b.setPoint(ReceiptEvents.GeoPoint.newBuilder().setLatitude(point.latitude).setLongitude(point.longitude));
    }
    return b.build();
  }

  public void readFrom(ReceiptEvents.ChatMessage m) {
    msgId = m.getMsgId();
    sender = Helpers.fromWire(m.getSender());
    // Replaces the array with one sized from the message, so no recipients from an earlier read
    // remain.
    recipients = new UserId[m.getRecipientsCount()];
    for (int i = 0; i < recipients.length; i++) {
      recipients[i] = Helpers.fromWire(m.getRecipients(i));
    }
    message = orNull(m.getMessage());
    kind = m.getKind();
    url = orNull(m.getUrl());
    content = orNull(m.getContent());
    primaryExtra = orNull(m.getPrimaryExtra());
    secondaryExtra = orNull(m.getSecondaryExtra());
    length = m.getLength();
    priority = m.getPriority();
    level = m.getLevel();
    status = orNull(m.getStatus());
    point = m.hasPoint() ? new GeoPoint(m.getPoint().getLatitude(), m.getPoint().getLongitude()) : null;
    tag = orNull(m.getTag());
  }

  private static String text(String s) {
    return s == null ? "" : s;
  }

  private static String orNull(String s) {
    return s.isEmpty() ? null : s;
  }
}
