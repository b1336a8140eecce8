/*
 * Singleton holding one persistent connection to the configured server. runLoop repeatedly runs a
 * session and waits up to two random seconds between sessions, until stop clears enabled or
 * running is false. A session connects, retrying every two seconds on IOException, queues the auth
 * request and a heartbeat, then reads envelopes and hands each to CallManager, MessageManager or
 * MessageQueue by payload type. Every outbound write goes through a single-thread executor as an
 * OutboundTask or OutboundControlTask, which reads the transport field only when it runs. Any
 * error in a session counts a failure, shuts the transport down and returns to the loop, which
 * reconnects.
 */
package mobi.normerio.lib.net;

import android.os.Build;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.protobuf.Helpers;
import com.zenviro.arcvoice.ArcVoice;
import com.zenviro.arcvoice.client.CallManager;
import mobi.normerio.app.ptt.client.SessionRequester;
import mobi.normerio.lib.im.MessageManager;
import mobi.normerio.lib.im.MessageQueue;
import mobi.normerio.lib.log.Logger;
import mobi.normerio.lib.net.transport.StreamTransport;
import mobi.normerio.lib.net.transport.Transport;
import mobi.normerio.lib.phone.UserId;
import mobi.normerio.lib.wire.control.AudioControlMessage;
import mobi.normerio.lib.wire.control.CommandMessage;
import mobi.normerio.lib.wire.control.ControlMessage;
import mobi.normerio.lib.wire.control.HeartbeatMessage;
import mobi.normerio.lib.wire.control.LocationMessage;
import mobi.normerio.lib.wire.control.RoomInviteAck;
import mobi.normerio.lib.wire.control.RoomLeaveAck;
import mobi.normerio.lib.wire.control.SessionRequest;
import mobi.normerio.lib.wire.control.UploadResponses;
import mobi.tikl.wire.control.ReceiptEvents;

public class SocketClient implements ConnectionTask {

  static final String TAG = SocketClient.class.getName();
  private static SocketClient instance = new SocketClient();
  private static UserId account;
  private static volatile boolean running = true;
  /**
   * Set by a heartbeat ack and cleared at each session start and failure, so it reflects only the
   * current connection.
   */
  private static boolean heartbeatSeen = false;
  private static AtomicInteger failureCount = new AtomicInteger(0);
  /**
   * Time of session start or of the last heartbeat ack; checkHeartbeat treats eight minutes
   * without an update as a dead link.
   */
  private long lastActivity;
  private Socket socket;
  private String deviceId;
  private volatile boolean enabled;
  private volatile SessionRequester pendingCaller;
  /**
   * A new single-thread executor replaces this on each connect, and tasks submitted from then on
   * run there.
   */
  private ExecutorService executor;
  /**
   * Volatile because executor threads read it while the session thread assigns it.
   */
  volatile Transport transport;
  public long connectedAt;
  private static volatile String lastSessionId = null;

  private SocketClient() {
    this.lastActivity = System.currentTimeMillis();
    // Built from the clock when the singleton is created, so each process gets a different value.
    this.deviceId = "myAndroidId:" + System.currentTimeMillis();
    this.enabled = true;
    this.executor = Executors.newSingleThreadExecutor();
  }

  public static SocketClient getInstance() {
    return instance;
  }

  private void connect() throws IOException {
    if (this.socket != null) {
      try {
        this.socket.close();
      } catch (Exception localException) {
      } finally {
        this.socket = null;
      }
    }
    this.executor = Executors.newSingleThreadExecutor();
    ServerConfig.refresh();
    // isSecure returns false, so the plain StreamTransport on the configured port is the path
    // taken; the secure branch would use that port plus ten.
    if (isSecure()) {
      this.socket = Helpers.connect(ServerConfig.getHost(), ServerConfig.getPort() + 10);
      // Read timeout is 2 * 60 * 1000 = 120000 ms.
      this.transport =
          new SecureTransport(this.socket, new Logger(TAG), 2 * 60 * 1000);
    } else {
      this.socket = Helpers.connect(ServerConfig.getHost(), ServerConfig.getPort());
      this.transport =
          new StreamTransport(this.socket, new Logger(TAG), 2 * 60 * 1000);
    }
    // Runs before connect returns; a SecureTransport handshake failure surfaces as IOException,
    // which runSession retries.
    this.transport.handshake(true);
  }

  /**
   * It only asks the transport to shut down, leaving the socket and the transport field as they
   * are; the session ends through the read loop's error handling.
   */
  private void disconnect() {
    synchronized (this) {
      if (this.transport != null) {
        this.transport.shutDown();
      }
    }
  }

