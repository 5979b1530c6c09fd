/*
 * Shared harness: each test starts a TopServer on port 0 loaded with the directory file and builds
 * a RecordingClient against the port the server reports. Tests then work only through the server:
 * send pushes raw lines to the client, next reads the actions the client sent, and await polls the
 * client's recorded state. Each test holds one server and one client in its fields, and tearDown
 * stops whichever exist.
 */
package se.valtatix.topclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;

import topserver.TopServer;

/**
 * Runs the library as its callers do: a TopClientAdaptor subclass connected through the real
 * SocketTopAdaptor to the TOP server stand-in on loopback, with the stand-in's PBX, stubs/directory.txt.
 */
abstract class TopTestBase {

    /**
     * The server and client share the user name; newClient takes the password as an argument, so
     * it may differ from PASSWORD.
     */
    static final String USER = "operator";
    static final String PASSWORD = "secret";

    TopServer server;
    RecordingClient client;

    /** A caller's client that records its callbacks. */
    static class RecordingClient extends TopClientAdaptor {
        /**
         * Callbacks as text lines in arrival order, e.g. "newQueue support". The list is
         * thread-safe because tests read it while the client adds to it.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        @Override public void setSetting(String name, String value) { events.add("setting " + name + "=" + value); }
        @Override public void onNewExtension(Extension e) { events.add("newExtension " + e.getAnumber()); }
        @Override public void onRemovedExtension(Extension e) { events.add("removedExtension " + e.getAnumber()); }
        @Override public void onNewQueue(Queue q) { events.add("newQueue " + q.getName()); }
        @Override public void onRemovedQueue(Queue q) { events.add("removedQueue " + q.getName()); }
        @Override public void onNewRefer(Refer r) { events.add("newRefer " + r.getAnumber()); }
        @Override public void onRemovedRefer(Refer r) { events.add("removedRefer " + r.getAnumber()); }
        @Override public void onNewCallgroup(Callgroup cg) { events.add("newCallgroup " + cg.getAnumber()); }
        @Override public void onRemovedCallgroup(Callgroup cg) { events.add("removedCallgroup " + cg.getAnumber()); }
        @Override public void onSyncStart() { events.add("syncStart"); }
        @Override public void onSyncStop() { events.add("syncStop"); }
        @Override public void onReconnect() { events.add("reconnect"); }
        @Override public void onDisconnect() { events.add("disconnect"); }
        @Override public void onConnectionError(String reason, String message) { events.add("connectionError " + reason); }
        @Override public void onPush(String payload) { events.add("push " + payload); }

        /**
         * Counts exact matches only, so count("syncStop") is 1 after the first sync.
         */
        long count(String event) {
            return events.stream().filter(event::equals).count();
        }
    }

    static String directory() throws Exception {
        // The relative path is resolved against the working directory, and the bytes are read as
        // ISO-8859-1.
        return new String(Files.readAllBytes(Paths.get("../stubs/directory.txt")), "ISO-8859-1");
    }

    void startServer() throws Exception {
        server = new TopServer(0, USER, PASSWORD, directory());
        server.start();
    }

    /** Starts the stand-in and a client logged in as 1001 over plain TCP, after its first sync. */
    RecordingClient connect() throws Exception {
        return connect(null);
    }

    RecordingClient connect(ClientParams params) throws Exception {
        startServer();
        // The field is set before start, so tearDown can still stop the client if the sync wait
        // fails.
        client = newClient(server.getPort(), PASSWORD, params);
        client.start();
        // Exactly one syncStop must be recorded, not merely at least one.
        await(() -> client.count("syncStop") == 1, "first sync");
        return client;
    }

    static RecordingClient newClient(int port, String password, ClientParams params) {
        RecordingClient c = new RecordingClient();
        c.init("localhost", port, USER, password, "1001", params);
        ((SocketTopAdaptorFactory) c.getAdaptorFactory()).setUseSSL(false);
        return c;
    }

    @AfterEach
    void tearDown() throws Exception {
        // Either field may still be null if a test failed before startServer or newClient ran.
        if (client != null) {
            client.stop();
        }
        if (server != null) {
            server.stop();
        }
    }

    static void await(BooleanSupplier condition, String what) throws InterruptedException {
        await(condition, what, 5000);
    }

    static void await(BooleanSupplier condition, String what, long millis) throws InterruptedException {
        // The condition is checked before the deadline, so a condition that already holds returns
        // at once; otherwise it is polled every 10 ms, and fail ends the loop by throwing.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    void send(String... lines) {
        // The lines are joined with CRLF into one message per call.
        server.send(String.join("\r\n", lines));
    }

    /** The next action the server received, whatever it is. */
    Map<String, String> next() throws InterruptedException {
        Map<String, String> action = server.nextAction(5000);
        assertNotNull(action, "no action reached the server");
        return action;
    }

    /** The next action the server received, which must be the given one. */
    Map<String, String> next(String action) throws InterruptedException {
        Map<String, String> a = next();
        // On a mismatch, the message shows the whole action map.
        assertEquals(action, a.get("Action"), "action " + a);
        return a;
    }

    /** Has the client answer a Ping from the server: all that was sent before it has been handled. */
    void roundTrip() throws InterruptedException {
        // Any earlier action the client sent and the test did not read comes out of next() first
        // and fails this check, so tests read their own actions before calling roundTrip.
        send("Action: Ping", "ActionID: roundtrip");
        assertEquals("Pong", next().get("Response"));
    }

    /** Creates a channel on an extension through a NewChannel event and returns it. */
    Channel newChannel(String anumber, String name, String uid, String state, String direction) throws InterruptedException {
        send("Event: NewChannel", "Channel: " + name, "UniqueID: " + uid, "CallerID: 0701112233",
                "State: " + state, "Direction: " + direction);
        Extension ext = client.getExtension(anumber);
        // No roundTrip here, so the method polls until the client has created the channel under
        // the given UniqueID.
        await(() -> ext.getChannel(uid) != null, "channel " + uid);
        return ext.getChannel(uid);
    }
}
