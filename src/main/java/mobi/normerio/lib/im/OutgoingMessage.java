package mobi.normerio.lib.im;

import com.zenviro.arcvoice.client.CallManager;

import mobi.normerio.lib.net.SuperChatMessage;

/**
 * A message on its way out: MediaSender uploads its media, and onUploaded puts the resulting URLs
 * into the message and hands it to MessageManager. Built from null (a bare file upload) it has no
 * message, and the message callbacks do nothing.
 */
public final class OutgoingMessage {

    private final ChatMessage chat;

    public OutgoingMessage(final ChatMessage chat) {
        this.chat = chat;
    }

    /**
     * The message id, or 0 without a message.
     */
    public int getMsgId() {
        return chat == null ? 0 : chat.message.getMsgId();
    }

    public SuperChatMessage getMessage() {
        return chat == null ? null : chat.message;
    }

    public String getPath() {
        return chat == null ? null : chat.mediaPath;
    }

    public String getPreviewPath() {
        return chat == null ? null : chat.previewPath;
    }

    /**
     * The ChatMessage this message was built from, as AudioClient.onAudioMessageEvent takes it.
     */
    public ChatMessage getAudioEvent() {
        return chat;
    }

    /**
     * Called for every upload URL taken. A message without a sender is stamped with this client's
     * own address, so its receivers know who sent it.
     */
    public void onUploadStarted() {
        if (chat != null && chat.message.getSender() == null) {
            chat.message.setSender(CallManager.INSTANCE.getUserId());
        }
    }

    /**
     * Puts the media URL into the message, the preview URL into its content (where receivers look
     * for a preview) and the two file names into its extras, then sends it.
     */
    public void onUploaded(final String url, final String previewUrl, final String fileName,
                           final String previewFileName, final int previewLength, final long length) {
        if (chat == null) {
            return;
        }
        final SuperChatMessage message = chat.message;
        message.setUrl(url);
        message.setContent(previewUrl);
        message.setPrimaryExtra(fileName);
        message.setSecondaryExtra(previewFileName);
        MessageManager.INSTANCE.send(message);
    }
}
