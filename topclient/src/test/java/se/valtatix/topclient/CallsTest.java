/*
 * Drives the client library's call handling against the scripted TOP server. Each test connects,
 * pushes server events written as header lines, waits until the client's model shows them, and
 * then checks one of two things: the resulting channels, extensions, parked calls and listener
 * callbacks, or the actions the client sent back and their headers. Positive checks poll with
 * await. roundTrip is called where the test must wait for events that leave no awaited mark, above
 * all before checking that nothing changed. The recorder classes turn callbacks into strings, so a
 * whole callback sequence is compared as one list.
 */
package se.valtatix.topclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/**
 * Every test begins with connect(), so each one starts from a fresh login. Extensions 1001 and
 * 1002, and the MEX number 5002 of 1002, come from that login's sync rather than from the test's
 * own events.
 */
class CallsTest extends TopTestBase {

    /** Records what an extension's listener hears. */
    static class Recorder extends ExtensionListenerAdapter {
        final List<String> seen = new CopyOnWriteArrayList<>();
        public void onNewCall(String uid) { seen.add("newCall " + uid); }
        public void onNewCallerId(String uid) { seen.add("callerId " + uid); }
        public void onNewExten(String uid) { seen.add("exten " + uid); }
        public void onNewState(String uid) { seen.add("state " + uid); }
        public void onLink(String uid) { seen.add("link " + uid); }
        public void onUnlink(String uid) { seen.add("unlink " + uid); }
        public void onHangup(String uid) { seen.add("hangup " + uid); }
        /**
         * Only the source and destination are kept, as in "numberInfo 3.1 1001>0701112233". The
         * other arguments do not take part in any comparison.
         */
        public void onNumberInfo(String uid, String direction, String source, String destination, String queue,
                String callgroup, String rdnis) { seen.add("numberInfo " + uid + " " + source + ">" + destination); }
        /**
         * Records both extensions by their Anumber, so a move from Anna to Bertil reads "transfer
         * 5.1 1001>1002".
         */
        public void onTransfer(String uid, Extension from, Extension to) {
            seen.add("transfer " + uid + " " + from.getAnumber() + ">" + to.getAnumber());
        }
        public void onNewPark(ParkedCall pc) { seen.add("park " + pc.getUniqueID()); }
        public void onUnpark(ParkedCall pc) { seen.add("unpark " + pc.getUniqueID()); }
    }

