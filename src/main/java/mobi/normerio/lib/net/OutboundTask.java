package mobi.normerio.lib.net;

import mobi.tikl.wire.control.ReceiptEvents;

final class OutboundTask implements Runnable {

	private ReceiptEvents.Envelope message;
	private SocketClient owner;

	OutboundTask(SocketClient paramSocketClient, ReceiptEvents.Envelope paramActivityMessage) {
		this.owner = paramSocketClient;
		this.message = paramActivityMessage;
	}

	@Override
	public void run() {
		String tag;
		if (this.owner.transport == null) {
			tag = SocketClient.TAG;
			new StringBuilder("Transport is NULL..message dropped: ").append(
					message.getClass().toString());
		} else
			try {
				this.owner.transport.writeMessage(this.message);
			} catch (Throwable localThrowable) {
				tag = SocketClient.TAG;
				new StringBuilder("Failed to write message: ").append(
						message.getClass().toString());
			}
	}
}
