/*
 * Routes chat messages for the session. An incoming message is either answered with a
 * ControlRequest or turned into a ChatMessage whose media MediaReceiver fetches, and an outgoing
 * message is sent as a control message over SocketClient. Delivery acks look up an OutgoingMessage
 * in a shared LRU cache and raise its audio event. The synchronized methods serialize on the
 * single enum instance.
 */
package mobi.normerio.lib.im;

import com.google.protobuf.Helpers;
import com.zenviro.arcvoice.client.AudioClient;
import com.zenviro.arcvoice.client.CallManager;

import mobi.normerio.lib.net.SocketClient;
import mobi.normerio.lib.net.SuperChatMessage;
import mobi.normerio.lib.phone.UserId;
import mobi.normerio.lib.util.LruCache;
import mobi.normerio.lib.wire.control.ControlMessage;
import mobi.normerio.lib.wire.control.ControlRequest;
import mobi.normerio.lib.wire.control.LocationMessage;
import mobi.tikl.wire.control.ReceiptEvents;

/**
 * Manages incoming and outgoing messages.
 */
public enum MessageManager {
    INSTANCE;

    /**
     * Static LRU cache keyed by the message id as a decimal string; onDelivered removes an entry
     * when its ack arrives, so each entry raises at most one event.
     */
    private static final LruCache cache =
            new LruCache(25600);

    public synchronized void receive(final SuperChatMessage message) {
        // A chat message with more than one recipient is not downloaded here; instead a
        // ControlRequest naming this user as requester is sent for the sender.
        if (message.isChatMessage() &&
                message.getChatMessage() != null &&
                message.getChatMessage().recipients.length > 1) {
            sendRequest(message.getMsgId(), message.getSender());
        } else {
            ChatMessage chat = buildMessage(message, null, null);
            // buildMessage was given null paths, so clearing them again leaves both null before
            // downloadMedia decides what to fetch.
            clearPaths(chat);
            downloadMedia(chat);
        }
    }

    public synchronized void send(final SuperChatMessage message) {
        ControlMessage databag = null;
        // Room messages send their room payload, and all others send their chat payload.
        if(message.isRoomMessage()) {
            databag = message.getRoomMessage();
        } else {
            databag = message.getChatMessage();
        }
        SocketClient.getInstance().sendControl(databag);
    }

    public void sendRequest(int msgId, UserId sender) {
        ControlRequest req = new ControlRequest();
        req.msgId = msgId;
        req.requester = CallManager.INSTANCE.getUserId();
        req.sender = sender;
        SocketClient.getInstance().sendControl(req);
    }

    public synchronized void onDelivered(final ReceiptEvents.ChatServerAck message) {
        final String msgId = Integer.toString(message.getMsgId());

        // Acks for unknown ids are ignored, and so is an entry whose stored value is null.
        if (cache.containsKey(msgId)) {
            final OutgoingMessage msg = (OutgoingMessage)cache.remove(msgId);
            if (msg != null) {
                AudioClient.INSTANCE.onAudioMessageEvent(msg.getAudioEvent());
            }
        }
    }

    public synchronized void onRead(final ReceiptEvents.ChatAck message) {
    }

    /*
      * Build ChatMessage from SuperChatMessage and set some default message
      * values.
      *
      * ChatMessage contains message and information about the
      * receiving location (filePath).
      */
    private ChatMessage buildMessage(final SuperChatMessage message,
                                     String filePath,
                                     String previewFilePath) {
        ChatMessage chat = new ChatMessage(message.isRoomMessage());
        // The payload built by the constructor is replaced by the incoming message, so only the
        // ChatMessage instance is kept.
        chat.message = message;
        // The sender is rebuilt from its country code and phone number through Helpers.newUserId.
        chat.message.setSender(Helpers.newUserId(chat.message.getSender().countryCode, chat.message.getSender()
                .phoneNumber));
        chat.mediaPath = filePath;
        chat.previewPath = previewFilePath;

        // Create a dummy location if message location is null
        if (chat.message.getPoint() == null) {
            LocationMessage.GeoPoint loc = new LocationMessage.GeoPoint(0d, 0d);
            chat.message.setPoint(loc);
        }

        return chat;
    }

    /*
      * Download the media from the URL mentioned in the message
      */
    private void downloadMedia(ChatMessage chat) {
        String localFilepath = resolveFileName(chat.message.getStatus());
        chat.mediaPath = null;

        // A message with content gets only its preview downloaded. The full media is fetched only
        // when there is no content, a URL exists and policy allows auto download; otherwise
        // nothing is fetched.
        if (chat.message.getContent() != null) {
            // download just the preview always..
            chat.mediaPath = null;
            MediaReceiver downloadTask1 = new MediaReceiver(chat);
            downloadTask1.receivePreview();
        } else {
            // no preview available, download the full media if policy allows it
            if (chat.message.getUrl() != null && MediaPolicy.shouldAutoDownload(chat.message)) {
                chat.previewPath = null;
                chat.mediaPath = localFilepath;
                MediaReceiver downloadTask = new MediaReceiver(chat);
                downloadTask.receiveMedia();
            }
        }
    }

    private void clearPaths(ChatMessage chat) {
        chat.previewPath = null;
        chat.mediaPath = null;
    }

    /**
     * A null or empty filePath keeps the name from Helpers.newMediaFile(). Any other string,
     * which always fails the compare with "", is passed to Helpers.mediaFile.
     */
    public static String resolveFileName(String filePath) {

        String fileName = Helpers.newMediaFile();

        if (filePath != null && filePath.compareToIgnoreCase("") != 0) {
            fileName = Helpers.mediaFile(filePath);
        }

        return fileName;
    }
}
