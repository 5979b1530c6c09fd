/*
 * Sets up each test with a server on loopback loaded from a directory file, a HomeTopClient logged
 * in as 1001, and an ExtensionTracker on an EventBus with a recording subscriber, and tears them
 * down in reverse order. The setup order matters: the client's first sync must finish before the
 * tracker is built from getMyExtension, and the recorder is registered before the tracker so its
 * first state is recorded. Helpers send events as CRLF-joined lines, read actions the server
 * received with time limits, and poll conditions until they hold.
 */
package se.valtatix.topclient.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import se.valtatix.eventbus.EventBus;
import se.valtatix.hometopclient.HomeTopClient;
import se.valtatix.topclient.Channel;
import se.valtatix.topclient.SocketTopAdaptorFactory;
import topserver.TopServer;

/**
 * Runs the facade as its callers do: a HomeTopClient logged in as 1001 (mobile extension 5001) through
 * the real SocketTopAdaptor to the TOP server stand-in on loopback, and an ExtensionTracker of 1001 on an
 * EventBus whose subscriber records what it is told.
 */
abstract class FacadeTestBase {

    TopServer server;
    HomeTopClient client;
    /**
     * Counts onSyncStop calls; setUp waits for it to reach one.
     */
    final AtomicInteger syncs = new AtomicInteger();
    final EventBus eventBus = new EventBus();
    /**
     * Registered on eventBus in setUp before the tracker is created, so it also records the
     * tracker's initial state.
     */
    final Recorder bus = new Recorder();
    ExtensionTracker tracker;

    /** An EventBus subscriber, or a tracker's listener, that records what it is told. */
    static class Recorder extends CallListenerAdapter implements ExtensionTrackerListener, ExtensionTracker.RedirectCallback {
        /**
         * A copy-on-write list lets a test read it while events are still being added on another
         * thread.
         */
        final List<String> seen = new CopyOnWriteArrayList<>();
        public void onNewExtensionState(ExtensionState state) { seen.add("state " + state); }
        public void onNewCall(Call call) { seen.add("newCall " + call.getDirection()); }
        public void onDisconnect(ExtensionTracker t) { seen.add("disconnect"); }
        public void onReconnect(ExtensionTracker t) { seen.add("reconnect"); }
        public void onProfileUpdated(ExtensionTracker t) { seen.add("profile"); }
        public void onVoicemailChanged(ExtensionTracker t) { seen.add("voicemail"); }
        public void onOperatorNoteUpdated(ExtensionTracker t) { seen.add("note " + t.getExtension().getOperatornote()); }
        public void onNewCallerId(Call call) { seen.add("callerId " + call.getCallerId()); }
        /**
         * Recorded as old>new, e.g. "NEW>FINISHED", which tests filter with starting.
         */
        public void onNewCallState(Call call, CallState newState, CallState oldState) { seen.add(oldState + ">" + newState); }
        public void onLink(Call call) { seen.add("link"); }
        public void onUnlink(Call call) { seen.add("unlink"); }
        public void onQueueCallInfo(Call call) { seen.add("queueCallInfo"); }
        public void onDial(Call call) { seen.add("dial"); }
        public void onOutDial(Call call) { seen.add("outDial"); }
        public void onNewDirectRedirect(Call call, String number) { seen.add("redirect " + number); }

        /**
         * Keeps the order the entries were recorded in.
         */
        List<String> starting(String prefix) {
            return seen.stream().filter(s -> s.startsWith(prefix)).toList();
        }
    }

    @BeforeEach
    void setUp() throws Exception {
        // Read relative to the working directory and decoded as ISO-8859-1.
        String directory = new String(Files.readAllBytes(Paths.get("../stubs/directory.txt")), "ISO-8859-1");
        // Port 0 is passed, and the port in use is read back through getPort for the client.
        server = new TopServer(0, "operator", "secret", directory);
        server.start();
        client = new HomeTopClient("5001") {
            @Override
            public void onSyncStop() {
                syncs.incrementAndGet();
            }
        };
        // The credentials match those the server was started with; 1001 is the logged-in user's
        // anumber.
        client.init("localhost", server.getPort(), "operator", "secret", "1001");
        ((SocketTopAdaptorFactory) client.getAdaptorFactory()).setUseSSL(false);
        client.start();
        // getMyExtension is only usable once the first sync has run, hence the wait before the
        // tracker is built.
        await(() -> syncs.get() == 1, "the first sync");
        eventBus.register(bus);
        tracker = new ExtensionTracker(eventBus);
        tracker.init(client.getMyExtension());
        tracker.setUserExtensionTracker(true);
        // true here, while the example client passes false.
        tracker.setHomeTopClient(client, true);
    }

