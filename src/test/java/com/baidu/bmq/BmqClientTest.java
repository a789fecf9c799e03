/*
 * Runs BmqClient against a real socket: the class setup launches one broker process from
 * stubs/Broker.java on a free local port, and every test talks to it through clients made by
 * connected(). That broker keeps its sessions and per-destination message logs in memory for as
 * long as it runs, so all tests share that state. A destination's topic message ids count from 1
 * in its own log, so a test that checks ids only sees the numbers it expects if no other test
 * sends there. Failures are checked through the exact BmqException message or detail the client
 * raises.
 */
package com.baidu.bmq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.baidu.bmq.BmqConst.FrameHeaderString;

/**
 * The jobs of BmqClient against the broker stand-in, started as the README starts it:
 * java stubs/Broker.java PORT USERNAME PASSWORD. Each test uses a destination of its own.
 */
public class BmqClientTest {
    /**
     * Shared by all tests; set once by startBroker and killed by stopBroker.
     */
    private static Process broker;
    private static int port;

    /**
     * Binding port 0 lets the system pick a free port, and closing the socket releases it, so
     * afterwards nothing listens there; the failover test relies on that to get a port that
     * refuses connections.
     */
    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @BeforeClass
    public static void startBroker() throws Exception {
        port = freePort();
        // Uses the java binary of the running JVM to launch the broker as a single-file source
        // program, with all its output in target/broker.log; both paths are relative, so the tests
        // must run from the project root with target present.
        broker = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Broker.java",
                String.valueOf(port), "user", "secret")
                .redirectErrorStream(true).redirectOutput(new File("target/broker.log")).start();
        // Probes the port every 100 ms for up to 60 s until the broker accepts; each probe socket
        // is closed at once, which the broker reads as the end of that connection.
        long deadline = System.currentTimeMillis() + 60000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                // Gives up with the last connect error as soon as the process has exited, instead
                // of waiting out the full deadline.
                if (!broker.isAlive() || System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopBroker() {
        // Needed because the broker's accept loop never ends on its own.
        broker.destroy();
    }

    private static String uri() {
        return "tcp://127.0.0.1:" + port;
    }

    /**
     * Returns a client that is already logged in, with the credentials the broker was started
     * with; a refusal surfaces as BmqException in the calling test.
     */
    private static BmqClient connected() throws BmqException {
        BmqClient client = new BmqClient(uri());
        client.connect("user", "secret");
        return client;
    }

    /**
     * A new map on each call, so values a test puts into one map never reach another call.
     */
    private static HashMap<String, Object> none() {
        return new HashMap<String, Object>();
    }

    /**
     * The construction must throw; fail raises an AssertionError, which the BmqException catch
     * does not swallow, so an accepted URI still fails the test.
     */
    private static void assertBadUri(String uri, String message) {
        try {
            new BmqClient(uri);
            fail(uri + " was accepted");
        } catch (BmqException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void brokerUriFormsAreParsed() throws BmqException {
        // Only parsing is checked here: one plain tcp URI and a failover list of tcp URIs in
        // parentheses, separated by commas; no connect is made.
        new BmqClient("tcp://127.0.0.1:8021");
        new BmqClient("failover://(tcp://127.0.0.1:8021,tcp://localhost:8022)");
        // Each bad form is caught by a different check, told apart by its message: a protocol
        // other than tcp, a tcp URI without a port, and text that is no URI at all.
        assertBadUri("http://127.0.0.1:8021", "Bad URI Protocol, only support tcp");
        assertBadUri("tcp://127.0.0.1", "Bad URI Port(tcp://127.0.0.1)");
        assertBadUri("no uri", "Bad Broker URI {no uri}");
    }

    @Test
    public void connectGivesSessionAndRefusesBadPassword() throws BmqException {
        BmqClient client = connected();
        assertTrue(client.isConnected());
        // The broker hands out a new random session id whenever the session requested in CONNECT
        // is unknown, so a fresh client gets a non-empty id.
        assertFalse(client.getSessionId().isEmpty());

        try {
            // The broker answers a bad password with an ERROR frame (err_no 1) and closes the
            // connection; the client reports it in the detail as err_no, a colon, then err_msg.
            new BmqClient(uri()).connect("user", "wrong");
            fail("a wrong password connected");
        } catch (BmqException e) {
            assertEquals("1:bad username or password", e.get_detail());
        }
    }

    @Test
    public void failoverMovesThroughEveryHost() throws Exception {
        // Once freePort has closed the port, nothing listens there, so both closed entries refuse
        // the connection and only the third host, the live broker, can succeed.
        int closed = freePort();
        BmqClient client = new BmqClient("failover://(tcp://127.0.0.1:" + closed + ",tcp://127.0.0.1:" + closed
                + "," + uri() + ")");
        client._attempts = 1;
        assertTrue(client.connect("user", "secret"));
        assertTrue(client.isConnected());

        // With every host refusing, connect must throw instead of returning false.
        BmqClient nowhere = new BmqClient("failover://(tcp://127.0.0.1:" + closed + ",tcp://127.0.0.1:" + closed + ")");
        nowhere._attempts = 1;
        try {
            nowhere.connect("user", "secret");
            fail("connected with every host closed");
        } catch (BmqException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Could not connect"));
        }
    }

    @Test
    public void sendIsAckedAndNumbersFollowExplicitId() throws BmqException {
        BmqClient consumer = connected();
        // Subscribing before the producer sends means the broker pushes each new SEND to this
        // consumer as a MESSAGE.
        consumer.subscribe("send-q", none());
        BmqClient producer = connected();

        HashMap<String, Object> properties = none();
        // The priority goes in as a short and comes back as a Short, because the broker copies the
        // SEND's priority field into the MESSAGE it pushes.
        properties.put(FrameHeaderString.PRIORITY, (short) 3);
        assertTrue(producer.send("send-q", "a".getBytes(), properties));
        assertEquals((short) 3, consumer.readFrame().get_headers().get(FrameHeaderString.PRIORITY));

        // After a send with the explicit id 100, the client's counter stands at 101.
        assertTrue(producer.send("send-q", "b".getBytes(), 100L));
        assertEquals(101L, producer.session_message_id);
        assertTrue(producer.send("send-q", "c".getBytes(), none()));
    }

    @Test
    public void subscribeReadsLoggedThenNewMessages() throws BmqException {
        BmqClient producer = connected();
        // These are logged on sub-q as topic messages 1 and 2 before any consumer exists.
        producer.send("sub-q", "one".getBytes(), none());
        producer.send("sub-q", "two".getBytes(), none());

        BmqClient consumer = connected();
        // The broker replays only logged entries whose topic id is at least the start point, here
        // entry 2 ("two"). It then adds the consumer, so "three" arrives live as topic 3; the loop
        // expects ids 2 and 3 for i = 0 and 1.
        assertTrue(consumer.subscribe("sub-q", 2L));
        producer.send("sub-q", "three".getBytes(), none());
        String[] expected = {"two", "three"};
        for (int i = 0; i < expected.length; i++) {
            BmqFrame message = consumer.readFrame();
            assertEquals(i + 2, message.get_topic_messageid());
            assertEquals(expected[i], new String(message.get_message()));
            assertTrue(consumer.ack(message));
        }

        try {
            // The broker has no such message, so this refusal comes from the client, which allows
            // one subscription at a time.
            consumer.subscribe("other-q", -1L);
            fail("a second subscription was made");
        } catch (BmqException e) {
            assertEquals("Do not support multi subscription. current subscription num:1", e.getMessage());
        }
    }

    @Test
    public void unexpectedCommandIsNamed() throws BmqException {
        // Logs one message on named-q as topic message 1, through a separate client.
        connected().send("named-q", "logged".getBytes(), none());
        BmqClient client = connected();
        // The broker writes the RECEIPT and then replays the logged MESSAGE, so after subscribe
        // returns, that MESSAGE is still waiting on the socket.
        client.subscribe("named-q", 1L);
        try {
            // send expects an ACK as the next frame but reads the waiting MESSAGE, and must throw
            // with that command named.
            client.send("named-q", "x".getBytes(), none());
            fail("the ACK came before the logged MESSAGE");
        } catch (BmqException e) {
            assertEquals("Unexpected command {BMQ_MESSAGE}", e.getMessage());
        }
    }

    @Test
    public void unsubscribeDropsMessagesInFlight() throws BmqException {
        BmqClient consumer = connected();
        // A start point of -1 replays nothing from the log, so only new SENDs reach this consumer.
        consumer.subscribe("unsub-q", -1L);
        BmqClient producer = connected();
        producer.send("unsub-q", "dropped 1".getBytes(), none());
        producer.send("unsub-q", "dropped 2".getBytes(), none());

        // The broker writes both pushes under its lock, and has to take that lock before it
        // answers UNSUBSCRIBE, so they sit ahead of the RECEIPT. The next readFrame gives "kept"
        // only if the client drops them while it waits for that RECEIPT.
        assertTrue(consumer.unsubscribe("unsub-q", none()));
        assertTrue(consumer.subscribe("unsub-q", -1L));
        producer.send("unsub-q", "kept".getBytes(), none());
        assertEquals("kept", new String(consumer.readFrame().get_message()));
    }

    @Test
    public void connectAgainResumesTheSession() throws BmqException {
        BmqClient client = connected();
        String sessionId = client.getSessionId();
        // The broker stores 41 as this session's last session message id.
        client.send("resume-q", "x".getBytes(), 41L);
        // Set by hand so the check below shows the value comes from the broker, not from the
        // client's own counter.
        client.session_message_id = 7;

        // Connecting again requests the current session id; the broker knows it, keeps it and
        // returns 41, which leaves the counter at 41 + 1 = 42.
        client.connect("user", "secret");
        assertEquals(sessionId, client.getSessionId());
        assertEquals(42L, client.session_message_id);
    }

    @Test
    public void readTimesOutAndHasFrameToReadSeesArrivals() throws Exception {
        BmqClient consumer = connected();
        consumer.subscribe("timeout-q", -1L);
        consumer.setReadTimeout(0, 200);
        // With nothing sent there is no frame waiting, and readFrame must fail once the read
        // timeout set above runs out, rather than block.
        assertFalse(consumer.hasFrameToRead());
        try {
            consumer.readFrame();
            fail("a frame was read with nothing sent");
        } catch (BmqException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("nshead_read failed"));
        }

        // Another client sends; the push reaches the consumer at some later moment, so
        // hasFrameToRead is polled every 20 ms for up to 5 s.
        connected().send("timeout-q", "x".getBytes(), none());
        long deadline = System.currentTimeMillis() + 5000;
        while (!consumer.hasFrameToRead() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(consumer.hasFrameToRead());
    }

    @Test
    public void disconnectEndsTheConnection() throws BmqException {
        BmqClient client = connected();
        assertTrue(client.disconnect());
        assertFalse(client.isConnected());
        try {
            // After disconnect, send is refused on the client's side with the socket message,
            // since the broker has already closed the connection.
            client.send("q", "x".getBytes(), none());
            fail("sent after disconnect");
        } catch (BmqException e) {
            assertEquals("Socket connection hasn't been established", e.getMessage());
        }
    }
}