  public void sendAuthRequest() {
    ReceiptEvents.AuthRequest.Builder authBuilder = ReceiptEvents.AuthRequest.newBuilder();
    authBuilder.setRequestType(0);
    authBuilder.setUserId(Helpers.toWire(account));
    authBuilder.setAccountId(CallManager.INSTANCE.getAccountId());
    // Example result: "myAndroidId:<millis>:Version:<build>".
    authBuilder.setDeviceId(deviceId + ":Version:" + ArcVoice.SDK_BUILD_VERSION);
    authBuilder.setVersion(ArcVoice.SDK_BUILD_VERSION);
    authBuilder.setProtocolVersion(1);
    authBuilder.setManufacturer(Build.MANUFACTURER);
    authBuilder.setModel(Build.MODEL);
    authBuilder.setProduct(Build.PRODUCT);
    authBuilder.setDisplay(Build.DISPLAY);
    authBuilder.setBrand(Build.BRAND);
    authBuilder.setClientType(3);
    authBuilder.setPlatform("android");
    ReceiptEvents.AuthRequest authRequest = authBuilder.build();
    ReceiptEvents.Envelope.Builder envelopeBuilder = newEnvelope();
    envelopeBuilder.setAuthRequest(authRequest);
    sendAsync(envelopeBuilder.build());
  }

  private ReceiptEvents.Envelope.Builder newEnvelope() {
    // Every envelope built here has the same fixed session id and sequence 0; only the timestamp
    // varies.
    return ReceiptEvents.Envelope.newBuilder().setSessionId("").setTimeStamp(System.currentTimeMillis())
        .setSequence(0);
  }

  public void sendHandshake() {
    sendAuthRequest();
  }

  public void startSession(SessionRequest message, SessionRequester caller) {
    // Stored before the request is queued, so a response read on the session thread finds it; a
    // second call before the response replaces the first caller.
    this.pendingCaller = caller;
    sendControl(message);
  }

  public synchronized void onConnectivityChanged() {
    // With a heartbeat ack already seen on this connection and a positive network state, the link
    // is dropped so a fresh one is made; otherwise the link's liveness is checked.
    if ((heartbeatSeen) && (ConnectivityReceiver.networkState > 0)) {
      disconnect();
    } else {
      checkHeartbeat();
    }
  }

  private void checkHeartbeat() {
    // Example: eight minutes is 480000 ms; with the last activity at t, a check at t + 481000
    // disconnects, while one at t + 300000 sends a heartbeat.
    if (this.lastActivity + 8 * 60 * 1000 < System.currentTimeMillis()) {
      disconnect();
    } else {
      sendHeartbeat();
    }
  }

  private void sendHeartbeat() {
    sendControl(new HeartbeatMessage());
  }

  public void sendCommand(int command, int target, String arg) {
    sendControl(new CommandMessage(command, target, arg));
  }

  /**
   * Returns at once; the write happens later on the executor thread and its failures are never
   * reported back.
   */
  public synchronized void sendAsync(ReceiptEvents.Envelope msg) {
    OutboundTask task = new OutboundTask(this, msg);
    this.executor.execute(task);
  }

  public synchronized void sendControl(ControlMessage msg) {
    OutboundControlTask task = new OutboundControlTask(this, msg);
    this.executor.execute(task);
  }

  @Override
  public void runLoop() {
    while ((running) && (this.enabled)) {
      runSession();
      // Math.random() * 2000 gives a pause of 0 to 1999 ms between sessions.
      int sleepMils = (int) (Math.random() * 2.0D * 1000.0D);
      try {
        Thread.sleep(sleepMils);
      } catch (InterruptedException e) {
        e.printStackTrace();
        // An interrupt ends the loop instead of reconnecting.
        break;
      }
    }
  }