    @Test
    void c03FollowExtensionCalls() throws Exception {
        connect();
        Extension anna = client.getExtension("1001");
        Recorder recorder = new Recorder();
        anna.addExtensionListener(recorder);
        // Channel-level callbacks are kept apart from the extension's, so each list can be
        // compared on its own.
        List<String> channelEvents = new CopyOnWriteArrayList<>();

        // The channel name SIP/1001-0001 is what attaches this channel to extension 1001.
        send("Event: NewChannel", "Channel: SIP/1001-0001", "UniqueID: 3.1", "CallerID: 1001", "State: Ring",
                "Direction: out", "Queuename: ", "CallID: abc@pbx");
        await(() -> anna.getChannel("3.1") != null, "the new channel");
        Channel channel = anna.getChannel("3.1");
        // The channel listener is only added once the channel exists, so channelEvents cannot hold
        // anything from the NewChannel itself.
        channel.addChannelListener(new ChannelListenerAdapter() {
            public void onQueueCallInfo(String uid) { channelEvents.add("queueCallInfo"); }
            public void onDial() { channelEvents.add("dial"); }
            public void onOutDial() { channelEvents.add("outDial"); }
        });
        assertEquals(Channel.Direction.OUT, channel.getDirection());
        // The NewChannel above sent an empty Queuename header, and the client reads it as null
        // rather than as an empty string.
        assertNull(channel.getQueuename());
        assertEquals("abc@pbx", channel.getCallID());

        // The empty Ocn header likewise becomes null, as asserted further down, while Rdnis and
        // Reason are kept as sent.
        send("Event: NewCallerID", "UniqueID: 3.1", "CallerID: 1001", "CallerIDName: Anna", "Destination: 0701112233",
                "Rdnis: 1002", "Ocn: ", "Reason: unconditional");
        send("Event: NumberInfo", "UniqueID: 3.1", "Direction: out", "Source: 1001", "Destination: 0701112233");
        send("Event: NewExten", "UniqueID: 3.1", "Extension: 0701112233", "Context: dialplan", "Application: Dial",
                "Data: SIP/trunk/0701112233");
        send("Event: NewState", "UniqueID: 3.1", "State: Up");
        // In this Dial, 3.1 is the UniqueID; in the next one it is the SrcUniqueID. channelEvents
        // ends up with a single "dial", so only one of the two fires onDial on 3.1.
        send("Event: Dial", "UniqueID: 3.1", "CallerID: 0701112233", "Source: SIP/1001-0001", "SrcUniqueID: 3.0");
        send("Event: Dial", "UniqueID: 3.2", "SrcUniqueID: 3.1", "Channel: SIP/trunk-0002");
        // Destination becomes the requested channel and LocalChannelRequester is kept as sent,
        // giving SIP/trunk-0002 and 1001 in the checks below.
        send("Event: OutDial", "UniqueID: 3.1", "Destination: SIP/trunk-0002", "DestUniqueID: 3.2",
                "LocalChannelRequester: 1001");
        // This CallID replaces the abc@pbx that came with the NewChannel, so getCallID reads
        // def@pbx afterwards.
        send("Event: CallID", "UniqueID: 3.1", "CallID: def@pbx");
        send("Event: QueueCallInfo", "UniqueID: 3.1", "Queuename: support", "QueueAnumber: 2001",
                "Description: Support", "OriginalCallerID: 0708887766", "OriginalRdnis: 2001");
        send("Event: Link", "UniqueID: 3.1", "LinkName: SIP/trunk-0002");
        // No single callback marks that all of these fields are set, so the test waits for every
        // event to be handled before reading them.
        roundTrip();
        assertEquals("Anna", channel.getCallerIdName());
        assertEquals("0701112233", channel.getDestination());
        assertEquals("1002", channel.getRDNIS());
        assertNull(channel.getOCN());
        assertEquals("unconditional", channel.getRDNISReason());
        assertEquals("0701112233", channel.getExtension());
        assertEquals("dialplan", channel.getContext());
        assertEquals("Dial", channel.getApplication());
        assertEquals("SIP/trunk/0701112233", channel.getData());
        assertEquals(Channel.STATE_UP, channel.getState());
        assertEquals("SIP/trunk-0002", channel.getRequestedChannel());
        assertEquals("1001", channel.getLocalChannelRequester());
        assertEquals("def@pbx", channel.getCallID());
        assertEquals("support", channel.getQueuename());
        assertEquals("2001", channel.getQueueAnumber());
        assertEquals("Support", channel.getQueueDescription());
        assertEquals("0708887766", channel.getOriginalCallerId());
        assertEquals("2001", channel.getOriginalRdnis());
        assertEquals("SIP/trunk-0002", channel.getStringLink());
        assertNull(channel.getStrPreLink(), "a link clears the pre-link of the dial");
        // The channel callbacks come in event order: Dial, then OutDial, then QueueCallInfo. The
        // CallID and Link events add nothing to this list.
        assertEquals(List.of("dial", "outDial", "queueCallInfo"), channelEvents);

        send("Event: Unlink", "UniqueID: 3.1");
        send("Event: Hangup", "UniqueID: 3.1", "Cause: 17", "CauseTxt: User busy");
        // The channel leaves the extension once it hangs up, yet the Channel object keeps its last
        // data. The Unlink has cleared its link, and Cause 17 maps to Cause.USER_BUSY.
        await(() -> anna.getChannel("3.1") == null, "the hangup");
        assertNull(channel.getStringLink());
        assertEquals(Cause.USER_BUSY, channel.getHangupCause());
        assertEquals(17, channel.getHangupCauseNumber());
        assertEquals("User busy", channel.getHangupCauseText());
        // Between "state" and "link" there is one more "callerId". So of the five events from the
        // two Dials to the QueueCallInfo, only one reaches Anna's listener, and the rest give no
        // extension callback.
        assertEquals(List.of("newCall 3.1", "callerId 3.1", "numberInfo 3.1 1001>0701112233", "exten 3.1",
                "state 3.1", "callerId 3.1", "link 3.1", "unlink 3.1", "hangup 3.1"), recorder.seen);

        // the channel's listeners are gone with it
        send("Event: NewState", "UniqueID: 3.1", "State: Ringing");
        // With no channel left under 3.1, this NewState must be dropped. Waiting for the round
        // trip makes sure it was handled before checking that the state is still Up.
        roundTrip();
        assertEquals(Channel.STATE_UP, channel.getState());
    }

