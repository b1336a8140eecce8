package com.google.protobuf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.zenviro.arcvoice.client.CallManager;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.UUID;

import mobi.normerio.lib.phone.UserId;
import mobi.normerio.lib.wire.control.AudioControlMessage;
import mobi.normerio.lib.wire.control.LocationMessage;
import mobi.normerio.lib.wire.control.RoomInviteAck;
import mobi.normerio.lib.wire.control.RoomLeaveAck;
import mobi.normerio.lib.wire.control.UploadResponses;
import mobi.tikl.wire.control.ReceiptEvents;

/**
 * The project's own helpers: permission check, users and their wire form, conversions of what the
 * server sends, sockets, sleeping and the local files of received media.
 */
public final class Helpers {

  /** Whether context holds RECORD_AUDIO; false without a context. */
  public static boolean hasRecordAudioPermission(Context context) {
    return context != null && context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO)
        == PackageManager.PERMISSION_GRANTED;
  }

  public static UserId newUserId(String countryCode, String phoneNumber) {
    return new UserId(countryCode, phoneNumber);
  }

  /** The wire form of a user, "countryCode:phoneNumber"; empty for none. */
  public static String toWire(UserId userId) {
    return userId == null ? "" : userId.fullId;
  }

  /** The user of a wire form; null for an empty one. */
  public static UserId fromWire(String wire) {
    if (wire == null || wire.isEmpty()) {
      return null;
    }
    int colon = wire.indexOf(':');
    return colon < 0 ? new UserId("", wire) : new UserId(wire.substring(0, colon), wire.substring(colon + 1));
  }

  public static UserId[] fromWire(ReceiptEvents.MemberSet members) {
    UserId[] ids = new UserId[members.getUsersCount()];
    for (int i = 0; i < ids.length; i++) {
      ids[i] = fromWire(members.getUsers(i));
    }
    return ids;
  }

  public static LocationMessage fromWire(ReceiptEvents.ChatMessage message) {
    LocationMessage chat = new LocationMessage();
    chat.readFrom(message);
    return chat;
  }

  public static AudioControlMessage fromWire(ReceiptEvents.RoomMessage message) {
    AudioControlMessage room = new AudioControlMessage();
    room.readFrom(message.getBody());
    return room;
  }

  public static UploadResponses fromWire(ReceiptEvents.MessageBatch batch) {
    UploadResponses responses = new UploadResponses();
    responses.retry = batch.getRetry();
    for (ReceiptEvents.UploadSlot slot : batch.getResultsList()) {
      UploadResponses.UploadResult result = new UploadResponses.UploadResult();
      result.url = slot.getUrl();
      result.fileName = slot.getFileName();
      result.uploadUrl = slot.getUploadUrl();
      responses.results.add(result);
    }
    return responses;
  }

  public static RoomInviteAck fromWire(ReceiptEvents.RoomInviteAck ack) {
    RoomInviteAck invite = new RoomInviteAck();
    invite.chatId = ack.getChatId();
    invite.success = ack.getSuccess();
    invite.msgId = ack.getMsgId();
    return invite;
  }

  public static RoomLeaveAck fromWire(ReceiptEvents.RoomLeaveAck ack) {
    RoomLeaveAck leave = new RoomLeaveAck();
    leave.chatId = ack.getChatId();
    leave.success = ack.getSuccess();
    leave.msgId = ack.getMsgId();
    return leave;
  }

  /** A socket connected to host:port within ten seconds. */
  public static Socket connect(String host, int port) throws IOException {
    Socket socket = new Socket();
    socket.connect(new InetSocketAddress(host, port), 10000);
    return socket;
  }

  public static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /** A new file in the media folder for received media that came without a name. */
  public static String newMediaFile() {
    return mediaFile("media-" + UUID.randomUUID());
  }

  /** The file in the media folder for the given name, without any folders the name holds. */
  public static String mediaFile(String name) {
    File folder = new File(CallManager.INSTANCE.context.getCacheDir(), "arcvoice-media");
    folder.mkdirs();
    return new File(folder, new File(name).getName()).getPath();
  }
}
