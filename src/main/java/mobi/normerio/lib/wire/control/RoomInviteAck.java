package mobi.normerio.lib.wire.control;

/**
 * The server's answer to joining a room: success below zero is a refusal.
 */
public final class RoomInviteAck {
  public String chatId;
  public int success;
  public int msgId;
}
