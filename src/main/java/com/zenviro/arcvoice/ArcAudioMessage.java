/*
 * Immutable value holder: the four fields are set once by a constructor and read back through
 * getters, and toString prints all four for logging.
 */
package com.zenviro.arcvoice;

/**
 * A received message. Audio messages carry the URL their file downloads from; others have none.
 */
public class ArcAudioMessage {
    private final String roomId;
    private final String fromId;
    private final String downloadUrl;
    private final int duration;

    public ArcAudioMessage(String roomId, String fromId, String downloadUrl, int duration) {
        this.roomId = roomId;
        this.fromId = fromId;
        this.downloadUrl = downloadUrl;
        this.duration = duration;
    }

    /**
     * Delegates with a null download URL, so getDownloadUrl returns null for messages built this
     * way.
     */
    public ArcAudioMessage(String roomId, String fromId, int duration) {
        this(roomId, fromId, null, duration);
    }

    public String getRoomId() {
        return roomId;
    }

    public String getFromId() {
        return fromId;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public int getDuration() {
        return duration;
    }

    @Override
    public String toString() {
        return "ArcAudioMessage(room=" + roomId + ", from=" + fromId + ", url=" + downloadUrl + ", duration=" + duration + ")";
    }
}
