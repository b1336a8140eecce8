// Stand-in for the ArcVoice voice service (TCP control, UDP voice relay, HTTP storage), written for local runs
// and tests. Every answer is computed from what the clients send; nothing is canned.
package voiceserver;

import com.google.protobuf.InvalidProtocolBufferException;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import mobi.tikl.wire.control.ReceiptEvents.AuthRequest;
import mobi.tikl.wire.control.ReceiptEvents.ChatMessage;
import mobi.tikl.wire.control.ReceiptEvents.ChatServerAck;
import mobi.tikl.wire.control.ReceiptEvents.ControlRequest;
import mobi.tikl.wire.control.ReceiptEvents.Envelope;
import mobi.tikl.wire.control.ReceiptEvents.HeartbeatAck;
import mobi.tikl.wire.control.ReceiptEvents.MemberSet;
import mobi.tikl.wire.control.ReceiptEvents.MemberState;
import mobi.tikl.wire.control.ReceiptEvents.MemberStatus;
import mobi.tikl.wire.control.ReceiptEvents.MessageBatch;
import mobi.tikl.wire.control.ReceiptEvents.RegistrationResponse;
import mobi.tikl.wire.control.ReceiptEvents.RoomInviteAck;
import mobi.tikl.wire.control.ReceiptEvents.RoomMessage;
import mobi.tikl.wire.control.ReceiptEvents.SessionRequest;
import mobi.tikl.wire.control.ReceiptEvents.SessionResponse;
import mobi.tikl.wire.control.ReceiptEvents.UdpHangup;
import mobi.tikl.wire.control.ReceiptEvents.UdpMessage;
import mobi.tikl.wire.control.ReceiptEvents.UploadSlot;

/**
 * The voice service on one port number: length-delimited Envelopes over TCP (one thread per connection),
 * UdpMessage datagrams over UDP, and {@link FileStore} over HTTP on its own port. Users are wire strings
 * "countryCode:phoneNumber". Tests run it in-process: {@code new VoiceServer("127.0.0.1", 0, 0, 8).start()}.
 */
public final class VoiceServer {
    private static final long SPEAKING_MS = 500;
    private static final int MAX_SLOTS = 100;

    private final String host;
    private final int requestedPort;
    private final int requestedHttpPort;
    private final int capacity;
    private final FileStore store = new FileStore();

    private ServerSocket tcp;
    private DatagramSocket udp;
    private HttpServer http;
    private final Map<String, Conn> conns = new HashMap<>();
    private final Map<String, AuthRequest> auths = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Session> sessionOf = new HashMap<>();
    private final Map<SocketAddress, String> udpUsers = new HashMap<>();
    private final Map<String, ChatMessage> messages = new LinkedHashMap<>();
    private int nextSessionNumber = 1;
    private int nextAckId = 1;
    private int udpSequence;

    public VoiceServer(String host, int port, int httpPort, int capacity) {
        this.host = host;
        this.requestedPort = port;
        this.requestedHttpPort = httpPort;
        this.capacity = capacity;
    }

