/*
 * Tests the tracker's call control end to end: each test acts through ExtensionTracker or Call,
 * checks the actions the server receives with next, find or expect, and feeds the server's side
 * with send. It covers placing calls, picking queue entries, hangup, redirect and transfer,
 * toggling, parked calls and synchronous hangup, including timeouts for calls whose channel never
 * comes.
 */
package se.valtatix.topclient.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import se.valtatix.topclient.AttendedTransfer;
import se.valtatix.topclient.QueueEntry;

class CallControlTest extends FacadeTestBase {

    @Test
    void f03PlaceCall() throws Exception {
        // The fifth argument shows up as AutoAnswer: true, and the Call action names the user's
        // device, SIP/1001, as its channel.
        Call call = tracker.placeCall("0701112233", false, false, false, true);
        assertNotNull(call);
        assertEquals(Call.Direction.OUT, call.getDirection());
        assertEquals("0701112233", call.getCallerId());
        Map<String, String> action = next("Call");
        assertEquals("SIP/1001", action.get("Channel"));
        assertEquals("0701112233", action.get("Extension"));
        assertEquals("true", action.get("AutoAnswer"));
        // A second placeCall returns null while the first call still has no channel.
        assertNull(tracker.placeCall("1002", false, false, false, false), "an outgoing call is still pending");

        // its channel joins the pending call, which is then parked by the next call
        newChannel("SIP/1001-0001", "3.1", "Ringing", "out");
        send("Event: Link", "UniqueID: 3.1", "LinkName: SIP/trunk-0003");
        await(call::isLinked, "the link");
        assertEquals(List.of(call), tracker.getCalls());
        // With a linked call, placeCall with a true second argument parks that call (PARK_STARTED)
        // and sends its Call with DirectVoicemail: true.
        Call second = tracker.placeCall("1002", true, false, false, false);
        assertNotNull(second);
        assertTrue(call.inState(CallState.PARK_STARTED));
        // expect is used because the Call and Park actions may reach the server in either order.
        Map<String, Map<String, String>> actions = expect("Call", "Park");
        assertEquals("true", actions.get("Call").get("DirectVoicemail"));
        assertEquals("SIP/trunk-0003", actions.get("Park").get("Channel"));

        // A null number gives null, as does a disconnected tracker; setConnected makes placing
        // calls possible again.
        assertNull(tracker.placeCall(null, false, false, false, false));
        tracker.setDisconnected();
        assertNull(tracker.placeCall("1002", false, false, false, false));
        tracker.setConnected();

        // through the home user's mobile extension
        assertNotNull(tracker.placeCall("0701112244", false, false, true, false));
        // find passes over the actions still arriving from the park above before the MEX call.
        action = find("the MEX call", a -> "Call".equals(a.get("Action")));
        assertEquals("0701112244", action.get("Extension"));
        // The fourth argument appears as OnlyCallMEX: true while the channel stays the desk
        // device.
        assertEquals("true", action.get("OnlyCallMEX"));
        assertEquals("SIP/1001", action.get("Channel"));
    }

    @Test
    void f03PlaceCallCancelsPendingQueueCall() throws Exception {
        // A ringing incoming channel carrying a Queuename becomes a pending queue call, which is
        // what makes canPick true.
        send("Event: NewChannel", "Channel: SIP/1001-0001", "UniqueID: 3.1", "CallerID: 0701112233",
                "State: Ringing", "Direction: in", "Queuename: support");
        await(() -> tracker.getCalls().size() == 1 && tracker.getCalls().get(0).isPendingQueueCall(), "the queue call");
        Call queueCall = tracker.getCalls().get(0);
        assertTrue(tracker.canPick());
        // Placing a call hangs up the pending queue call first, so Hangup of 3.1 comes before the
        // Call action.
        assertNotNull(tracker.placeCall("1002", false, false, false, false));
        assertEquals("3.1", next("Hangup").get("UniqueID"));
        assertEquals("1002", next("Call").get("Extension"));
        assertTrue(queueCall.inState(CallState.HANGUP_STARTED));
    }

    @Test
    void f03CallWithoutChannelFinishesAfterTenSeconds() throws Exception {
        Call call = tracker.placeCall("0701112233", false, false, false, false);
        next("Call");
        // Nine seconds in, the call with no channel is still NEW; the await then allows three more
        // seconds, so it must finish between nine and twelve seconds.
        Thread.sleep(9000);
        assertTrue(call.inState(CallState.NEW));
        await(() -> bus.seen.contains("NEW>FINISHED") && tracker.getCalls().isEmpty(), "the outgoing call's timeout", 3000);
        // The call goes straight from NEW to FINISHED with no other state between.
        assertEquals(List.of("NEW>FINISHED"), bus.starting("NEW>"));
    }

