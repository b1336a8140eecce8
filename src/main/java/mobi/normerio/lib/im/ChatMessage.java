/*
 * Wraps a SuperChatMessage together with local download state: the paths where the preview and the
 * full media are stored, and flags that MediaReceiver sets while a download runs or is put off.
 * Equality and the hash code come from the wrapped message.
 */
package mobi.normerio.lib.im;

import com.zenviro.arcvoice.client.CallManager;

import mobi.normerio.lib.net.SuperChatMessage;
import mobi.normerio.lib.phone.UserId;
import mobi.normerio.lib.wire.control.AudioControlMessage;
import mobi.normerio.lib.wire.control.LocationMessage;

public final class ChatMessage {

    /**
     * Transient, so these flags are left out of Java serialization.
     */
    public transient boolean downloading = false;
    public transient boolean deferred = false;
    public String previewPath = null;
    public String mediaPath = null;
    public SuperChatMessage message;

    /*
    * Create a Chat Message
    */
    public ChatMessage(boolean audioRoomMessage) {
        // The payload type follows the flag: a room message carries an AudioControlMessage, and
        // any other message carries a LocationMessage.
        if(audioRoomMessage == true) {
            message = new SuperChatMessage(new AudioControlMessage());
        } else {
            message = new SuperChatMessage(new LocationMessage());
        }
    }

    public boolean isAudio() {
        return message.isRoomMessage();
    }

    public boolean isFromSelf() {
        final UserId myUid = CallManager.INSTANCE.getUserId();
        final UserId uid2 = message.getSender();
        return uid2.equals(myUid);
    }

    @Override
    public boolean equals(Object object) {
        // Another ChatMessage is equal when its payload is; any other argument is compared against
        // the wrapped payload as is.
        if (object instanceof ChatMessage) {
            return message.equals(((ChatMessage) object).message);
        }
        if(message.isChatMessage()) {
            return message.getChatMessage().equals(object);
        } else {
            return message.getRoomMessage().equals(object);
        }
    }

    @Override
    public int hashCode() {
        return message.hashCode();
    }
}