    @Test
    void c03PrefixedChannelsBelongToTheExtension() throws Exception {
        connect();
        Extension anna = client.getExtension("1001");
        // Each prefix comes before an ordinary SIP/1001- name, and every one of these channels is
        // still counted as Anna's.
        String[] names = {"AsyncGoto/SIP/1001-01", "Transfered/SIP/1001-02", "Parked/SIP/1001-03", "Bridge/SIP/1001-04"};
        for (int i = 0; i < names.length; i++) {
            // Gives unique ids 4.0 to 4.3, one for each prefixed name.
            newChannel("1001", names[i], "4." + i, "Up", "in");
        }
        newChannel("1002", "SIP/1002-05", "4.9", "Up", "in");
        // Exactly four channels: the SIP/1002-05 channel goes to extension 1002 and is not mixed
        // into Anna's.
        assertEquals(4, anna.getChannels().size());
        assertNull(anna.getChannel("4.9"));
        assertEquals(1, client.getExtension("1002").getChannels().size());
    }

    @Test
    void c03RenameToAnotherExtensionIsATransfer() throws Exception {
        connect();
        Extension anna = client.getExtension("1001");
        Extension bertil = client.getExtension("1002");
        Recorder annas = new Recorder();
        Recorder bertils = new Recorder();
        anna.addExtensionListener(annas);
        bertil.addExtensionListener(bertils);
        Channel channel = newChannel("1001", "SIP/1001-0001", "5.1", "Up", "in");

        // a rename within the extension is no transfer
        send("Event: Rename", "UniqueID: 5.1", "Oldname: SIP/1001-0001", "Newname: SIP/1001-0001<MASQ>");
        // Only this rename moves the channel to a name of another extension, 1002. It is reported
        // as a transfer to the listeners of both extensions.
        send("Event: Rename", "UniqueID: 5.1", "Oldname: SIP/1001-0001<MASQ>", "Newname: SIP/1002-0007");
        await(() -> bertil.getChannel("5.1") != null && anna.getChannel("5.1") == null, "the transfer");
        // The same Channel object moves over with its new name; no second channel is created for
        // Bertil.
        assertSame(channel, bertil.getChannel("5.1"));
        assertEquals("SIP/1002-0007", channel.getName());
        // Anna's list also holds newCall from the channel's creation, whereas Bertil's starts with
        // the transfer.
        assertEquals(List.of("newCall 5.1", "transfer 5.1 1001>1002"), annas.seen);
        assertEquals(List.of("transfer 5.1 1001>1002"), bertils.seen);

        // the channel now reports to its new extension
        send("Event: Hangup", "UniqueID: 5.1", "Cause: 16");
        await(() -> bertil.getChannel("5.1") == null, "the hangup");
        assertEquals(List.of("transfer 5.1 1001>1002", "hangup 5.1"), bertils.seen);
        // Anna's list stays at its two entries, because after the transfer the hangup goes only to
        // Bertil.
        assertEquals(2, annas.seen.size());
    }

    @Test
    void c03ReplacesMasqueradesTheChannel() throws Exception {
        connect();
        Extension anna = client.getExtension("1001");
        Channel channel = newChannel("1001", "SIP/1001-0001", "6.1", "Up", "in");
        send("Event: Rename", "UniqueID: 6.1", "Oldname: SIP/1001-0001", "Newname: SIP/1001-0001<MASQ>");
        // The new channel names 6.1 in Replaces. Instead of adding a second channel, the client
        // moves the existing Channel object to the new id 6.2.
        send("Event: NewChannel", "Channel: SIP/1001-0001", "UniqueID: 6.2", "Replaces: 6.1", "State: Up");
        await(() -> anna.getChannel("6.2") != null, "the masquerade");
        assertSame(channel, anna.getChannel("6.2"));
        assertNull(anna.getChannel("6.1"));
        assertEquals("6.2", channel.getUniqueId());
        assertEquals(1, anna.getChannels().size());

        // The hangup must use the new id 6.2; the channel then leaves Anna's list.
        send("Event: Hangup", "UniqueID: 6.2", "Cause: 16");
        await(() -> anna.getChannels().isEmpty(), "the hangup under the new id");
    }