    /**
     * Puts an entry on the queue "support" through QueueJoin, with UniqueID "u" plus the id and a
     * trunk channel, and waits until the client's queue lists it.
     */
    private QueueEntry queueEntry(String queueId) throws InterruptedException {
        send("Event: QueueJoin", "Queue: support", "QueueID: " + queueId, "UniqueID: u" + queueId, "CallerID: 0701112233",
                "OriginalCallerID: 0708887766", "Position: 1", "Jointime: 1700000000", "Channel: SIP/trunk-" + queueId,
                "Rdnis: 2001");
        await(() -> client.getQueue("support").getQueueEntries().containsKey(queueId), "the queue entry");
        return client.getQueue("support").getQueueEntries().get(queueId);
    }

    @Test
    void f04PickQueueCall() throws Exception {
        QueueEntry entry = queueEntry("q1");
        assertTrue(tracker.canPick());
        // pick sends PickupQueue with the user's anumber; the call takes its caller id from
        // OriginalCallerID (0708887766) rather than CallerID (0701112233), and Rdnis from the
        // entry.
        Call call = tracker.pick(entry, true);
        Map<String, String> pick = next("PickupQueue");
        assertEquals("q1", pick.get("QueueID"));
        assertEquals("1001", pick.get("Number"));
        assertEquals("true", pick.get("AutoAnswer"));
        assertTrue(call.isPicked());
        assertTrue(call.isQueueCall());
        assertSame(client.getQueue("support"), call.getQueue());
        assertEquals("0708887766", call.getCallerId());
        assertEquals("2001", call.getRdnis());
        assertEquals(Call.Direction.IN, call.getDirection());

        // The user's channel that then arrives joins the picked call and makes it CONNECTED, with
        // no second call created.
        newChannel("SIP/1001-0001", "4.1", "Ringing", "in");
        await(() -> call.inState(CallState.CONNECTED), "the picked call's channel");
        assertEquals(List.of(call), tracker.getCalls());
        // With a call connected, canPick is false and pick returns null.
        assertFalse(tracker.canPick());
        assertNull(tracker.pick(queueEntry("q2"), false));
    }

    @Test
    void f04PickRefusedOrWithoutChannelFinishes() throws Exception {
        // With the server answering Error, the pick's call moves to FINISHED.
        server.setAnswer("Error");
        Call refused = tracker.pick(queueEntry("q1"), false);
        next("PickupQueue");
        await(() -> refused.inState(CallState.FINISHED), "the refused pick to finish");

        server.setAnswer("OK");
        Call lost = tracker.pick(queueEntry("q2"), false);
        next("PickupQueue");
        // An accepted pick whose channel never comes is still NEW after four seconds and must
        // finish within the next three.
        Thread.sleep(4000);
        assertTrue(lost.inState(CallState.NEW));
        await(() -> lost.inState(CallState.FINISHED) && tracker.getCalls().isEmpty(),
                "the pick without a channel to finish", 3000);
    }

