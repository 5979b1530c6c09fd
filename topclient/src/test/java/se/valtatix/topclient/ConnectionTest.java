/*
 * Connection-level tests for the client, each run against a test server from TopTestBase and
 * checked through the event names that RecordingClient records. They cover log-in, reconnecting
 * after GoAway, a refused password, a port with nothing listening, log-in over TLS with a
 * generated key store, and the queued processing path. They also test listener registration and
 * matching, plus the static helpers in Utils and Cause. Where a test stops the server or the
 * client itself, it clears the shared client field afterwards.
 */
package se.valtatix.topclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import topserver.TopServer;

class ConnectionTest extends TopTestBase {

    @Test
    void c01ConnectLogInAndReconnect() throws Exception {
        connect();
        assertTrue(client.getTopConnection().isAuthenticated());
        assertEquals("1001", client.getTopConnection().getId());

        // GoAway must make the client reconnect and sync a second time without firing disconnect,
        // so syncStop reaches 2. The recorded order must be first syncStop, then reconnect, then
        // the last syncStart.
        send("Event: GoAway");
        await(() -> client.count("syncStop") == 2, "the sync after reconnecting");
        List<String> events = client.events;
        assertTrue(events.indexOf("reconnect") > events.indexOf("syncStop"), events.toString());
        assertTrue(events.indexOf("reconnect") < events.lastIndexOf("syncStart"), events.toString());
        assertTrue(client.getTopConnection().isAuthenticated());
        assertFalse(events.contains("disconnect"));

        // Unlike GoAway, a stopped server gives exactly one disconnect event.
        server.stop();
        await(() -> client.count("disconnect") == 1, "disconnect when the server is gone");
        client.stop();
        assertFalse(client.getTopConnection().isRunning());
        client = null;
    }

    @Test
    void c01WrongPasswordIsRefused() throws Exception {
        startServer();
        // The password "wrong" must never lead to authentication or a sync. The Welcome listener
        // counts connections, showing that the client keeps retrying after each refusal.
        client = newClient(server.getPort(), "wrong", null);
        List<String> welcomes = new CopyOnWriteArrayList<>();
        client.getTopConnection().registerEventListener(new String[]{"Event", "Welcome"}, recorder(welcomes, "welcome"));
        client.start();
        // the socket is closed on the refusal, and the client connects and logs in again
        await(() -> welcomes.size() >= 2, "a second connection");
        assertFalse(client.getTopConnection().isAuthenticated());
        assertFalse(client.events.contains("syncStart"));
    }

    @Test
    void c01NothingListeningIsRefused() throws Exception {
        int port;
        // Binding to port 0 takes a free port, and closing the socket at once leaves that port
        // with nothing listening, so connecting to it is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        client = newClient(port, PASSWORD, null);
        client.start();
        await(() -> client.events.contains("connectionError refused"), "connection refused");
        assertFalse(client.getTopConnection().isConnected());

        // the wait before the next try does not hold up stop()
        RecordingClient waiting = new RecordingClient();
        // This second client reuses the first client's server settings but backs off 60 000 ms
        // before each retry. stop() must still return within 5 seconds, so the back-off wait must
        // be interruptible.
        waiting.init(new TopConnection.ServerSettingsCallback() {
            public TopConnection.TopConnectionSettings requestSettings() {
                return client.getTopConnection().getServerSettings();
            }
            public TopConnection.BackOffCalculator getBackOffCalculator() {
                return attempt -> 60_000;
            }
        }, null);
        ((SocketTopAdaptorFactory) waiting.getAdaptorFactory()).setUseSSL(false);
        waiting.start();
        await(() -> waiting.events.contains("connectionError refused"), "connection refused");
        assertTimeoutPreemptively(Duration.ofSeconds(5), waiting::stop);
    }

