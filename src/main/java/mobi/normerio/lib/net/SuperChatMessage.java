/*
 * Wraps either a LocationMessage, treated as a chat message, or an AudioControlMessage, treated as
 * a room message, behind one set of accessors. Each getter and setter forwards to the chat message
 * when one is held and otherwise to the room message. Each constructor fills one field, so
 * isChatMessage and isRoomMessage are never both true, and both are false only when a constructor
 * got null. The wrapped object is stored by reference, so setters change the same instance that
 * other holders see. With both fields null, every forwarding accessor throws NullPointerException
 * on the room branch, while equals, hashCode and toString still work.
 */
package mobi.normerio.lib.net;

import java.util.Objects;

import mobi.normerio.lib.phone.UserId;
import mobi.normerio.lib.wire.control.AudioControlMessage;
import mobi.normerio.lib.wire.control.LocationMessage;

public final class SuperChatMessage
{
  /**
   * Only one of these two fields is set by either constructor.
   */
  private LocationMessage chatMessage;
  private AudioControlMessage roomMessage;
  
  public SuperChatMessage(LocationMessage chatMsg)
  {
    this.chatMessage = chatMsg;
  }
  
  public SuperChatMessage(AudioControlMessage roomMsg)
  {
    this.roomMessage = roomMsg;
  }
  
  public boolean isRoomMessage()
  {
    return this.roomMessage != null;
  }
  
  public boolean isChatMessage()
  {
    return this.chatMessage != null;
  }
  
  public LocationMessage getChatMessage()
  {
    return this.chatMessage;
  }
  
  public AudioControlMessage getRoomMessage()
  {
    return this.roomMessage;
  }
  
  public int getMsgId()
  {
    // Example: a wrapper around a chat message with msgId 7 returns 7 without reading the room
    // field.
    if (this.chatMessage != null) 
      return this.chatMessage.msgId;
    return this.roomMessage.msgId;
  }
  
  public void setSender(UserId sender)
  {
    // Setters write through to the wrapped message, so the change is visible wherever that message
    // object is also held.
    if (this.chatMessage != null) 
      this.chatMessage.sender = sender;
    else    
      this.roomMessage.sender = sender;
  }
  
  public UserId getSender()
  {
    if (this.chatMessage != null) 
      return this.chatMessage.sender;
    return this.roomMessage.sender;
  }
  
  public String getMessage()
  {
    if (this.chatMessage != null) 
      return this.chatMessage.message;
    return this.roomMessage.message;
  }
  
  public int getKind()
  {
    if (this.chatMessage != null) 
      return this.chatMessage.kind;
    return this.roomMessage.kind;
  }
  
  public void setUrl(String url)
  {
    if (this.chatMessage != null) 
      this.chatMessage.url = url;
    else    
      this.roomMessage.url = url;
  }
  
  public String getUrl()
  {
    if (this.chatMessage != null) 
      return this.chatMessage.url;
    return this.roomMessage.url;
  }
  
  public void setContent(String content)
  {
    if (this.chatMessage != null) 
      this.chatMessage.content = content;
    else    
      this.roomMessage.content = content;
  }
  
  public String getContent()
  {
    if (this.chatMessage != null) 
      return this.chatMessage.content;
    return this.roomMessage.content;
  }
  
  public void setPrimaryExtra(String extras)
  {
    if (this.chatMessage != null) 
      this.chatMessage.primaryExtra = extras;
    else    
      this.roomMessage.primaryExtra = extras;
  }
  
  public void setSecondaryExtra(String extras)
  {
    if (this.chatMessage != null) 
      this.chatMessage.secondaryExtra = extras;
    else    
      this.roomMessage.secondaryExtra = extras;
  }
  
  public int getLength()
  {
    if (this.chatMessage != null) 
      return this.chatMessage.length;
    return this.roomMessage.length;
  }
  
  public void setPriority(int priority)
  {
    if (this.chatMessage != null) 
      this.chatMessage.priority = priority;
    else    
      this.roomMessage.priority = priority;
  }
  
  public void setLevel(int level)
  {
    if (this.chatMessage != null) 
      this.chatMessage.level = level;
    else    
      this.roomMessage.level = level;
  }
  
  public String getStatus()
  {
    if (this.chatMessage != null) 
      return this.chatMessage.status;
    return this.roomMessage.status;
  }
  
  public void setPoint(LocationMessage.GeoPoint point)
  {
    // The room message's point uses the same LocationMessage.GeoPoint type, so one value fits
    // either branch.
    if (this.chatMessage != null) 
      this.chatMessage.point = point;
    else    
      this.roomMessage.point = point;
  }
  
  public LocationMessage.GeoPoint getPoint()
  {
    if (this.chatMessage != null) 
      return this.chatMessage.point;
    return this.roomMessage.point;
  }
  
  public String getTag()
  {
    if (this.chatMessage != null) 
      return this.chatMessage.tag;
    return this.roomMessage.tag;
  }
  
  @Override
  public boolean equals(Object other)
  {
    if ((other instanceof SuperChatMessage))
    {
      SuperChatMessage otherMessage = (SuperChatMessage)other;
      // Equal only when both wrappers hold the same kind and the wrapped objects are equal by
      // their own equals; a chat wrapper never equals a room wrapper.
      if (((isChatMessage()) && (otherMessage.isChatMessage()) && (getChatMessage().equals(otherMessage.getChatMessage()))) || ((isRoomMessage()) && (otherMessage.isRoomMessage()) && (getRoomMessage().equals(otherMessage.getRoomMessage())))) 
        return true;
    }
    return false;
  }
  
  @Override
  public int hashCode()
  {
    // Hashes whichever object is wrapped, so equal wrappers hash alike; with both fields null,
    // Objects.hashCode yields 0.
    return Objects.hashCode(isChatMessage() ? getChatMessage() : getRoomMessage());
  }
  
  @Override
  public String toString()
  {
    if (isChatMessage()) return getChatMessage().toString();
    if (isRoomMessage()) return getRoomMessage().toString();
    // Reached only when both fields are null.
    return "EmptySuperChatMessage";
  }
}
