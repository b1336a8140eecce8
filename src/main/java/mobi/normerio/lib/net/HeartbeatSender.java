/*
 * Builds a protobuf UdpMessage wrapping either a heartbeat, which carries the user id and an
 * online flag, or a hangup, which carries the user id. It encodes the message with a
 * caller-supplied sequence number through PacketEncoder and hands the datagram to PacketSender.
 * sendHeartbeat uses the user id captured when this object was built, while sendHangup reads
 * CallManager's current id on each call. An instance created before the account changes therefore
 * keeps reporting the old id in heartbeats.
 */
package mobi.normerio.lib.net;

import java.io.IOException;
import java.net.DatagramPacket;

import com.google.protobuf.Helpers;
import com.zenviro.arcvoice.client.CallManager;
import mobi.normerio.lib.net.transport.PacketEncoder;
import mobi.normerio.lib.phone.UserId;
import mobi.normerio.lib.session.PacketSender;
import mobi.tikl.wire.control.ReceiptEvents;

/**
 * Sends signaling messages as UDP datagrams, outside of the TCP connection.
 */
public final class HeartbeatSender
{
  /**
   * Set once in the constructor and never refreshed.
   */
  private UserId account;
  
  public HeartbeatSender()
  {
    this.account = CallManager.INSTANCE.getUserId(); 
  }
  
  public void sendHeartbeat(int sequence, boolean online) throws IOException
  {
    // Any IOException from sending propagates to the caller.
    DatagramPacket pkt = buildHeartbeatPacket(sequence, online, this.account); 
    PacketSender.INSTANCE.send(pkt);
  }
  
  public void sendHangup(int sequence) throws IOException
  {
    UserId id = CallManager.INSTANCE.getUserId(); 
    DatagramPacket pkt = buildHangupPacket(sequence, id);
    PacketSender.INSTANCE.send(pkt);
  }
  
   private DatagramPacket buildHeartbeatPacket(int sequence, boolean online, UserId account)
   {
     ReceiptEvents.UdpHeartbeat.Builder hb_builder = ReceiptEvents.UdpHeartbeat.newBuilder();
     hb_builder.setUserId(Helpers.toWire(account));
     hb_builder.setOnline(online);
     
     ReceiptEvents.UdpMessage.Builder udp_builder = ReceiptEvents.UdpMessage.newBuilder();
     ReceiptEvents.UdpHeartbeat hb = hb_builder.build();
     udp_builder.setHeartbeat(hb);
     // The sequence number goes to the encoder alongside the protobuf message, not as a field
     // inside it.
     return PacketEncoder.encode(sequence, udp_builder.build());   
   }
   
   private DatagramPacket buildHangupPacket(int sequence, UserId account)
   {
     ReceiptEvents.UdpHangup.Builder hangup_builder = ReceiptEvents.UdpHangup.newBuilder();
     hangup_builder.setUserId(Helpers.toWire(account));
     
     ReceiptEvents.UdpMessage.Builder udp_builder = ReceiptEvents.UdpMessage.newBuilder();
     ReceiptEvents.UdpHangup hangup = hangup_builder.build();
     udp_builder.setHangup(hangup);
     return PacketEncoder.encode(sequence, udp_builder.build());    
   }
}