    @Test
    void c01LoginOverTls(@TempDir Path dir) throws Exception {
        String keystore = dir.resolve("top.p12").toString();
        // keytool from the running JDK makes a self-signed RSA key pair for CN and SAN localhost
        // in a PKCS12 file. The same file serves as the server's key store and, through the system
        // properties below, as the JVM trust store, so the client accepts the server's
        // certificate.
        java.lang.Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "top", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
                "-keystore", keystore, "-storepass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        System.setProperty("javax.net.ssl.trustStore", keystore);
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        try {
            server = new TopServer(0, USER, PASSWORD, directory(), keystore, "changeit");
            server.start();
            client = new RecordingClient();
            client.init("localhost", server.getPort(), USER, PASSWORD, "1001");
            // Initialising with a host and port turns TLS on by default, unlike the clients from
            // newClient in the other tests.
            assertTrue(((SocketTopAdaptorFactory) client.getAdaptorFactory()).getUseSSL());
            client.start();
            await(() -> client.count("syncStop") == 1, "sync over TLS");
            assertTrue(client.getTopConnection().isAuthenticated());
        } finally {
            // The trust-store properties are JVM-wide, so they are cleared even when the test
            // fails, keeping later tests off this key store.
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }

    @Test
    void c15QueuedProcessing() throws Exception {
        startServer();
        client = newClient(server.getPort(), PASSWORD, null);
        // With processing switched on, traffic passes through the from and to processes, whose
        // counters show it. A full sync must move more than ten messages in. A single call() must
        // add exactly one outgoing message.
        client.getTopConnection().setUseProcess(true);
        client.start();
        await(() -> client.count("syncStop") == 1, "sync through the processes");
        TopConnection tc = client.getTopConnection();
        assertTrue(tc.getFromProcess().getCounter() > 10, "messages from the server");
        int sent = tc.getToProcess().getCounter();

        client.getExtension("1001").call("1002");
        assertEquals("1002", next("Call").get("Extension"));
        assertEquals(sent + 1, tc.getToProcess().getCounter());
    }

    @Test
    void c16OwnListenersAndMessages() throws Exception {
        connect();
        TopConnection tc = client.getTopConnection();
        List<String> seen = new CopyOnWriteArrayList<>();
        TopEventListener exact = recorder(seen, "exact");
        // The Custom event arrives three times, with no UniqueID header each time. On the first
        // Custom, exact, prefix and once fire, and uid stays silent. On CustomX, only the "Cust"
        // prefix listener fires. On the second Custom, exact and prefix fire, because the listener
        // registered with true, true fired only once. That makes six entries in the order asserted
        // below.
        tc.registerEventListener(new String[]{"Event", "Custom"}, exact);
        tc.registerEventListener(new String[]{"Event", "Cust"}, recorder(seen, "prefix"), false, false);
        tc.registerEventListener(new String[]{"Event", "Custom"}, recorder(seen, "once"), true, true);
        tc.registerEventListener(new String[]{"Event", "Custom", "UniqueID", "88.5"}, recorder(seen, "uid"));

        send("Event: Custom");
        send("Event: CustomX");
        send("Event: Custom");
        await(() -> seen.size() == 6, "six deliveries");
        assertEquals(List.of("exact", "prefix", "once", "prefix", "exact", "prefix"), seen);

        // Removing by listener returns true, and removing by key returns how many listeners went.
        // After this no listener is left, so the Custom with UniqueID 88.5 adds nothing to seen.
        assertTrue(tc.unregisterEventListener(exact));
        assertEquals(1, tc.unregisterEventListener(new String[]{"Event", "Cust"}));
        assertEquals(1, tc.unregisterEventListener(new String[]{"Event", "Custom", "UniqueID", "88.5"}));
        send("Event: Custom", "UniqueID: 88.5");

        Message msg = new Message();
        msg.addHeader("Action", "Custom");
        msg.addHeader("Value", "42");
        tc.send(msg);
        assertEquals("42", next("Custom").get("Value"));
        // After roundTrip, seen is checked again, so the last Custom event, the one with UniqueID
        // 88.5, must have reached no listener.
        roundTrip();
        assertEquals(6, seen.size());
    }

    /**
     * Returns a listener that appends its fixed name on each trigger, so the order of deliveries
     * can be asserted as a list.
     */
    private static TopEventListener recorder(List<String> seen, String name) {
        return new TopEventListener() {
            @Override
            public void trigger(Message msg) {
                seen.add(name);
            }
        };
    }

    @Test
    void c17Utilities() {
        // 3661 seconds is 3600 + 60 + 1, giving one unit of each. 172 803 seconds is two days and
        // three seconds, and the zero hours and minutes are left out.
        assertEquals("1 hour, 1 minute, 1 second", Utils.getDurationString(3661));
        assertEquals("2 days, 3 seconds", Utils.getDurationString(2 * 86400 + 3));
        assertEquals("0 seconds", Utils.getDurationString(0));
        assertTrue(Utils.checkIPACL("10.0.0.1", "10.0.0.255", "10.0.0.7"));
        assertFalse(Utils.checkIPACL("10.0.0.1", "10.0.0.255", "10.0.1.7"));
        // a range across a middle octet holds the addresses between its ends, and only those
        assertTrue(Utils.checkIPACL("10.0.1.200", "10.0.2.10", "10.0.1.250"));
        assertFalse(Utils.checkIPACL("10.0.1.200", "10.0.2.10", "10.0.2.100"));
        // Padding with true puts the fill on the left. Without a fill string, spaces go on the
        // right, and a longer input is cut to the width.
        assertEquals("007", Utils.pad("7", 3, "0", true));
        assertEquals("ab  ", Utils.pad("ab", 4));
        assertEquals("abc", Utils.pad("abcdef", 3));
        assertNull(Utils.trimToNull("  "));
        assertEquals("a", Utils.trimToNull(" a "));
        assertTrue(Utils.isNumeric("0701"));
        assertFalse(Utils.isNumeric("07-01"));
        Date date = Utils.parsePrettyDate("2026-12-24 15:30:05");
        assertEquals("2026-12-24 15:30:05", Utils.getPrettyDate(date));
        assertEquals("never", Utils.getPrettyDate(null, "never"));
        assertNull(Utils.parsePrettyDate("tomorrow"));
        assertEquals("5eb65d433a752f20d1da4eb86c784c8a", Utils.MD5Sum("secret"));
        String random = Utils.randomAlphanumeric(12);
        assertEquals(12, random.length());
        assertTrue(random.chars().allMatch(Character::isLetterOrDigit));
        assertTrue(Utils.dumpThreads().contains("\"" + Thread.currentThread().getName() + "\""));
        assertEquals(Cause.USER_BUSY, Cause.valueOf(17));
        // A code that matches no Cause gives null rather than an exception.
        assertNull(Cause.valueOf(500));
    }
}
