package mobi.normerio.lib.session;

import android.media.AudioManager;

import com.google.protobuf.ByteString;
import com.google.protobuf.Helpers;
import com.google.protobuf.InvalidProtocolBufferException;
import com.zenviro.arcvoice.client.CallManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import mobi.normerio.lib.audio.AudioEngine;
import mobi.normerio.lib.audio.AudioEngineManager;
import mobi.normerio.lib.audio.AudioFocusManager;
import mobi.normerio.lib.net.HeartbeatSender;
import mobi.normerio.lib.net.transport.PacketEncoder;
import mobi.normerio.lib.phone.UserId;
import mobi.tikl.wire.control.ReceiptEvents;

/**
 * The voice session over UDP. One thread captures a frame every 20 ms and sends it unless the
 * user muted himself; it keeps running while muted, because reading a frame is also what feeds
 * the player. Another thread decodes the others' voice for it, reports member status, drops the
 * session on a hangup for this user and sends a heartbeat every second.
 */
public enum SessionManager {
	INSTANCE;

	private static final int FRAME_BYTES = 38;
	private static final long FRAME_NANOS = TimeUnit.MILLISECONDS.toNanos(20);
	private static final long HEARTBEAT_MS = 1000;
	private static final int RECEIVE_TIMEOUT_MS = 250;
	private static final long STOP_WAIT_MS = 1000;

	private volatile AudioManager audioManager = null;
	private volatile Session session = null;

	/**
	 * The audio engine has been initialised, so sessions can be joined.
	 */
	public boolean isActive() {
		return AudioEngine.getInstance().isInitialized();
	}

	public boolean isTalking() {
		return SessionController.INSTANCE.isConnected() && !SessionController.INSTANCE.isSelfMuted();
	}

	public boolean isListening() {
		return SessionController.INSTANCE.isConnected() && !SessionController.INSTANCE.isOthersMuted();
	}

	public boolean isLive() {
		return session != null;
	}

	public void setAudioManager(AudioManager manager) {
		audioManager = manager;
	}

	/**
	 * Starts the voice session, unless the call stopped being wanted while it was requested: then
	 * the call ends there.
	 */
	public synchronized void joinSession(String sessionId, int channelId, UserId userId, boolean speakerMode, boolean startMuted) {
		if (session != null) {
			stop(session);
		}
		if (!CallManager.INSTANCE.isInCall()) {
			CallManager.INSTANCE.handleCallDisconnected();
			return;
		}
		DatagramSocket socket;
		try {
			socket = new DatagramSocket();
			socket.setSoTimeout(RECEIVE_TIMEOUT_MS);
		} catch (SocketException e) {
			CallManager.INSTANCE.handleCallFailed();
			return;
		}
		AudioFocusManager.requestFocus(audioManager, AudioManager.STREAM_VOICE_CALL);
		try {
			AudioEngineManager.getInstance().startAudio();
		} catch (RuntimeException e) {
			AudioFocusManager.abandonFocus();
			socket.close();
			CallManager.INSTANCE.handleCallFailed();
			return;
		}
		PacketSender.INSTANCE.setSocket(socket);
		Session s = new Session(socket, userId != null ? userId : CallManager.INSTANCE.getUserId());
		session = s;
		s.receiver.start();
		s.pump.start();
		CallManager.INSTANCE.notifyCallConnected();
	}

	/**
	 * Hangs up and takes the voice session down; the mutes end with it.
	 *
	 * @return whether a session was live
	 */
	public synchronized boolean leaveSession() {
		Session s = session;
		if (s == null) {
			return false;
		}
		try {
			s.heartbeat.sendHangup(s.sequence.incrementAndGet());
		} catch (IOException | RuntimeException e) {
			// The server also drops the member with its TCP connection.
		}
		stop(s);
		SessionController.INSTANCE.unmuteSelf();
		SessionController.INSTANCE.unmuteOthers();
		return true;
	}

