package mobi.normerio.lib.wire.control;

/**
 * The server's answer to leaving a room.
 */
public final class RoomLeaveAck {
  public String chatId;
  public int success;
  public int msgId;
}
