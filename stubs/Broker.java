/*
 * A stand-in for the message broker, which can't be had here: small, in memory, written from the
 * frames BmqClient and BmqFrame send and read. Start it with Java's single-file launch:
 *
 *     java stubs/Broker.java PORT USERNAME PASSWORD
 *
 * It listens on 127.0.0.1:PORT, serves each connection on its own thread and prints one line per
 * frame it handles. Every frame on the wire is a 36-byte header (body_len, a little-endian u32, at
 * offset 32) followed by the body; all fields are little-endian.
 */

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Broker {
    static final int CONNECT = 1, CONNECTED = 2, SEND = 3, SUBSCRIBE = 5, UNSUBSCRIBE = 6, ACK = 10,
            DISCONNECT = 11, MESSAGE = 13, RECEIPT = 15, ERROR = 16;
    static final int HEAD_SIZE = 36, MAGIC_NUM = 0xfb709394;
    static final short ACK_SESSION_MESSAGE_ID = 3;

    static String username, password;
    /** Everything below is guarded by the Broker class lock. */
    static final Map<String, Long> sessions = new HashMap<>(); // session id -> last session message id
    static final Map<String, Destination> destinations = new HashMap<>();
    static long globalMessageId = 0;

    static class Destination {
        final List<Message> log = new ArrayList<>();
        final Set<Connection> subscribers = new LinkedHashSet<>();
        long lastAcked = 0;
    }

    /** A SEND as it was logged, with the ids the broker assigned. */
    static class Message {
        String destination, sessionId, messageId, subscribeId, transactionId, receiptId;
        long timeout, sessionMessageId, topicMessageId, globalMessageId;
        short priority, persistent;
        byte[] body;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: java stubs/Broker.java PORT USERNAME PASSWORD");
            System.exit(2);
        }
        username = args[1];
        password = args[2];
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("broker stand-in listening on 127.0.0.1:" + server.getLocalPort());
            while (true) {
                Connection c = new Connection(server.accept());
                new Thread(c::serve).start();
            }
        }
    }

    static synchronized Destination destination(String name) {
        return destinations.computeIfAbsent(name, k -> new Destination());
    }

    static class Connection {
        final Socket socket;
        final OutputStream out;
        String sessionId;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        void serve() {
            try (Socket s = socket) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                byte[] head = new byte[HEAD_SIZE];
                while (true) {
                    try {
                        in.readFully(head);
                    } catch (IOException e) {
                        break;
                    }
                    byte[] body = new byte[ByteBuffer.wrap(head, 32, 4).order(ByteOrder.LITTLE_ENDIAN).getInt()];
                    in.readFully(body);
                    if (!handle(new Reader(body))) {
                        break;
                    }
                }
            } catch (IOException e) {
                System.out.println("connection " + sessionId + " failed: " + e.getMessage());
            } finally {
                dropSubscriptions();
            }
        }

        /** Handles one frame; false ends the connection. */
        boolean handle(Reader r) throws IOException {
            short command = r.int16();
            r.int16(); // extflag
            r.blob(); // extension
            switch (command) {
                case CONNECT: return connect(r);
                case SEND: send(r); return true;
                case SUBSCRIBE: subscribe(r); return true;
                case UNSUBSCRIBE: unsubscribe(r); return true;
                case ACK: ack(r); return true;
                case DISCONNECT:
                    System.out.println("DISCONNECT session=" + sessionId);
                    return false;
                default:
                    System.out.println("unsupported command " + command + ", ignored");
                    return true;
            }
        }

        boolean connect(Reader r) throws IOException {
            String user = r.string(), pass = r.string();
            r.int16(); // role
            String requested = r.string();
            if (!user.equals(username) || !pass.equals(password)) {
                System.out.println("CONNECT user=" + user + " refused: bad username or password");
                write(new Writer(ERROR).int32(1).string("bad username or password"));
                return false;
            }
            long last;
            synchronized (Broker.class) {
                if (sessions.containsKey(requested)) {
                    sessionId = requested;
                } else {
                    sessionId = UUID.randomUUID().toString();
                    sessions.put(sessionId, 0L);
                }
                last = sessions.get(sessionId);
            }
            System.out.println("CONNECT user=" + user + " session=" + sessionId + " last_session_message_id=" + last
                    + (sessionId.equals(requested) ? " (resumed)" : " (new)"));
            write(new Writer(CONNECTED).string(sessionId).int64(last));
            return true;
        }

        void send(Reader r) throws IOException {
            Message m = new Message();
            m.destination = r.string();
            m.timeout = r.int64();
            m.priority = r.int16();
            m.persistent = r.int16();
            m.sessionId = r.string();
            m.sessionMessageId = r.int64();
            r.int64(); // topic_message_id, assigned here
            r.int64(); // global_message_id, assigned here
            m.messageId = r.string();
            m.subscribeId = r.string();
            m.transactionId = r.string();
            m.receiptId = r.string();
            m.body = r.blob();
            // The ack, the log and the pushes happen under one lock, so every subscriber gets the
            // messages of a destination in order and before anything it sends later is answered.
            synchronized (Broker.class) {
                Destination d = destination(m.destination);
                m.topicMessageId = d.log.size() + 1;
                m.globalMessageId = ++globalMessageId;
                d.log.add(m);
                sessions.put(sessionId, m.sessionMessageId);
                System.out.println("SEND destination=" + m.destination + " session_message_id=" + m.sessionMessageId
                        + " topic_message_id=" + m.topicMessageId + " global_message_id=" + m.globalMessageId
                        + " bytes=" + m.body.length);
                write(new Writer(ACK).int16(ACK_SESSION_MESSAGE_ID).int64(m.sessionMessageId).int64(m.topicMessageId)
                        .int64(m.globalMessageId).int64(0).string(m.messageId).string(m.destination)
                        .string(m.transactionId).string(m.receiptId));
                for (Connection c : d.subscribers) {
                    c.deliver(m);
                }
            }
        }

        void subscribe(Reader r) throws IOException {
            String name = r.string();
            r.int16(); // ack_type
            long startPoint = r.int64();
            r.string(); // subscribe_id
            r.string(); // selector
            String receiptId = r.string();
            synchronized (Broker.class) {
                Destination d = destination(name);
                System.out.println("SUBSCRIBE destination=" + name + " start_point=" + startPoint + " receipt_id=" + receiptId);
                write(new Writer(RECEIPT).string(receiptId));
                if (startPoint >= 0) {
                    for (Message m : d.log) {
                        if (m.topicMessageId >= startPoint) {
                            deliver(m);
                        }
                    }
                }
                d.subscribers.add(this);
            }
        }

        void unsubscribe(Reader r) throws IOException {
            String name = r.string();
            r.string(); // subscribe_id
            String receiptId = r.string();
            synchronized (Broker.class) {
                destination(name).subscribers.remove(this);
            }
            System.out.println("UNSUBSCRIBE destination=" + name + " receipt_id=" + receiptId);
            write(new Writer(RECEIPT).string(receiptId));
        }

        void ack(Reader r) {
            r.int16(); // ack_type
            r.int64(); // session_message_id
            long topicMessageId = r.int64();
            r.int64(); // global_message_id
            r.int64(); // delay_time
            r.string(); // message_id
            String name = r.string();
            synchronized (Broker.class) {
                Destination d = destination(name);
                d.lastAcked = Math.max(d.lastAcked, topicMessageId);
            }
            System.out.println("ACK destination=" + name + " topic_message_id=" + topicMessageId);
        }

        void deliver(Message m) throws IOException {
            write(new Writer(MESSAGE).string(m.destination).int64(m.timeout).int16(m.priority).int16(m.persistent)
                    .string(m.sessionId).int64(m.sessionMessageId).int64(m.topicMessageId).int64(m.globalMessageId)
                    .string(m.messageId).string(m.subscribeId).string(m.transactionId).string(m.receiptId)
                    .blob(m.body));
        }

        void dropSubscriptions() {
            synchronized (Broker.class) {
                for (Destination d : destinations.values()) {
                    d.subscribers.remove(this);
                }
            }
        }

        /** Writes one whole frame; frames to one connection never interleave. */
        synchronized void write(Writer frame) throws IOException {
            byte[] body = frame.bytes.toByteArray();
            ByteBuffer head = ByteBuffer.allocate(HEAD_SIZE).order(ByteOrder.LITTLE_ENDIAN);
            head.putInt(24, MAGIC_NUM).putInt(32, body.length);
            out.write(head.array());
            out.write(body);
            out.flush();
        }
    }

    /** Reads the fields of a frame body in order. */
    static class Reader {
        final ByteBuffer buf;

        Reader(byte[] body) {
            buf = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
        }

        short int16() { return buf.getShort(); }
        long int64() { return buf.getLong(); }

        /** An i16 length that counts a trailing zero byte, the bytes, the zero. */
        String string() {
            byte[] b = new byte[buf.getShort()];
            buf.get(b);
            return new String(b, 0, b.length - 1, StandardCharsets.UTF_8);
        }

        byte[] blob() {
            byte[] b = new byte[buf.getInt()];
            buf.get(b);
            return b;
        }
    }

    /** Builds a frame body: the head (command, extflag 0, no extension), then the fields in order. */
    static class Writer {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        Writer(int command) {
            int16((short) command).int16((short) 0).int32(0);
        }

        Writer put(ByteBuffer b) {
            bytes.write(b.array(), 0, b.position());
            return this;
        }

        Writer int16(short v) { return put(ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(v)); }
        Writer int32(int v) { return put(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v)); }
        Writer int64(long v) { return put(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(v)); }

        Writer string(String s) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            int16((short) (b.length + 1));
            bytes.write(b, 0, b.length);
            bytes.write(0);
            return this;
        }

        Writer blob(byte[] b) {
            int32(b.length);
            bytes.write(b, 0, b.length);
            return this;
        }
    }
}