    @AfterEach
    void tearDown() throws Exception {
        // Stopped in reverse order of creation: tracker, then client, then server.
        tracker.stop();
        client.stop();
        server.stop();
    }

    static void await(BooleanSupplier condition, String what) throws InterruptedException {
        await(condition, what, 5000);
    }

    /**
     * Polls every 10 ms and fails the test once the deadline passes; the condition is tested at
     * least once even with a zero wait.
     */
    static void await(BooleanSupplier condition, String what, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    void send(String... lines) {
        // One server message per call, with the lines joined by CRLF.
        server.send(String.join("\r\n", lines));
    }

    /** The next action the server received, which must be the given one. */
    Map<String, String> next(String action) throws InterruptedException {
        // Waits up to eight seconds; a null result means nothing arrived and the assertion fails.
        Map<String, String> a = server.nextAction(8000);
        assertNotNull(a, "no action reached the server, waiting for " + action);
        assertEquals(action, a.get("Action"), "action " + a);
        return a;
    }

    /** The first action the server receives that matches, passing over others. */
    Map<String, String> find(String what, Predicate<Map<String, String>> matches) throws InterruptedException {
        // One eight-second deadline covers all attempts; each unmatched action is discarded, so a
        // later next or find will not see it.
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            Map<String, String> a = server.nextAction(end - System.currentTimeMillis());
            if (a != null && matches.test(a)) {
                return a;
            }
        }
        // fail is generic, so its result can be returned to satisfy the return type.
        return fail("no " + what + " reached the server");
    }

    /** The given actions, by name, in whatever order the server receives them, passing over others. */
    Map<String, Map<String, String>> expect(String... actions) throws InterruptedException {
        // One find per requested name; a name already got is excluded, so for "Call" and "Park" an
        // arriving Call, Call, Park returns the first Call and the Park and drops the second Call.
        Map<String, Map<String, String>> got = new HashMap<>();
        for (int i = 0; i < actions.length; i++) {
            Map<String, String> a = find(String.join(" and ", actions),
                    m -> Arrays.asList(actions).contains(m.get("Action")) && !got.containsKey(m.get("Action")));
            got.put(a.get("Action"), a);
        }
        return got;
    }

    /** Has the client answer a Ping from the server: all that was sent before it has been handled. */
    void roundTrip() throws InterruptedException {
        send("Action: Ping", "ActionID: roundtrip");
        // Other actions that arrive before the Pong are discarded by find.
        find("pong", a -> "Pong".equals(a.get("Response")));
    }

    /** A channel of 1001 through a NewChannel event. */
    Channel newChannel(String name, String uid, String state, String direction) throws InterruptedException {
        // Defaults to the user's extension 1001 and caller 0701112233.
        return newChannel("1001", name, uid, state, direction, "0701112233");
    }

    Channel newChannel(String anumber, String name, String uid, String state, String direction, String callerId)
            throws InterruptedException {
        send("Event: NewChannel", "Channel: " + name, "UniqueID: " + uid, "CallerID: " + callerId,
                "State: " + state, "Direction: " + direction);
        // Waits for the client's model of the extension to hold the channel, not for the tracker
        // to build a call from it.
        await(() -> client.getExtension(anumber).getChannel(uid) != null, "channel " + uid);
        return client.getExtension(anumber).getChannel(uid);
    }

    /** A call of 1001 whose channel is up and linked to the given far end. */
    Call linkedCall(String name, String uid, String link) throws InterruptedException {
        // The channel rings, links, then goes Up, in that order.
        newChannel(name, uid, "Ringing", "in");
        send("Event: Link", "UniqueID: " + uid, "LinkName: " + link);
        send("Event: NewState", "UniqueID: " + uid, "State: Up");
        // Matching on the link name returns this call even when another call is already linked, as
        // in the bridge test.
        await(() -> tracker.getLinkedCall() != null && link.equals(tracker.getLinkedCall().getLastLinkedChannelName()),
                "the link of " + uid);
        return tracker.getLinkedCall();
    }

    /** Gives 1001 the mobile extension user 5001, before any channel (the Extension event lists none). */
    void giveMexUser() throws InterruptedException {
        // MexChannels 0 matches the extension having no channel yet.
        send("Event: Extension", "Anumber: 1001", "Name: SIP/1001", "Position: 1", "Available: true",
                "MexUser: 5001", "MexChannels: 0");
        await(() -> "5001".equals(client.getMyExtension().getMexAnumber()), "the MEX user");
    }
}
