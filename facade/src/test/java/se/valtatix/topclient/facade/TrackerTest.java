/*
 * Tests how ExtensionTracker derives the extension's state and calls from client events. State
 * changes are checked both on the EventBus subscriber and on a listener added directly, which must
 * see the same sequence. Other tests cover calls built from channels, including MEX and Bridge/
 * legs joining one call, queue info, links and outgoing caller ids, along with pickup from another
 * extension and redirect callbacks with and without a bus.
 */
package se.valtatix.topclient.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TrackerTest extends FacadeTestBase {

    @Test
    void f01ExtensionState() throws Exception {
        // A listener added directly receives the same events as the bus subscriber.
        Recorder listener = new Recorder();
        tracker.addListener(listener);
        assertEquals(ExtensionState.AVAILABLE, tracker.getCurrentState());

        // Ringing gives RINGING, Up gives BUSY and the Hangup brings back AVAILABLE.
        newChannel("SIP/1001-0001", "1.1", "Ringing", "in");
        send("Event: NewState", "UniqueID: 1.1", "State: Up");
        send("Event: Hangup", "UniqueID: 1.1", "Cause: 16");

        // Available false gives UNVAILABLE; the next Redirects, available but with LyncOnThePhone
        // true, gives BUSY.
        send("Event: Redirects", "Extension: 1001", "Available: false", "Operatornote: At+lunch",
                "ActiveProfile: Lunch", "ActiveProfilePlusID: 2", "DefaultDuration: 1;0;0;1;0");
        // The operator note is repeated unchanged here, and only one "note" event is expected, so
        // an unchanged note is not announced again; "At+lunch" arrives as "At lunch".
        send("Event: Redirects", "Extension: 1001", "Available: true", "LyncOnThePhone: true", "Operatornote: At+lunch",
                "ActiveProfile: Lunch", "ActiveProfilePlusID: 2", "DefaultDuration: 1;0;0;1;0");
        send("Event: VoicemailStatus", "Extension: 1001", "VoicemailNewCount: 3", "VoicemailOldCount: 5");
        send("Event: Profile", "Extension: 1001", "Description: Meeting", "PlusID: 3", "DefaultDuration: 0");
        roundTrip();
        assertEquals(ExtensionState.BUSY, tracker.getCurrentState());

        // Disconnecting shows UNKNOWN; reconnecting restores BUSY, the state held before.
        tracker.setDisconnected();
        assertEquals(ExtensionState.UNKNOWN, tracker.getCurrentState());
        assertFalse(tracker.isConnected());
        tracker.setConnected();
        assertEquals(ExtensionState.BUSY, tracker.getCurrentState());

        List<String> expected = List.of("state AVAILABLE", "state RINGING", "state BUSY", "state AVAILABLE",
                "state UNVAILABLE", "state BUSY", "state UNKNOWN", "state BUSY");
        assertEquals(expected, bus.starting("state"));
        assertEquals(expected, listener.starting("state"));
        for (Recorder r : List.of(bus, listener)) {
            assertTrue(r.seen.containsAll(List.of("profile", "note At lunch", "voicemail", "disconnect", "reconnect")),
                    r.seen.toString());
            assertEquals(1, r.starting("note").size());
            assertTrue(r.seen.indexOf("disconnect") < r.seen.indexOf("reconnect"));
        }
    }

    @Test
    void f01AnotherExtensionUnavailableHidesItsCalls() throws Exception {
        // A tracker built without an EventBus, for extension 1002.
        ExtensionTracker other = new ExtensionTracker();
        other.init(client.getExtension("1002"));
        newChannel("1002", "SIP/1002-0001", "1.2", "Up", "in", "1001");
        assertEquals(ExtensionState.BUSY, other.getCurrentState());
        // An unavailable extension shows UNVAILABLE even with a channel Up.
        send("Event: Redirects", "Extension: 1002", "Available: false");
        await(() -> !client.getExtension("1002").getAvailable(), "1002 unavailable");
        assertEquals(ExtensionState.UNVAILABLE, other.getCurrentState());
        // the user's own extension shows its calls whatever its availability
        send("Event: Redirects", "Extension: 1001", "Available: false");
        newChannel("SIP/1001-0001", "1.1", "Up", "in");
        assertEquals(ExtensionState.BUSY, tracker.getCurrentState());
    }

    @Test
    void f02CallsFromChannels() throws Exception {
        giveMexUser();
        // The caller id 46701112233 is presented as 046701112233, and the call is CONNECTED as
        // soon as the ringing channel appears.
        newChannel("1001", "SIP/1001-0001", "2.1", "Ringing", "in", "46701112233");
        await(() -> tracker.getCalls().size() == 1, "the call");
        Call call = tracker.getCalls().get(0);
        assertEquals(Call.Direction.IN, call.getDirection());
        assertEquals("046701112233", call.getCallerId());
        assertTrue(call.inState(CallState.CONNECTED));

        // a MEX-in and a Bridge/ channel join the call
        send("Event: MexIn", "MexUser: 5001", "Channel: Local/5001@mexin-0002");
        newChannel("1001", "Local/5001@mexin-0002;2", "2.2", "Ringing", "in", "46701112233");
        newChannel("1001", "Bridge/SIP/1001-0001", "2.3", "Ring", "in", "46701112233");
        // Both extra legs join the existing call instead of starting new ones.
        assertEquals(List.of(call), tracker.getCalls());

        // QueueCallInfo sets the queue, its description and anumber, and replaces the caller id
        // with OriginalCallerID.
        send("Event: QueueCallInfo", "UniqueID: 2.1", "Queuename: support", "QueueAnumber: 2001",
                "Description: Support", "OriginalCallerID: 0708887766");
        await(() -> call.isQueueCall(), "the queue info");
        assertSame(client.getQueue("support"), call.getQueue());
        assertEquals("Support", call.getQueueDescription());
        assertEquals("2001", call.getQueueAnumber());
        assertEquals("0708887766", call.getCallerId());

        // While a call is linked, neither placing a call nor picking is allowed.
        send("Event: Link", "UniqueID: 2.1", "LinkName: SIP/trunk-0002");
        await(call::isLinked, "the link");
        assertSame(call, tracker.getLinkedCall());
        assertFalse(tracker.canPlaceCall());
        assertFalse(tracker.canPick());
        send("Event: Unlink", "UniqueID: 2.1");
        await(() -> !call.isLinked(), "the unlink");

        // Hanging up the joined legs leaves the call CONNECTED; only the hangup of 2.1 finishes
        // it.
        send("Event: Hangup", "UniqueID: 2.2", "Cause: 16");
        send("Event: Hangup", "UniqueID: 2.3", "Cause: 16");
        roundTrip();
        assertTrue(call.inState(CallState.CONNECTED));
        send("Event: Hangup", "UniqueID: 2.1", "Cause: 16");
        await(() -> call.inState(CallState.FINISHED) && tracker.getCalls().isEmpty(), "the last hangup");
        assertTrue(tracker.canPlaceCall());

        // an outgoing call takes its number from the destination
        newChannel("1001", "SIP/1001-0004", "2.4", "Ring", "out", "1001");
        // The Destination 701112244 becomes the outgoing call's caller id 0701112244.
        send("Event: NewCallerID", "UniqueID: 2.4", "CallerID: 1001", "Destination: 701112244");
        send("Event: Dial", "UniqueID: 2.4", "CallerID: 1001", "Source: SIP/trunk-0005", "SrcUniqueID: 2.5");
        send("Event: OutDial", "UniqueID: 2.4", "Destination: SIP/trunk-0005", "DestUniqueID: 2.5");
        roundTrip();
        Call out = tracker.getCalls().get(0);
        assertEquals(Call.Direction.OUT, out.getDirection());
        assertEquals("0701112244", out.getCallerId());

        // The whole non-state event order on the bus, including a callerId event for each change.
        assertEquals(List.of("newCall IN", "NEW>CONNECTED", "callerId 046701112233", "callerId 0708887766",
                "queueCallInfo", "link", "unlink", "CONNECTED>FINISHED", "newCall OUT", "NEW>CONNECTED",
                "callerId 0701112244", "dial", "outDial"), bus.seen.stream().filter(s -> !s.startsWith("state")).toList());
    }

    @Test
    void f08PickupFromAnotherExtension() throws Exception {
        ExtensionTracker other = new ExtensionTracker();
        other.init(client.getExtension("1002"));
        // No channel, or only a ringing outgoing one, gives no pickup channel; a ringing incoming
        // channel does.
        assertFalse(other.hasPickupChannel());
        newChannel("1002", "SIP/1002-0001", "8.1", "Ringing", "out", "1002");
        assertFalse(other.hasPickupChannel());
        newChannel("1002", "SIP/1002-0002", "8.2", "Ringing", "in", "0701112233");
        assertTrue(other.hasPickupChannel());
        // CallPickup targets the ringing incoming channel 8.2 for the user's extension 1001,
        // without barge and with AutoAnswer.
        tracker.callPickup(other);
        Map<String, String> pickup = next("CallPickup");
        assertEquals("8.2", pickup.get("UniqueID"));
        assertEquals("1001", pickup.get("Extension"));
        assertEquals("false", pickup.get("Barge"));
        assertEquals("true", pickup.get("AutoAnswer"));
    }

    @Test
    void f09RedirectCallback() throws Exception {
        newChannel("SIP/1001-0001", "9.1", "Ringing", "in");
        await(() -> tracker.getCalls().size() == 1, "the call");
        // addRedirectCall publishes onNewDirectRedirect on the tracker's bus.
        tracker.addRedirectCall(tracker.getCalls().get(0), "4001");
        assertEquals(List.of("redirect 4001"), bus.starting("redirect"));

        // A tracker without a bus publishes nothing, and it is stopped here because tearDown stops
        // only the shared tracker.
        ExtensionTracker noBus = new ExtensionTracker();
        noBus.init(client.getExtension("1001"));
        noBus.addRedirectCall(tracker.getCalls().get(0), "4002");
        assertEquals(List.of("redirect 4001"), bus.starting("redirect"));
        noBus.stop();
    }
}
