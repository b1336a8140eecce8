/*
 * Runnable queued on SocketClient's single-thread executor that writes one control message through
 * whatever transport the client holds when it runs; with no transport, or any Throwable, the
 * message is lost.
 */
package mobi.normerio.lib.net;

import mobi.normerio.lib.wire.control.ControlMessage;

final class OutboundControlTask implements Runnable {

	private ControlMessage message;
	private SocketClient owner;

	OutboundControlTask(SocketClient owner,
			ControlMessage message) {
		this.owner = owner;
		this.message = message;
	}

	@Override
	public void run() {
		if (this.owner.transport == null) {
			// Not connected: the message is dropped.
		} else
			try {
				this.owner.transport.writeControl(this.message);
			} catch (Throwable t) {
				// The message is dropped.
			}
	}
}
