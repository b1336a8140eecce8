/*
 * Runnable queued on SocketClient's single-thread executor that writes one envelope through
 * whatever transport the client holds when it runs; with no transport, or any Throwable, the
 * envelope is lost.
 */
package mobi.normerio.lib.net;

import mobi.tikl.wire.control.ReceiptEvents;

final class OutboundTask implements Runnable {

	private ReceiptEvents.Envelope message;
	private SocketClient owner;

	OutboundTask(SocketClient owner, ReceiptEvents.Envelope message) {
		this.owner = owner;
		this.message = message;
	}

	@Override
	public void run() {
		if (this.owner.transport == null) {
			// Not connected: the message is dropped.
		} else
			try {
				this.owner.transport.writeMessage(this.message);
			} catch (Throwable t) {
				// The message is dropped.
			}
	}
}