	private void drop(Session s) {
		synchronized (this) {
			if (session != s) {
				return;
			}
			stop(s);
		}
		CallManager.INSTANCE.handleCallDisconnected();
	}

	private void stop(Session s) {
		session = null;
		s.running = false;
		PacketSender.INSTANCE.setSocket(null);
		s.socket.close();
		s.await(s.pump);
		s.await(s.receiver);
		AudioEngineManager.getInstance().stopAudio();
		AudioFocusManager.abandonFocus();
	}

	private static final class Session {
		final DatagramSocket socket;
		final UserId userId;
		final HeartbeatSender heartbeat = new HeartbeatSender();
		final AtomicInteger sequence = new AtomicInteger();
		final Thread pump = new Thread(this::pump, "ArcVoice-pump");
		final Thread receiver = new Thread(this::receive, "ArcVoice-receiver");
		volatile boolean running = true;

		Session(DatagramSocket socket, UserId userId) {
			this.socket = socket;
			this.userId = userId;
			pump.setDaemon(true);
			receiver.setDaemon(true);
		}

		private void pump() {
			AudioEngineManager audio = AudioEngineManager.getInstance();
			byte[] frame = new byte[FRAME_BYTES];
			long next = System.nanoTime();
			while (running) {
				int n;
				try {
					n = audio.readFrame(frame);
				} catch (RuntimeException e) {
					n = -1;
				}
				if (n < 0) {
					// The audio stopped under the session: it is dropped, so it can be joined again.
					INSTANCE.drop(this);
					return;
				}
				if (n > 0 && !SessionController.INSTANCE.isSelfMuted()) {
					send(ReceiptEvents.UdpMessage.newBuilder().setVoice(ByteString.copyFrom(frame, 0, n)).build());
				}
				next += FRAME_NANOS;
				long wait = next - System.nanoTime();
				if (wait > 0) {
					try {
						TimeUnit.NANOSECONDS.sleep(wait);
					} catch (InterruptedException e) {
						break;
					}
				} else if (wait < -10 * FRAME_NANOS) {
					next = System.nanoTime();
				}
			}
		}

		private void send(ReceiptEvents.UdpMessage message) {
			try {
				PacketSender.INSTANCE.send(PacketEncoder.encode(sequence.incrementAndGet(), message));
			} catch (IOException e) {
				// A lost voice frame is not resent.
			}
		}

		private void receive() {
			byte[] buf = new byte[2048];
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			long nextHeartbeat = 0;
			while (running) {
				long now = System.currentTimeMillis();
				if (now >= nextHeartbeat) {
					nextHeartbeat = now + HEARTBEAT_MS;
					try {
						heartbeat.sendHeartbeat(sequence.incrementAndGet(), true);
					} catch (IOException e) {
						// Tried again in a second.
					}
				}
				ReceiptEvents.UdpMessage message;
				try {
					packet.setLength(buf.length);
					socket.receive(packet);
					message = ReceiptEvents.UdpMessage.parser().parseFrom(buf, 0, packet.getLength());
				} catch (SocketTimeoutException | InvalidProtocolBufferException e) {
					continue;
				} catch (IOException e) {
					if (socket.isClosed()) {
						break;
					}
					continue;
				}
				if (message.hasVoice()) {
					if (message.getVoice().size() == FRAME_BYTES && !SessionController.INSTANCE.isOthersMuted()) {
						AudioEngine.getInstance().decodeFrame(message.getVoice().toByteArray(), FRAME_BYTES);
					}
				} else if (message.hasStatus()) {
					ReceiptEvents.MemberStatus status = message.getStatus();
					CallManager.INSTANCE.notifyCallStatusUpdate(status.getMembersList(), status.getDisconnected());
				} else if (message.hasHangup() && userId != null
						&& userId.equals(Helpers.fromWire(message.getHangup().getUserId()))) {
					INSTANCE.drop(this);
					break;
				}
			}
		}

		void await(Thread t) {
			if (t != Thread.currentThread()) {
				try {
					t.join(STOP_WAIT_MS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}
}
