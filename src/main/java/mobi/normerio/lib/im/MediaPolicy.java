package mobi.normerio.lib.im;

import mobi.normerio.lib.net.SuperChatMessage;

/**
 * Download rules for received media, each read from the message's own fields. A message's url is
 * its full media, its content the preview, its length the duration in seconds.
 */
public final class MediaPolicy {

    /**
     * Longest message, in seconds, fetched without being asked for; uploads over 30 s are refused.
     */
    private static final int AUTO_DOWNLOAD_MAX_SECONDS = 30;

    private MediaPolicy() {
    }

    /**
     * Fetch the media at once when the message lasts at most 30 seconds.
     */
    public static boolean shouldAutoDownload(final SuperChatMessage message) {
        return message.getLength() <= AUTO_DOWNLOAD_MAX_SECONDS;
    }

    /**
     * The preview is optional when the message also carries a full media url other than the preview's.
     */
    public static boolean isPreviewOptional(final SuperChatMessage message) {
        return present(message.getContent()) && present(message.getUrl())
                && !message.getContent().equalsIgnoreCase(message.getUrl());
    }

    /**
     * A quick message is one sent without a preview.
     */
    public static boolean isQuickMessage(final SuperChatMessage message) {
        return !present(message.getContent());
    }

    private static boolean present(final String value) {
        return value != null && !value.isEmpty();
    }
}