    /** Binds TCP and UDP on one port number (0: any free one) and HTTP, then starts serving. */
    public synchronized VoiceServer start() throws IOException {
        InetAddress bind = InetAddress.getByName(host);
        for (int attempt = 0; udp == null; attempt++) {
            tcp = new ServerSocket(requestedPort, 50, bind);
            try {
                udp = new DatagramSocket(new InetSocketAddress(bind, tcp.getLocalPort()));
            } catch (IOException e) {
                tcp.close();
                if (requestedPort != 0 || attempt > 20) {
                    throw e;
                }
            }
        }
        http = HttpServer.create(new InetSocketAddress(bind, requestedHttpPort), 0);
        http.createContext("/", store);
        http.setExecutor(Executors.newCachedThreadPool(r -> daemon(r, "voiceserver-http")));
        http.start();
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "voiceserver-speaking"));
        timer.scheduleAtFixedRate(this::expireSpeaking, 150, 150, TimeUnit.MILLISECONDS);
        daemon(this::acceptLoop, "voiceserver-accept").start();
        daemon(this::udpLoop, "voiceserver-udp").start();
        return this;
    }

    public int port() {
        return tcp.getLocalPort();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    // ---- read-only views and hooks for tests ----

    /** The last AuthRequest received for this user id, or null. */
    public synchronized AuthRequest auth(String user) {
        return auths.get(user);
    }

    /** Whether the user has a registered TCP connection now. */
    public synchronized boolean connected(String user) {
        return conns.containsKey(user);
    }

    /** Current members of the session, in joining order (empty for an unknown session). */
    public synchronized List<String> members(String sessionId) {
        Session s = sessions.get(sessionId);
        return s == null ? List.of() : List.copyOf(s.members);
    }

    /** Bytes stored by a PUT under this file name, or null. */
    public byte[] file(String name) {
        return store.get(name);
    }

    /** Chat and room messages received, in arrival order, with sender set by the server. */
    public synchronized List<ChatMessage> messages() {
        return List.copyOf(messages.values());
    }

    /** Closes the user's TCP connection as a network drop would; false if it has none. */
    public boolean dropConnection(String user) {
        Conn c;
        synchronized (this) {
            c = conns.get(user);
        }
        if (c != null) {
            c.close();
        }
        return c != null;
    }

    /** Sends an Envelope to the user's TCP connection; false if it has none. */
    public boolean push(String user, Envelope envelope) {
        return send(user, envelope);
    }

    // ---- TCP control ----

    private void acceptLoop() {
        while (true) {
            try {
                Socket socket = tcp.accept();
                socket.setTcpNoDelay(true);
                daemon(new Conn(socket), "voiceserver-conn-" + socket.getPort()).start();
            } catch (IOException e) {
                // The next connection is accepted all the same.
            }
        }
    }

    private final class Conn implements Runnable {
        final Socket socket;
        final OutputStream out;
        volatile String user;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new BufferedOutputStream(socket.getOutputStream());
        }

        boolean send(Envelope e) {
            synchronized (out) {
                try {
                    e.writeDelimitedTo(out);
                    out.flush();
                    return true;
                } catch (IOException ex) {
                    close();
                    return false;
                }
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        @Override
        public void run() {
            try {
                InputStream in = new BufferedInputStream(socket.getInputStream());
                Envelope e;
                while ((e = Envelope.parseDelimitedFrom(in)) != null) {
                    handle(this, e);
                }
            } catch (IOException ignored) {
            } finally {
                close();
                gone(this);
            }
        }
    }

    private void handle(Conn c, Envelope e) {
        switch (e.getBodyCase()) {
            case AUTH_REQUEST -> register(c, e.getAuthRequest());
            case HEARTBEAT -> {
                long ts = e.getHeartbeat().getTimeStamp() != 0 ? e.getHeartbeat().getTimeStamp() : e.getTimeStamp();
                c.send(envelope().setHeartbeatAck(HeartbeatAck.newBuilder().setTimeStamp(ts)).build());
            }
            case SESSION_REQUEST -> sessionRequest(c, e.getSessionRequest());
            case FETCH_REQUEST -> {
                String hostPart = urlHost(c.socket.getLocalAddress());
                MessageBatch.Builder batch = MessageBatch.newBuilder();
                for (int i = 0; i < Math.min(e.getFetchRequest().getCount(), MAX_SLOTS); i++) {
                    String name = store.issue();
                    String url = "http://" + hostPart + ":" + httpPort() + FileStore.PREFIX + name;
                    batch.addResults(UploadSlot.newBuilder().setUrl(url).setFileName(name).setUploadUrl(url));
                }
                c.send(envelope().setMessageBatch(batch).build());
            }
            case CHAT_MESSAGE -> {
                String sender = c.user;
                if (sender == null) {
                    return;
                }
                ChatMessage chat = e.getChatMessage().toBuilder().setSender(sender).build();
                store(chat);
                c.send(envelope().setChatServerAck(ChatServerAck.newBuilder().setMsgId(chat.getMsgId())).build());
                Envelope relay = e.toBuilder().setChatMessage(chat).build();
                for (String recipient : new LinkedHashSet<>(chat.getRecipientsList())) {
                    send(recipient, relay);
                }
            }
            case ROOM_MESSAGE -> {
                String sender = c.user;
                if (sender == null) {
                    return;
                }
                ChatMessage body = e.getRoomMessage().getBody().toBuilder().setSender(sender).build();
                store(body);
                c.send(envelope().setChatServerAck(ChatServerAck.newBuilder().setMsgId(body.getMsgId())).build());
                List<String> others;
                synchronized (this) {
                    Session s = sessionOf.get(sender);
                    others = s == null ? List.of() : new ArrayList<>(s.members);
                }
                Envelope relay = e.toBuilder().setRoomMessage(RoomMessage.newBuilder().setBody(body)).build();
                others.stream().filter(m -> !m.equals(sender)).forEach(m -> send(m, relay));
            }
            case CONTROL_REQUEST -> {
                ControlRequest req = e.getControlRequest();
                ChatMessage stored;
                synchronized (this) {
                    stored = messages.get(key(req.getSender(), req.getMsgId()));
                }
                if (stored != null) {
                    String requester = req.getRequester().isEmpty() ? c.user : req.getRequester();
                    ChatMessage one = stored.toBuilder().clearRecipients().addRecipients(requester).build();
                    c.send(envelope().setChatMessage(one).build());
                }
            }
            default -> {
            }
        }
    }

    private void register(Conn c, AuthRequest auth) {
        String user = auth.getUserId();
        boolean ok = !user.isEmpty();
        if (ok) {
            Conn replaced;
            synchronized (this) {
                auths.put(user, auth);
                if (c.user != null && !c.user.equals(user) && conns.get(c.user) == c) {
                    conns.remove(c.user);
                    leave(c.user);
                }
                c.user = user;
                replaced = conns.put(user, c);
            }
            if (replaced != null && replaced != c) {
                replaced.close();
            }
        }
        c.send(envelope().setRegistrationResponse(RegistrationResponse.newBuilder().setRegistered(ok)).build());
    }

    private void sessionRequest(Conn c, SessionRequest req) {
        String id = req.getSessionId();
        String user = c.user != null ? c.user : req.getUserId();
        if (id.isBlank() || user.isBlank()) {
            c.send(envelope().setSessionResponse(SessionResponse.newBuilder().setResultCode(1).setSessionId(id)).build());
            return;
        }
        boolean full;
        int number;
        int count;
        int ackId;
        synchronized (this) {
            Session s = sessions.computeIfAbsent(id, k -> new Session(nextSessionNumber++));
            full = !s.members.contains(user) && s.members.size() >= capacity;
            if (!full) {
                join(user, s);
            }
            number = s.number;
            count = s.members.size();
            ackId = nextAckId++;
        }
        RoomInviteAck.Builder ack = RoomInviteAck.newBuilder().setChatId(id).setMsgId(ackId);
        if (full) {
            c.send(envelope().setRoomInviteAck(ack.setSuccess(-1)).build());
            c.send(envelope().setSessionResponse(SessionResponse.newBuilder().setResultCode(2).setSessionId(id)).build());
        } else {
            c.send(envelope().setSessionResponse(SessionResponse.newBuilder()
                    .setResultCode(0).setSessionId(id).setChannelId(number).setUserId(user)).build());
            c.send(envelope().setRoomInviteAck(ack.setSuccess(count)).build());
        }
    }

    private void gone(Conn c) {
        synchronized (this) {
            if (c.user != null && conns.get(c.user) == c) {
                conns.remove(c.user);
                leave(c.user);
            }
        }
    }

    private boolean send(String user, Envelope e) {
        Conn c;
        synchronized (this) {
            c = conns.get(user);
        }
        return c != null && c.send(e);
    }

    private synchronized void store(ChatMessage m) {
        messages.put(key(m.getSender(), m.getMsgId()), m);
    }

    private static String key(String sender, int msgId) {
        return sender + "#" + msgId;
    }

    private static Envelope.Builder envelope() {
        return Envelope.newBuilder().setTimeStamp(System.currentTimeMillis());
    }

    private static String urlHost(InetAddress a) {
        String h = a.getHostAddress();
        if (a instanceof Inet6Address) {
            int zone = h.indexOf('%');
            return "[" + (zone < 0 ? h : h.substring(0, zone)) + "]";
        }
        return h;
    }

    // ---- sessions and UDP voice ----

    private static final class Session {
        final int number;
        final Set<String> members = new LinkedHashSet<>();
        final Set<String> left = new LinkedHashSet<>();
        final Map<String, SocketAddress> addresses = new HashMap<>();
        final Map<String, Long> lastVoice = new HashMap<>();

        Session(int number) {
            this.number = number;
        }
    }

    private void join(String user, Session s) {
        Session old = sessionOf.get(user);
        if (old != null && old != s) {
            leave(user);
        }
        boolean added = s.members.add(user);
        s.left.remove(user);
        sessionOf.put(user, s);
        if (added) {
            broadcastStatus(s);
        }
    }

    private void leave(String user) {
        Session s = sessionOf.remove(user);
        if (s == null) {
            return;
        }
        s.members.remove(user);
        s.addresses.remove(user);
        s.lastVoice.remove(user);
        s.left.add(user);
        broadcastStatus(s);
    }

    private void udpLoop() {
        byte[] buf = new byte[65536];
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                udp.receive(p);
            } catch (IOException e) {
                continue;
            }
            byte[] data = Arrays.copyOfRange(p.getData(), p.getOffset(), p.getOffset() + p.getLength());
            try {
                onDatagram(UdpMessage.parseFrom(data), data, p.getSocketAddress());
            } catch (InvalidProtocolBufferException ignored) {
            }
        }
    }

    private synchronized void onDatagram(UdpMessage m, byte[] raw, SocketAddress from) {
        switch (m.getBodyCase()) {
            case HEARTBEAT -> {
                String user = m.getHeartbeat().getUserId();
                if (user.isEmpty()) {
                    return;
                }
                udpUsers.put(from, user);
                Session s = sessionOf.get(user);
                if (s == null) {
                    sendUdp(hangup(user), from);
                } else if (!from.equals(s.addresses.put(user, from))) {
                    sendUdp(status(s), from);
                }
            }
            case VOICE -> {
                String user = udpUsers.get(from);
                if (user == null) {
                    return;
                }
                Session s = sessionOf.get(user);
                if (s == null) {
                    sendUdp(hangup(user), from);
                    return;
                }
                if (!from.equals(s.addresses.put(user, from))) {
                    sendUdp(status(s), from);
                }
                for (Map.Entry<String, SocketAddress> e : s.addresses.entrySet()) {
                    if (!e.getKey().equals(user)) {
                        sendUdp(raw, e.getValue());
                    }
                }
                if (s.lastVoice.put(user, System.currentTimeMillis()) == null) {
                    broadcastStatus(s);
                }
            }
            case HANGUP -> leave(m.getHangup().getUserId());
            default -> {
            }
        }
    }

    private synchronized void expireSpeaking() {
        long now = System.currentTimeMillis();
        for (Session s : sessions.values()) {
            boolean changed = false;
            for (Iterator<Long> it = s.lastVoice.values().iterator(); it.hasNext(); ) {
                if (now - it.next() > SPEAKING_MS) {
                    it.remove();
                    changed = true;
                }
            }
            if (changed) {
                broadcastStatus(s);
            }
        }
    }

    private void broadcastStatus(Session s) {
        byte[] status = status(s);
        for (SocketAddress a : s.addresses.values()) {
            sendUdp(status, a);
        }
    }

    private byte[] status(Session s) {
        MemberStatus.Builder b = MemberStatus.newBuilder()
                .setDisconnected(MemberSet.newBuilder().addAllUsers(s.left));
        for (String m : s.members) {
            b.addMembers(MemberState.newBuilder().setUser(m).setSpeaking(s.lastVoice.containsKey(m)));
        }
        return UdpMessage.newBuilder().setSequence(++udpSequence).setStatus(b).build().toByteArray();
    }

    private byte[] hangup(String user) {
        return UdpMessage.newBuilder().setSequence(++udpSequence)
                .setHangup(UdpHangup.newBuilder().setUserId(user)).build().toByteArray();
    }

    private void sendUdp(byte[] data, SocketAddress to) {
        try {
            udp.send(new DatagramPacket(data, data.length, to));
        } catch (IOException ignored) {
        }
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    // ---- command line ----

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new HashMap<>(Map.of(
                "--port", "7700", "--http-port", "7701", "--capacity", "8", "--host", "127.0.0.1"));
        for (int i = 0; i < args.length; i++) {
            String[] kv = args[i].split("=", 2);
            String value = kv.length == 2 ? kv[1] : (i + 1 < args.length ? args[++i] : null);
            if (!opts.containsKey(kv[0]) || value == null) {
                System.err.println("usage: VoiceServer [--port N] [--http-port N] [--capacity N] [--host ADDR]");
                System.exit(2);
            }
            opts.put(kv[0], value);
        }
        VoiceServer server = new VoiceServer(opts.get("--host"), Integer.parseInt(opts.get("--port")),
                Integer.parseInt(opts.get("--http-port")), Integer.parseInt(opts.get("--capacity"))).start();
        System.out.println("voiceserver listening on " + opts.get("--host") + ": control tcp+udp " + server.port()
                + ", http storage " + server.httpPort() + ", session capacity " + opts.get("--capacity"));
        new CountDownLatch(1).await();
    }
}
