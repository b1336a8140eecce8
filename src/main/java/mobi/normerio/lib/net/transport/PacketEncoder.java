package mobi.normerio.lib.net.transport;

import java.net.DatagramPacket;
import java.net.InetSocketAddress;

import mobi.normerio.lib.net.ServerConfig;
import mobi.tikl.wire.control.ReceiptEvents;

/**
 * Puts one UdpMessage in a datagram for the voice server, which listens on the host and port
 * number of the TCP connection.
 */
public final class PacketEncoder
{
  private PacketEncoder()
  {
  }

  public static DatagramPacket encode(int sequence, ReceiptEvents.UdpMessage message)
  {
    byte[] data = message.toBuilder().setSequence(sequence).build().toByteArray();
    return new DatagramPacket(data, data.length,
        new InetSocketAddress(ServerConfig.getHost(), ServerConfig.getPort()));
  }
}