    @Test
    void f06HangupRedirectTransfer() throws Exception {
        // The MEX user is set before any channel so that the Local/ channel below is taken as the
        // MEX leg.
        giveMexUser();
        Call call = linkedCall("SIP/1001-0001", "6.1", "SIP/trunk-0006");
        send("Event: MexIn", "MexUser: 5001", "Channel: Local/5001@mexin-0002");
        // The MEX channel joins the existing call instead of starting a second one.
        newChannel("1001", "Local/5001@mexin-0002;2", "6.2", "Ringing", "in", "0701112233");
        assertEquals(List.of(call), tracker.getCalls());

        // The redirect moves the far end (the trunk channel), not the user's channel, and asks for
        // ResetQueueCall.
        assertTrue(call.redirect("4001", false, false));
        Map<String, String> redirect = next("Redirect");
        assertEquals("SIP/trunk-0006", redirect.get("Channel"));
        assertEquals("4001", redirect.get("Extension"));
        assertEquals("true", redirect.get("ResetQueueCall"));
        // A true second argument prefixes the target with "*60*".
        assertTrue(call.redirect("4001", true, false));
        assertEquals("*60*4001", next("Redirect").get("Extension"));
        // blindTransfer acts on the tracker's linked call, sending the same Redirect.
        assertTrue(tracker.blindTransfer("4002"));
        assertEquals("4002", next("Redirect").get("Extension"));

        AttendedTransfer at = call.attendedTransfer("1002");
        at.start();
        // The attended transfer names the call's own UniqueID.
        assertEquals("6.1", next("StartAttendedTransfer").get("UniqueID"));
        tracker.attendedTransfer("1003").start();
        assertEquals("1003", next("StartAttendedTransfer").get("Destination"));

        // hangupMexChannels hangs up only the MEX leg 6.2; hangupChannels then hangs up 6.1 and
        // 6.2 in that order and moves the call to HANGUP_STARTED.
        tracker.hangupMexChannels();
        Map<String, String> hangup = next("Hangup");
        assertEquals("6.2", hangup.get("UniqueID"));
        tracker.hangupChannels();
        assertTrue(call.inState(CallState.HANGUP_STARTED));
        assertEquals("6.1", next("Hangup").get("UniqueID"));
        assertEquals("6.2", next("Hangup").get("UniqueID"));
        // The call finishes only after both channels report Hangup; afterwards redirect and hangup
        // return false.
        send("Event: Hangup", "UniqueID: 6.2", "Cause: 16");
        send("Event: Hangup", "UniqueID: 6.1", "Cause: 16");
        await(() -> call.inState(CallState.FINISHED), "the hangup");
        assertFalse(call.redirect("4001", false, false));
        assertFalse(call.hangup());
    }

    @Test
    void f06ToggleToMobile() throws Exception {
        Call call = linkedCall("SIP/1001-0001", "6.1", "SIP/trunk-0006");
        // toggle sends the far end to 5001 by Redirect.
        assertTrue(call.toggle());
        Map<String, String> redirect = next("Redirect");
        assertEquals("SIP/trunk-0006", redirect.get("Channel"));
        assertEquals("5001", redirect.get("Extension"));
        // the desk phone's channel goes, the mobile extension's comes, and the call goes on
        send("Event: Hangup", "UniqueID: 6.1", "Cause: 16");
        newChannel("SIP/1001-0002", "6.2", "Up", "in");
        // The round trip makes sure the Hangup and the new channel were both handled before the
        // call is checked.
        roundTrip();
        assertEquals(List.of(call), tracker.getCalls());
        assertTrue(call.inState(CallState.CONNECTED));
        send("Event: Hangup", "UniqueID: 6.2", "Cause: 16");
        await(() -> call.inState(CallState.FINISHED), "the hangup on the mobile");
    }

    @Test
    void f06ParkedCallRedirectAndHangup() throws Exception {
        Call call = linkedCall("SIP/1001-0001", "6.1", "SIP/trunk-0006");
        // parked from elsewhere
        send("Event: ParkedCall", "Channel: SIP/trunk-0006", "UniqueID: 6.9", "ParkTime: 1700000000",
                "CallerID: 0701112233", "CallerIDName: Caller", "From: SIP/1001-0001");
        await(() -> call.inState(CallState.PARKED), "the park");
        // While parked, redirect still moves the trunk channel, but hangup targets the parked
        // UniqueID 6.9 rather than 6.1.
        assertTrue(call.redirect("4001", false, false));
        Map<String, String> redirect = next("Redirect");
        assertEquals("SIP/trunk-0006", redirect.get("Channel"));
        assertEquals("4001", redirect.get("Extension"));
        assertTrue(call.hangup());
        assertEquals("6.9", next("Hangup").get("UniqueID"));
        assertTrue(call.inState(CallState.HANGUP_STARTED));
    }

    @Test
    void f06HangupSync() throws Exception {
        Call call = linkedCall("SIP/1001-0001", "6.1", "SIP/trunk-0006");
        // hangupSync blocks until the channel is gone, so it runs on another thread while the test
        // answers for the server.
        CompletableFuture<Boolean> hungUp = CompletableFuture.supplyAsync(() -> {
            try {
                return call.hangupSync(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return false;
            }
        });
        assertEquals("6.1", next("Hangup").get("UniqueID"));
        // The Hangup event for 6.1 is what lets hangupSync return true.
        send("Event: Hangup", "UniqueID: 6.1", "Cause: 16");
        assertTrue(hungUp.get(5, TimeUnit.SECONDS));

        Call pending = tracker.placeCall("1002", false, false, false, false);
        // A call with no channel yet has nothing to hang up, so hangupSync returns false within
        // its one second.
        assertFalse(pending.hangupSync(1, TimeUnit.SECONDS), "no channel to hang up");
    }
}