    @Test
    void c04CallControl() throws Exception {
        connect();
        Extension anna = client.getExtension("1001");
        // Judging by the headers below, the flags are AutoAnswer, DirectVoicemail,
        // PassThroughRedirects and OnlyCallMEX, in that order. The Channel comes from the
        // extension's name and the CallerID from its Anumber.
        anna.call("0701112233", true, false, true, false);
        Map<String, String> call = next("Call");
        assertEquals("SIP/1001", call.get("Channel"));
        assertEquals("0701112233", call.get("Extension"));
        assertEquals("1001", call.get("CallerID"));
        assertEquals("true", call.get("AutoAnswer"));
        assertEquals("true", call.get("PassThroughRedirects"));
        // A flag that is false is left out of the Call action entirely, not sent as "false".
        assertFalse(call.containsKey("DirectVoicemail"));
        anna.call("1002", false, true, false, true);
        call = next("Call");
        assertEquals("true", call.get("DirectVoicemail"));
        assertEquals("true", call.get("OnlyCallMEX"));
        assertFalse(call.containsKey("AutoAnswer"));
        // The four-argument call with its second and third flags both true is refused with
        // IllegalArgumentException. The next Call read back is the one to 4001, so the refused
        // call sent none.
        assertThrows(IllegalArgumentException.class, () -> anna.call("1002", false, true, true));
        client.call(anna, "4001");
        assertEquals("4001", next("Call").get("Extension"));

        Channel channel = newChannel("1001", "SIP/1001-0001", "7.1", "Up", "in");
        // The Link sets the linked channel to SIP/trunk-0002, and the Dial that follows sets the
        // pre-link to its Source, SIP/trunk-0001.
        send("Event: Link", "UniqueID: 7.1", "LinkName: SIP/trunk-0002");
        send("Event: Dial", "UniqueID: 7.1", "CallerID: 0701112233", "Source: SIP/trunk-0001", "SrcUniqueID: 7.0");
        await(() -> channel.getStrPreLink() != null, "the link");

        // redirect moves the extension's own channel to dialplan priority 1. redirectOther moves
        // the linked channel, and redirectRinger moves the pre-link channel, as the three Channel
        // headers show.
        assertTrue(anna.redirect("7.1", "1002"));
        Map<String, String> redirect = next("Redirect");
        assertEquals("SIP/1001-0001", redirect.get("Channel"));
        assertEquals("1002", redirect.get("Extension"));
        assertEquals("dialplan", redirect.get("Context"));
        assertEquals("1", redirect.get("Priority"));
        assertTrue(anna.redirectOther("7.1", "4001"));
        assertEquals("SIP/trunk-0002", next("Redirect").get("Channel"));
        assertTrue(anna.redirectRinger("7.1", "4001"));
        assertEquals("SIP/trunk-0001", next("Redirect").get("Channel"));
        // With all five flags true, each of them appears as a header set to "true".
        assertTrue(channel.redirectFull("5001", true, true, true, true, true, true));
        redirect = next("Redirect");
        for (String header : new String[]{"AutoAnswer", "OnlyCallMEX", "ResetQueueCall", "NoDelayedRedirect", "PutOnHold"}) {
            assertEquals("true", redirect.get(header), header);
        }
        // Park parks the far end, the linked trunk channel, and names the extension's own channel
        // as the Parker.
        assertTrue(channel.park());
        Map<String, String> park = next("Park");
        assertEquals("SIP/trunk-0002", park.get("Channel"));
        assertEquals("SIP/1001-0001", park.get("Parker"));

        Channel other = newChannel("1002", "SIP/1002-0003", "7.3", "Up", "in");
        channel.bridge(other, true);
        Map<String, String> bridge = next("Bridge");
        assertEquals("SIP/1001-0001", bridge.get("Channel1"));
        assertEquals("SIP/1002-0003", bridge.get("Channel2"));
        assertEquals("true", bridge.get("Channel1Transfer"));
        // The parked call is filed under Anna because its From channel, SIP/1001-0008, carries her
        // extension's name.
        send("Event: ParkedCall", "Channel: SIP/trunk-0009", "UniqueID: 7.9", "ParkTime: 1700000000",
                "CallerID: 0709998877", "CallerIDName: Caller", "From: SIP/1001-0008");
        await(() -> !anna.getParkedCalls().isEmpty(), "the parked call");
        // bridgeRemote joins the channel's linked party, SIP/trunk-0002, with the parked channel.
        assertTrue(channel.bridgeRemote(anna.getParkedCalls().iterator().next()));
        bridge = next("Bridge");
        assertEquals("SIP/trunk-0002", bridge.get("Channel1"));
        assertEquals("SIP/trunk-0009", bridge.get("Channel2"));
        // Unlike Call, CallPickup writes false flags out as "false": Barge is true and AutoAnswer
        // is false here.
        other.pickup("1001", true, false);
        Map<String, String> pickup = next("CallPickup");
        assertEquals("7.3", pickup.get("UniqueID"));
        assertEquals("1001", pickup.get("Extension"));
        assertEquals("true", pickup.get("Barge"));
        assertEquals("false", pickup.get("AutoAnswer"));

        assertTrue(anna.hangup("7.1"));
        Map<String, String> hangup = next("Hangup");
        assertEquals("SIP/1001-0001", hangup.get("Channel"));
        assertEquals("7.1", hangup.get("UniqueID"));
        // Hangup with no id acts on Bertil's only channel, 7.3.
        assertTrue(client.getExtension("1002").hangup());
        assertEquals("7.3", next("Hangup").get("UniqueID"));
        // An id that no channel of the extension has gives false.
        assertFalse(anna.hangup("nope"));
    }

