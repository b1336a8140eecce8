/*
 * Holds the current voice session's datagram socket, which SessionManager sets and clears.
 */
package mobi.normerio.lib.session;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * Sends datagrams over the socket of the current voice session.
 */
public enum PacketSender {
	INSTANCE;

	private volatile DatagramSocket socket = null;

	void setSocket(DatagramSocket socket) {
		this.socket = socket;
	}

	public void send(DatagramPacket packet) throws IOException {
		// The local copy keeps a concurrent setSocket(null) from clearing it between the check and
		// the send.
		DatagramSocket s = socket;
		if (s == null) {
			throw new SocketException("No voice session");
		}
		s.send(packet);
	}
}
