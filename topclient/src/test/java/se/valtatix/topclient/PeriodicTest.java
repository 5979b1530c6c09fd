/*
 * Checks requests that the client sends unprompted on its timers: the callgroup member query, the
 * redirect poll for an extension that has asked for it, and Ping with latency measurement. The
 * first two tests wait up to 75 s on the server's queue of received actions, so the class runs its
 * tests concurrently to let those waits overlap.
 */
package se.valtatix.topclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.parallel.Execution;
import org.junit.jupiter.api.parallel.ExecutionMode;

/** What the client asks for on its own timers; these tests wait for them side by side. */
@Execution(ExecutionMode.CONCURRENT)
class PeriodicTest extends TopTestBase {

    /**
     * Like next() in the base class, but with a caller-given timeout instead of 5 s, and a failure
     * message that names the wait.
     */
    private Map<String, String> nextWithin(long millis) throws InterruptedException {
        Map<String, String> action = server.nextAction(millis);
        assertNotNull(action, "nothing asked within " + millis + " ms");
        return action;
    }

    @Test
    void c08CallgroupMembersAskedEveryMinute() throws Exception {
        connect();
        // After the first sync, the first unprompted action must be CallgroupMembers, within 75
        // 000 ms.
        assertEquals("CallgroupMembers", nextWithin(75_000).get("Action"));
    }

    @Test
    void c09RedirectsPolledEveryMinute() throws Exception {
        connect();
        Extension anna = client.getExtension("1001");
        anna.setRefreshRedirects(true);
        // Enabling refresh must show at once in hasPolledRedirects, before any poll has gone out.
        assertTrue(anna.hasPolledRedirects());
        Map<String, String> poll = nextWithin(75_000);
        // The callgroup query may come due first, so one CallgroupMembers action is skipped before
        // GetRedirects is expected.
        if ("CallgroupMembers".equals(poll.get("Action"))) {
            poll = nextWithin(75_000);
        }
        assertEquals("GetRedirects", poll.get("Action"));
        assertEquals("1001", poll.get("Extension"));
    }

    @Test
    void c14PingPongAndLatency() throws Exception {
        startServer();
        // Unlike connect(), the client is only built here, so latency measurement and the Pong
        // listener are in place before the client sends anything.
        client = newClient(server.getPort(), PASSWORD, null);
        TopConnection tc = client.getTopConnection();
        tc.setMeasureLatency(3);
        List<String> pongs = new CopyOnWriteArrayList<>();
        // Collects the ActionID of each Pong the client receives; the first one is the ID of the
        // client's own ping.
        tc.registerEventListener(new String[]{"Response", "Pong"}, new TopEventListener() {
            @Override
            public void trigger(Message msg) {
                pongs.add(msg.getHeader("ActionID"));
            }
        });
        client.start();
        await(() -> client.count("syncStop") == 1, "first sync");

        // The server pings the client, and the answer must be a Pong echoing the server's
        // ActionID.
        send("Action: Ping", "ActionID: server-1");
        Map<String, String> pong = next();
        assertEquals("Pong", pong.get("Response"));
        assertEquals("server-1", pong.get("ActionID"));

        // the client pings every 15 s; a late second answer to its ping raises the measured latency
        await(() -> !pongs.isEmpty(), "the client's ping", 20_000);
        // The 60 ms pause is the lower bound that the average latency must then reach.
        Thread.sleep(60);
        send("Response: Pong", "ActionID: " + pongs.get(0));
        await(() -> tc.getAverageLatency() >= 60, "the latency of the late pong");

        client.stop();
        // After stop, no thread named PingLatencyChecker may remain within the default 5 s wait.
        await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("PingLatencyChecker")), "the pinger to end");
    }
}