    @Test
    void c04CallsThatNeedALinkRefuseWithoutOne() throws Exception {
        connect();
        Extension anna = client.getExtension("1001");
        // The channel is ringing and has had no Link or Dial, so it has neither a linked nor a
        // pre-linked channel.
        Channel channel = newChannel("1001", "SIP/1001-0001", "8.1", "Ring", "in");
        send("Event: ParkedCall", "Channel: SIP/trunk-0009", "UniqueID: 8.9", "ParkTime: 1700000000",
                "CallerID: 0709998877", "CallerIDName: Caller", "From: SIP/1001-0008");
        await(() -> !anna.getParkedCalls().isEmpty(), "the parked call");
        ParkedCall parked = anna.getParkedCalls().iterator().next();
        // Each action that needs the other party returns false here, and so does a redirect of an
        // id the extension does not have.
        assertFalse(channel.park());
        assertFalse(anna.redirectOther("8.1", "1002"));
        assertFalse(anna.redirectRinger("8.1", "1002"));
        assertFalse(channel.bridgeRemote(parked));
        assertFalse(anna.redirect("nope", "1002"));
        // A null target for bridge is refused with an exception rather than a false.
        assertThrows(IllegalArgumentException.class, () -> channel.bridge(null, false));
        // none of them sent anything
        anna.call("marker");
        assertEquals("marker", next("Call").get("Extension"));
    }

    @Test
    void c05ParkedCalls() throws Exception {
        connect();
        Extension anna = client.getExtension("1001");
        Recorder recorder = new Recorder();
        anna.addExtensionListener(recorder);
        send("Event: ParkedCall", "Channel: SIP/trunk-0009", "UniqueID: 9.9", "ParkTime: 1700000000",
                "CallerID: 0709998877", "CallerIDName: Caller", "From: SIP/1001-0001");
        // This second park is from SIP/1002-0001, so it belongs to extension 1002 and not to Anna.
        send("Event: ParkedCall", "Channel: SIP/trunk-0010", "UniqueID: 9.10", "ParkTime: 1700000000",
                "CallerID: 0709998877", "CallerIDName: Caller", "From: SIP/1002-0001");
        await(() -> recorder.seen.contains("park 9.9"), "the parked call");
        // The await only shows the first park. The round trip makes sure the second one has been
        // handled too before Anna's parks are counted.
        roundTrip();
        assertEquals(1, anna.getParkedCalls().size());
        ParkedCall parked = anna.getParkedCalls().iterator().next();
        assertEquals("Caller", parked.getCallerIDName());
        assertEquals(1700000000L, parked.getParktime());
        assertSame(anna, parked.getExtension());

        // Picking up a parked call redirects the parked trunk channel to the picking extension,
        // here 1002. AutoAnswer false leaves that header out.
        parked.pickup(client.getExtension("1002"), false);
        Map<String, String> redirect = next("Redirect");
        assertEquals("SIP/trunk-0009", redirect.get("Channel"));
        assertEquals("1002", redirect.get("Extension"));
        assertFalse(redirect.containsKey("AutoAnswer"));
        send("Event: Extension", "Anumber: 0812345", "Name: SIP/0812345", "Position: 3");
        await(() -> client.getExtension("0812345") != null, "an extension with a leading 0");
        parked.pickup(client.getExtension("0812345"), true, true);
        redirect = next("Redirect");
        // Here the leading 0 of 0812345 is dropped and "*60*0046" is put in front of the rest,
        // giving "*60*0046812345". AutoAnswer true is now sent as a header.
        assertEquals("*60*0046812345", redirect.get("Extension"));
        assertEquals("true", redirect.get("AutoAnswer"));
        parked.redirect("4001");
        redirect = next("Redirect");
        assertEquals("SIP/trunk-0009", redirect.get("Channel"));
        assertEquals("4001", redirect.get("Extension"));
        parked.hangup();
        assertEquals("9.9", next("Hangup").get("UniqueID"));

        // a sync lists the same park again
        send("Event: Extension", "Anumber: 1001", "Name: SIP/1001", "Position: 1", "ParkCount: 1",
                "Park_0_Channel: SIP/trunk-0009", "Park_0_UniqueID: 9.9", "Park_0_ParkTime: 1700000000",
                "Park_0_From: SIP/1001-0001");
        // The sync above listed 9.9 as already parked. The recorder gets no second "park 9.9", and
        // ParkedCallGiveUp then removes the park.
        send("Event: ParkedCallGiveUp", "UniqueID: 9.9");
        await(() -> anna.getParkedCalls().isEmpty(), "the unpark");
        roundTrip();
        assertEquals(List.of("park 9.9", "unpark 9.9"), recorder.seen);
    }