  private void runSession() {
    try {
      this.lastActivity = System.currentTimeMillis();
      // Reset before connecting so an ack from an earlier connection does not count for this one.
      heartbeatSeen = false;
      while ((running) && (this.enabled)) {
        try {
          connect();
          sendHandshake();
        } catch (IOException e) {
          e.printStackTrace();
          Thread.sleep(2000L);
          continue;
        }
        // Leaves the retry loop after the first connect and auth request that raise no
        // IOException.
        break;
      }
      // Queued after the auth request on the same single-thread executor, so the server receives
      // them in that order.
      sendHeartbeat();
      this.connectedAt = System.currentTimeMillis();
      while ((running) && (this.enabled)) {
        ReceiptEvents.Envelope inboundMessage = this.transport.readMessage();
        // A null read with the socket gone ends the session through the catch below; a null with
        // the socket still present is answered with a heartbeat.
        if (inboundMessage == null) {
          if (this.transport.getSocket() == null) {
            throw new SocketException();
          }
          sendHeartbeat();
        } else if (inboundMessage.hasRegistrationResponse()) {
          onRegistrationResponse(inboundMessage.getRegistrationResponse());
        } else if (inboundMessage.hasSessionResponse()) {
          onSessionResponse(inboundMessage.getSessionResponse());
        } else if (inboundMessage.hasHeartbeatAck()) {
          onHeartbeatAck(inboundMessage.getHeartbeatAck());
        } else if (inboundMessage.hasChatMessage()) {
          LocationMessage localLocationMessage = Helpers.fromWire(inboundMessage.getChatMessage());
          // The converted message takes its timestamp from the envelope rather than from the
          // payload.
          localLocationMessage.timeStamp = inboundMessage.getTimeStamp();
          dispatchSuperChat(localLocationMessage);
        } else if (inboundMessage.hasRoomMessage()) {
          AudioControlMessage audioControlMessage = Helpers.fromWire(inboundMessage.getRoomMessage());
          audioControlMessage.timeStamp = inboundMessage.getTimeStamp();
          dispatchSuperChatRoom(audioControlMessage);
        } else if (inboundMessage.hasChatServerAck()) {
          onChatAck(inboundMessage.getChatServerAck());
        } else if (inboundMessage.hasChatAck()) {
          onChatReceipt(inboundMessage.getChatAck());
        } else if (inboundMessage.hasMessageBatch()) {
          onChatBatch(Helpers.fromWire(inboundMessage.getMessageBatch()));
        } else if (inboundMessage.hasRoomInviteAck()) {
          onRoomInviteAck(Helpers.fromWire(inboundMessage.getRoomInviteAck()));
        } else if (inboundMessage.hasRoomLeaveAck()) {
          onRoomLeaveAck(Helpers.fromWire(inboundMessage.getRoomLeaveAck()));
        }
      }
    } catch (Throwable t) {
      // Any Throwable, including the SocketException above, lands here; after the one-second pause
      // runSession returns and runLoop adds its own random delay.
      failureCount.incrementAndGet();
      heartbeatSeen = false;
      disconnect();
      try {
        Thread.sleep(1000L);
      } catch (InterruptedException localInterruptedException) {
      }
    }
  }

  private void onHeartbeatAck(ReceiptEvents.HeartbeatAck heartbeatAck) {
    heartbeatSeen = true;
    this.lastActivity = System.currentTimeMillis();
  }

  private void onSessionResponse(ReceiptEvents.SessionResponse sessionResponse) {
    if (this.pendingCaller != null) {
      // The response goes to one caller only, and the field is cleared; a response with no pending
      // caller is ignored.
      this.pendingCaller.onSessionResponse(sessionResponse);
      this.pendingCaller = null;
    }
  }

  private void onRegistrationResponse(ReceiptEvents.RegistrationResponse serverAck) {
    // Responses reporting not registered are ignored.
    if (serverAck.getRegistered()) {
      CallManager.INSTANCE.handleRegistered();
    }
  }

  private void dispatchSuperChat(LocationMessage msg) {
    dispatchChat(new SuperChatMessage(msg));
  }

  private void dispatchSuperChatRoom(AudioControlMessage msg) {
    dispatchChat(new SuperChatMessage(msg));
  }

  private void dispatchChat(SuperChatMessage msg) {
    // Exceptions from MessageManager are swallowed so one bad message does not end the session.
    try {
      MessageManager.INSTANCE.receive(msg);
    } catch (Exception e1) {
    }
  }

  private void onChatAck(ReceiptEvents.ChatServerAck serverAck) {
    MessageManager.INSTANCE.onDelivered(serverAck);
  }

  private void onChatReceipt(ReceiptEvents.ChatAck chatMsgMetadata) {
    MessageManager.INSTANCE.onRead(chatMsgMetadata);
  }

  private void onChatBatch(UploadResponses batch) {
    MessageQueue.INSTANCE.enqueue(batch);
  }

  /** Drops the connection; the run loop connects again. */
  public void reconnect() {
    disconnect();
  }

  public void setAccount(UserId account) {
    // Also re-enables the loop; the static account is read by sendAuthRequest on the next connect.
    this.enabled = true;
    SocketClient.account = account;
  }

  public void stop() {
    // With enabled cleared, the read loop and runLoop exit once the current read returns or fails.
    this.enabled = false;
    disconnect();
  }

  private boolean isSecure() {
    return false;
  }

  public void sendUserListRequest() {
    try {
      sendCommand(20, 1, "");
    } catch (Exception e2) {
    }
  }

  public void sendRoomListRequest() {
    try {
      sendCommand(21, 1, "");
    } catch (Exception e2) {
    }
  }

  private void onRoomInviteAck(RoomInviteAck serverAck) {
    // A negative success value means the join failed; zero or more starts the join for the
    // acknowledged chat id.
    if (serverAck.success < 0)
      CallManager.INSTANCE.handleJoinFailed();
    else {
      CallManager.INSTANCE.onSessionJoinStarted(serverAck.chatId);
    }
  }

  private void onRoomLeaveAck(RoomLeaveAck serverAck) {
    CallManager.INSTANCE.onSessionLeft(serverAck.chatId);
  }
}
