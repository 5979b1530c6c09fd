/*
 * Tests parking through the tracker: park and unpark with the queue DND actions that go with them,
 * bridging a parked call to another, and the DND sender's switch. The helper parked plays the
 * server's side of a park: the link ends, then a ParkedCall event arrives. States are checked
 * through inState and the call's recorded state history.
 */
package se.valtatix.topclient.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import static se.valtatix.topclient.facade.CallState.CONNECTED;
import static se.valtatix.topclient.facade.CallState.NEW;
import static se.valtatix.topclient.facade.CallState.PARKED;
import static se.valtatix.topclient.facade.CallState.PARK_PENDING;
import static se.valtatix.topclient.facade.CallState.PARK_STARTED;
import static se.valtatix.topclient.facade.CallState.UNPARK_PENDING;
import static se.valtatix.topclient.facade.CallState.UNPARK_STARTED;

class ParkTest extends FacadeTestBase {

    /** The server's side of a park: the link goes and the far end is parked. */
    private void parked(String uid, String link, String parkedUid) {
        send("Event: Unlink", "UniqueID: " + uid);
        send("Event: ParkedCall", "Channel: " + link, "UniqueID: " + parkedUid, "ParkTime: 1700000000",
                "CallerID: 0701112233", "CallerIDName: Caller", "From: SIP/1001-0001");
    }

    @Test
    void f05ParkAndUnpark() throws Exception {
        Call call = linkedCall("SIP/1001-0001", "5.1", "SIP/trunk-0005");
        // park first sends QueueDND for queue "support" with Duration 5000, then Park with the far
        // end as Channel and the user's channel as Parker.
        assertTrue(call.park());
        assertTrue(call.inState(PARK_STARTED));
        Map<String, String> dnd = next("QueueDND");
        assertEquals("support", dnd.get("Queue"));
        assertEquals("5000", dnd.get("Duration"));
        Map<String, String> park = next("Park");
        assertEquals("SIP/trunk-0005", park.get("Channel"));
        assertEquals("SIP/1001-0001", park.get("Parker"));

        parked("5.1", "SIP/trunk-0005", "5.9");
        await(() -> call.inState(PARKED), "the park");
        // The user's channel hangs up while parked; the call stays PARKED, DND is sent again and a
        // new call can be placed.
        send("Event: Hangup", "UniqueID: 5.1", "Cause: 16");
        assertEquals("5000", next("QueueDND").get("Duration"), "DND sent again while parked");
        assertTrue(call.inState(PARKED));
        assertTrue(tracker.canPlaceCall());

        // pickup redirects the parked far end to "*60*" plus the user's anumber with AutoAnswer.
        call.pickup();
        Map<String, String> redirect = find("the pickup", a -> "Redirect".equals(a.get("Action")));
        assertEquals("SIP/trunk-0005", redirect.get("Channel"));
        assertEquals("*60*1001", redirect.get("Extension"));
        assertEquals("true", redirect.get("AutoAnswer"));
        // Because find discards what it passes over, this DND with Duration 0 must arrive after
        // the Redirect.
        find("DND 0", a -> "QueueDND".equals(a.get("Action")) && "0".equals(a.get("Duration")));

        // ParkedCallGiveUp moves the call to UNPARK_PENDING, and the new channel that follows
        // brings the same call back to CONNECTED.
        send("Event: ParkedCallGiveUp", "UniqueID: 5.9");
        await(() -> call.inState(UNPARK_PENDING), "the unpark");
        newChannel("SIP/1001-0002", "5.2", "Up", "in");
        await(() -> call.inState(CONNECTED), "the call back on the phone");
        roundTrip();
        assertEquals(List.of(call), tracker.getCalls());
        // The full history, in order, of one call through park and unpark.
        assertEquals(List.of(NEW, CONNECTED, PARK_STARTED, PARK_PENDING, PARKED, UNPARK_STARTED, UNPARK_PENDING,
                CONNECTED), call.getStates());
    }

    @Test
    void f07Bridge() throws Exception {
        Call first = linkedCall("SIP/1001-0001", "7.1", "SIP/trunk-0071");
        Call second = linkedCall("SIP/1001-0002", "7.2", "SIP/trunk-0072");
        List<Boolean> results = new CopyOnWriteArrayList<>();
        // With neither call parked, the bridge reports false through the callback and sends
        // nothing; the "marker" Call proves no Bridge reached the server before it.
        tracker.getBridger().startBridge(first, second, results::add);
        tracker.getExtension().call("marker");
        assertEquals("marker", next("Call").get("Extension"), "no bridge without a parked call");

        // the first call is parked from elsewhere
        send("Event: ParkedCall", "Channel: SIP/trunk-0071", "UniqueID: 7.9", "ParkTime: 1700000000",
                "CallerID: 0701112233", "CallerIDName: Caller", "From: SIP/1001-0001");
        await(() -> first.inState(PARKED), "the park");
        // Once the first call is parked, Bridge joins the second call's far end (Channel1) with
        // the parked far end (Channel2), then hangs up the second call's own channel 7.2.
        tracker.getBridger().startBridge(first, second, results::add);
        Map<String, String> bridge = next("Bridge");
        assertEquals("SIP/trunk-0072", bridge.get("Channel1"));
        assertEquals("SIP/trunk-0071", bridge.get("Channel2"));
        assertEquals("7.2", next("Hangup").get("UniqueID"));
        await(() -> results.size() == 2, "the bridge's callback");
        // Results hold the refused attempt, then the successful one, and canBridge is true again
        // afterwards.
        assertEquals(List.of(false, true), results);
        assertTrue(tracker.getBridger().canBridge());
    }

    @Test
    void f10DndSender() throws Exception {
        DoNotDisturbMessageSender dnd = tracker.getDoNotDisturbMessageSender();
        Call call = linkedCall("SIP/1001-0001", "10.1", "SIP/trunk-0010");
        // With DND disabled, park sends no QueueDND, so the next action is the Park itself.
        dnd.enableDND(false);
        assertTrue(call.park());
        next("Park");
        parked("10.1", "SIP/trunk-0010", "10.9");
        await(() -> call.inState(PARKED), "the park");

        dnd.enableDND(true);
        // Once re-enabled, stopDND sends Duration 0 for the call's queue "support".
        dnd.stopDND(call);
        Map<String, String> stop = next("QueueDND");
        assertEquals("0", stop.get("Duration"));
        assertEquals("support", stop.get("Queue"));
    }
}