    /** Records an attended transfer's callbacks. */
    static class TransferRecorder implements AttendedTransferListener {
        final List<String> seen = new CopyOnWriteArrayList<>();
        public void onConfirmation() { seen.add("confirmation"); }
        public void onTargetPickup(Channel c) { seen.add("targetPickup " + c.getUniqueId()); }
        public void onCompletion() { seen.add("completion"); }
        public void onCancel() { seen.add("cancel"); }
        public void onStartError(String message) { seen.add("startError"); }
    }

    @Test
    void c06AttendedTransfer() throws Exception {
        connect();
        Extension anna = client.getExtension("1001");
        newChannel("1001", "SIP/1001-0001", "10.1", "Up", "in");
        // The arguments are the channel's unique id, the destination and the caller id, which come
        // back as the UniqueID, Destination and CallerID headers of the start action.
        AttendedTransfer at = anna.attendedTransfer("10.1", "1002", "1001");
        TransferRecorder recorder = new TransferRecorder();
        at.addListener(recorder);
        // Completing a transfer that was never started throws IllegalStateException.
        assertThrows(IllegalStateException.class, at::complete);
        at.start();
        Map<String, String> start = next("StartAttendedTransfer");
        assertEquals("10.1", start.get("UniqueID"));
        assertEquals("1002", start.get("Destination"));
        assertEquals("1001", start.get("CallerID"));
        // TopRouteKey is the extension's name, SIP/1001.
        assertEquals("SIP/1001", start.get("TopRouteKey"));

        send("Event: AttendedTransferConfirmed", "Channel: SIP/1001-0001", "UniqueID: 10.5");
        await(() -> recorder.seen.contains("confirmation"), "the confirmation");
        // The confirmation gives the transfer the unique id from that event, 10.5.
        assertEquals("10.5", at.getUniqueId());
        // A channel named Bridge/ followed by the transferring channel's name, SIP/1001-0001,
        // counts as the target's pickup and reaches the listener with its id, 10.6.
        newChannel("1001", "Bridge/SIP/1001-0001", "10.6", "Up", "in");
        await(() -> recorder.seen.contains("targetPickup 10.6"), "the target's pickup");
        at.complete();
        Map<String, String> complete = next("CompleteAttendedTransfer");
        // Completing sends the picked-up channel's id together with the original channel's name.
        assertEquals("10.6", complete.get("UniqueID"));
        assertEquals("SIP/1001-0001", complete.get("Channel"));
        send("Event: AttendedTransferCompleted", "Channel: SIP/1001-0001");
        await(() -> recorder.seen.contains("completion"), "the completion");
        // a later channel of the same name is no pickup of this transfer
        newChannel("1001", "Bridge/SIP/1001-0001", "10.7", "Up", "in");
        roundTrip();
        assertEquals(List.of("confirmation", "targetPickup 10.6", "completion"), recorder.seen);
    }

