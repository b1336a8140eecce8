package mobi.normerio.lib.net;

import mobi.normerio.lib.wire.control.ControlMessage;

final class OutboundControlTask implements Runnable {

	private ControlMessage message;
	private SocketClient owner;

	OutboundControlTask(SocketClient paramSocketClient,
			ControlMessage paramControlMessage) {
		this.owner = paramSocketClient;
		this.message = paramControlMessage;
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
				this.owner.transport.writeControl(this.message);
			} catch (Throwable localThrowable) {
				tag = SocketClient.TAG;
				new StringBuilder("Failed to write message: ").append(
						message.getClass().toString());
			}
	}
}