    @Test
    void c06AttendedTransferCancelAndStartError() throws Exception {
        connect();
        Extension anna = client.getExtension("1001");
        newChannel("1001", "SIP/1001-0001", "11.1", "Up", "in");
        AttendedTransfer at = anna.attendedTransfer("11.1", "1002", "1001");
        TransferRecorder recorder = new TransferRecorder();
        at.addListener(recorder);
        at.start();
        next("StartAttendedTransfer");
        at.cancel();
        Map<String, String> cancel = next("CancelAttendedTransfer");
        assertEquals("11.1", cancel.get("UniqueID"));
        // No confirmation came before the cancel, and the cancel action carries Unconfirmed: true.
        assertEquals("true", cancel.get("Unconfirmed"));
        send("Event: AttendedTransferCancelled", "Channel: SIP/1001-0001");
        await(() -> recorder.seen.contains("cancel"), "the cancel");

        // The server now answers actions that carry an ActionID with Response: Error. So the next
        // start is refused, and its own listener gets onStartError.
        server.setAnswer("Error");
        AttendedTransfer refused = anna.attendedTransfer("11.1", "9999", "1001");
        TransferRecorder refusedRecorder = new TransferRecorder();
        refused.addListener(refusedRecorder);
        refused.start();
        await(() -> refusedRecorder.seen.contains("startError"), "the start error");
        // The first transfer's recorder is untouched by the refused start, because each listener
        // belongs to its own transfer.
        assertEquals(List.of("cancel"), recorder.seen);
        // An id with no channel on the extension is refused when the transfer is created, before
        // any start.
        assertThrows(IllegalArgumentException.class, () -> anna.attendedTransfer("nope", "1002", "1001"));
    }

    @Test
    void c11MobileExtensionChannels() throws Exception {
        connect();
        Extension bertil = client.getExtension("1002");
        assertEquals("5002", bertil.getMexAnumber());
        Recorder recorder = new Recorder();
        bertil.addExtensionListener(recorder);
        // MexOut ties the channel Local/5002@mexout-0001 to MEX user 5002, Bertil's MEX number.
        // The NewChannel with the ";1" suffix is then filed under Bertil.
        send("Event: MexOut", "MexUser: 5002", "Channel: Local/5002@mexout-0001");
        send("Event: NewChannel", "Channel: Local/5002@mexout-0001;1", "UniqueID: 12.1", "CallerID: 5002",
                "State: Ring", "Direction: out");
        await(() -> bertil.getChannel("12.1") != null, "the MEX channel");
        send("Event: Hangup", "UniqueID: 12.1", "Cause: 16");
        await(() -> bertil.getChannels().isEmpty(), "the hangup");
        assertEquals(List.of("newCall 12.1", "hangup 12.1"), recorder.seen);
        // the listener for that channel went with the hangup
        send("Event: NewChannel", "Channel: Local/5002@mexout-0001;1", "UniqueID: 12.2", "State: Ring");
        roundTrip();
        // The earlier hangup ended that tie, so a new channel of the same name no longer lands on
        // Bertil.
        assertTrue(bertil.getChannels().isEmpty());

        send("Event: MexIn", "MexUser: 5002", "Channel: Local/5002@mexin-0002");
        send("Event: NewChannel", "Channel: Local/5002@mexin-0002;2", "UniqueID: 12.3", "CallerID: 0701112233",
                "State: Ringing", "Direction: in");
        await(() -> bertil.getChannel("12.3") != null, "the incoming MEX channel");
        // A channel that follows a MexIn is marked as an incoming MEX call.
        assertTrue(bertil.getChannel("12.3").isIncomingMex());

        // MEX channels listed in the Extension event
        send("Event: Extension", "Anumber: 1002", "Name: SIP/1002", "Position: 2", "MexUser: 5002", "MexChannels: 1",
                "MexUniqueID_0: 12.4", "MexChannel_0: Local/5002@mexout-0004;1", "MexState_0: Up",
                "MexDirection_0: out", "MexContext_0: mexout", "MexLinkName_0: SIP/trunk-0004");
        // MEX channels can also arrive inside an Extension event, one set of headers per index
        // ending in _N, counted by MexChannels. The link and context are taken from those headers.
        await(() -> bertil.getChannel("12.4") != null, "the listed MEX channel");
        assertEquals("SIP/trunk-0004", bertil.getChannel("12.4").getStringLink());
        assertEquals("mexout", bertil.getChannel("12.4").getContext());
        // 12.3 is not in that list, and after the event Bertil no longer has it.
        assertNull(bertil.getChannel("12.3"));
    }
}
