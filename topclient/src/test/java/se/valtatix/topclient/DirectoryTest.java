/*
 * Tests of the directory the client builds from server events: extensions, queues, refers,
 * callgroups and settings. Each test starts a client against the test server, then sends further
 * events and checks the client's objects and listener calls. The base class provides these steps:
 * connect starts the client and waits for the first sync, send pushes an event, next reads the
 * client's next action of a given name, and roundTrip is called before state is checked once
 * events have been sent. A sync bracketed by SyncStart and SyncStop replaces the directory, so
 * items it leaves out are removed along with their listeners.
 */
package se.valtatix.topclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class DirectoryTest extends TopTestBase {

    @Test
    void c02DirectorySync() throws Exception {
        connect();
        // The first sync reports every item between syncStart and syncStop. The order is
        // extensions, queue, refer, callgroup, then settings.
        assertEquals(List.of("syncStart", "newExtension 1001", "newExtension 1002", "newQueue support",
                "newRefer 4001", "newCallgroup 3001", "setting CompanyName=Example AB", "syncStop"), client.events);
        Extension anna = client.getExtension("1001");
        assertEquals("Anna Andersson", anna.getName());
        assertEquals("anna@example.com", anna.getEmail());
        assertEquals("0701234567", anna.getMobile());
        assertEquals("Sales", anna.getGroup());
        assertEquals("SIP/1001", anna.getDownname());
        assertTrue(anna.getAttendedTransfer());
        assertFalse(client.getExtension("1002").getAttendedTransfer());
        assertEquals(2, client.getExtensions().size());
        assertEquals("Support", client.getQueue("support").getDescription());
        assertEquals(1, client.getQueues().size());
        assertEquals("Reception", client.getRefer("4001").getDescription());
        assertEquals(1, client.getRefers().size());
        assertEquals("Sales group", client.getCallgroup("3001").getDescription());
        assertEquals(1, client.getCallgroups().size());

        // channels and parked calls listed in the Extension event
        send("Event: Extension", "Anumber: 1001", "Name: SIP/1001", "Position: 1",
                "ChannelCount: 1", "UniqueID_0: 2.1", "Channel_0: SIP/1001-0001", "CallerID_0: 0701112233",
                "State_0: Up", "Direction_0: in", "LinkName_0: SIP/trunk-0001", "Rdnis_0: 1002",
                "ParkCount: 1", "Park_0_Channel: SIP/trunk-0009", "Park_0_UniqueID: 2.9", "Park_0_ParkTime: 1700000000",
                "Park_0_CallerID: 0709998877", "Park_0_CallerIDName: Caller", "Park_0_From: SIP/1001-0008");
        send("Event: Extension", "Anumber: 1002", "Name: SIP/1002", "Position: 2", "MexUser: 5002", "MexChannels: 0",
                "Channel: SIP/1002-0002", "UniqueID: 2.2", "CallerID: 1001", "State: Ringing", "Direction: in");
        Extension bertil = client.getExtension("1002");
        // Waiting only for the later event's channel is enough, because the earlier event for 1001
        // is asserted on directly.
        await(() -> bertil.getChannel("2.2") != null, "the channel of 1002");
        Channel channel = anna.getChannel("2.1");
        assertEquals("SIP/1001-0001", channel.getName());
        assertEquals(Channel.STATE_UP, channel.getState());
        assertEquals("SIP/trunk-0001", channel.getStringLink());
        assertEquals("1002", channel.getRDNIS());
        assertEquals("SIP/trunk-0009", anna.getParkedCalls().iterator().next().getChannel());
        assertEquals("Ringing", bertil.getChannel("2.2").getStringState());

        // a channel that the next Extension event leaves out has hung up
        send("Event: Extension", "Anumber: 1001", "Name: SIP/1001", "Position: 1");
        await(() -> anna.getChannels().isEmpty(), "the channel left out to hang up");

        // A resync that sends the same directory again raises syncStop to 2 and leaves the two
        // extensions in place without duplicating them.
        client.resync();
        await(() -> client.count("syncStop") == 2, "the resync");
        assertEquals(2, client.getExtensions().size());

        // a sync that leaves items out removes them
        send("Event: SyncStart");
        send("Event: Extension", "Anumber: 1001", "Name: SIP/1001", "Position: 1");
        send("Event: SyncStop");
        await(() -> client.count("syncStop") == 3, "the third sync");
        assertTrue(client.events.containsAll(List.of("removedExtension 1002", "removedQueue support",
                "removedRefer 4001", "removedCallgroup 3001")), client.events.toString());
        assertNull(client.getExtension("1002"));
        assertNull(client.getQueue("support"));
        assertNull(client.getRefer("4001"));
        assertNull(client.getCallgroup("3001"));
        assertEquals(1, client.getExtensions().size());

        // the removed extension's listeners went with it
        int profiles = bertil.getProfiles().size();
        send("Event: Profile", "Extension: 1002", "Description: Gone", "PlusID: 9", "DefaultDuration: 0");
        send("Event: ParkedCall", "Channel: SIP/trunk-0003", "UniqueID: 2.3", "ParkTime: 1700000000",
                "CallerID: 0701112233", "CallerIDName: Caller", "From: SIP/1002-0002");
        roundTrip();
        assertEquals(profiles, bertil.getProfiles().size());
        assertTrue(bertil.getParkedCalls().isEmpty());
    }

    @Test
    void c02ExtensionsInPositionOrder() throws Exception {
        startServer();
        client = newClient(server.getPort(), PASSWORD, null);
        // a caller's factory that gives each extension its position as it is made
        client.setExtensionFactory((topclient, msg) -> {
            Extension ext = new ExtensionFactoryImpl().createExtension(topclient, msg);
            ext.setPosition(Integer.parseInt(msg.getHeader("Position")));
            return ext;
        });
        client.start();
        await(() -> client.count("syncStop") == 1, "first sync");
        send("Event: Extension", "Anumber: 1003", "Name: SIP/1003", "Position: 3");
        await(() -> client.getExtensions().size() == 3, "the third extension");
        StringBuilder order = new StringBuilder();
        for (Extension ext : client.getExtensions()) {
            order.append(ext.getAnumber()).append(" ");
        }
        assertEquals("1003 1002 1001", order.toString().trim());
    }

    @Test
    void c08CallgroupRefreshUpdatesEachMember() throws Exception {
        connect();
        Callgroup callgroup = client.getCallgroup("3001");
        List<String> seen = new CopyOnWriteArrayList<>();
        // The listener records member changes so the test can check which refresh produced an
        // update or a removal.
        callgroup.addCallgroupListener(new CallgroupListener() {
            public void onNewCallgroupMember(CallgroupMember m) { seen.add("new " + m.getExtension().getAnumber()); }
            public void onRemovedCallgroupMember(CallgroupMember m) { seen.add("removed " + m.getExtension().getAnumber()); }
            public void onCallgroupMemberUpdate(CallgroupMember m) { seen.add("update " + m.getExtension().getAnumber()); }
        });
        assertEquals("1001 true, 1002 false", members(callgroup));

        // A refresh bracketed by CallgroupMembers and CallgroupMembersStop is a full member list.
        // In this one, 1001 stays logged in and fires nothing, while 1002 changes from false to
        // true and fires one update.
        send("Event: CallgroupMembers");
        send("Event: CallgroupMember", "Callgroup: 3001", "Anumber: 1001", "LoggedIn: true");
        send("Event: CallgroupMember", "Callgroup: 3001", "Anumber: 1002", "LoggedIn: true");
        send("Event: CallgroupMembersStop");
        roundTrip();
        assertEquals("1001 true, 1002 true", members(callgroup));
        assertEquals(List.of("update 1002"), seen);

        // This list holds only 1002, now logged out. 1002 gets an update, and 1001, being absent,
        // is removed. The update is recorded before the removal.
        send("Event: CallgroupMembers");
        send("Event: CallgroupMember", "Callgroup: 3001", "Anumber: 1002", "LoggedIn: false");
        send("Event: CallgroupMembersStop");
        roundTrip();
        assertEquals("1002 false", members(callgroup));
        assertEquals(List.of("update 1002", "update 1002", "removed 1001"), seen);
    }

    /**
     * Renders the members as "number loggedin" pairs joined by ", ", in getMembers order, so the
     * whole state fits one assertion.
     */
    private static String members(Callgroup callgroup) {
        StringBuilder sb = new StringBuilder();
        for (CallgroupMember m : callgroup.getMembers()) {
            sb.append(sb.length() > 0 ? ", " : "").append(m.getExtension().getAnumber()).append(" ").append(m.isLoggedin());
        }
        return sb.toString();
    }

    @Test
    void c08CallgroupRedirectsFromEvent() throws Exception {
        connect();
        Callgroup callgroup = client.getCallgroup("3001");
        // The redirect, busy and delayed targets and the 20 second delay all come from the
        // callgroup's own event in the first sync.
        assertEquals("1002", callgroup.getRedirect());
        assertEquals("4001", callgroup.getBusyRedirect());
        assertEquals("4001", callgroup.getDelayedRedirect());
        assertEquals(20, callgroup.getDelay());
    }

    @Test
    void c09RedirectsAndProfiles() throws Exception {
        connect();
        Extension anna = client.getExtension("1001");
        List<String> seen = new CopyOnWriteArrayList<>();
        anna.addExtensionListener(new ExtensionListenerAdapter() {
            public void onNewRedirects(Extension e) { seen.add("redirects " + e.getAnumber()); }
            public void onNewProfile(Extension e, Profile p) { seen.add("profile " + p.getDescription()); }
        });
        assertEquals(2, anna.getProfiles().size());
        assertEquals("Available", anna.getActiveProfile().getDescription());
        assertTrue(anna.getAvailable());

        // The Operatornote value is URL-encoded: "+" becomes a space and %21 becomes "!", giving
        // "Back at 3!". The Redirects event also switches the active profile to PlusID 2, which
        // also takes on the Refer value.
        send("Event: Redirects", "Extension: 1001", "Redirect: 1002", "BusyRedirect: 4001", "DelayedRedirect: 1002",
                "Delay: 15", "Operatornote: Back+at+3%21", "ActiveProfile: Lunch", "ActiveProfilePlusID: 2",
                "ProfileUntil: 2026-12-24 13:00:00", "Available: false", "LyncOnThePhone: true",
                "DefaultDuration: 1;0;0;1;0", "Refer: 4001", "ReferUntil: 2026-12-24 12:00:00", "EntityKey: ek-1001");
        await(() -> seen.contains("redirects 1001"), "the redirects");
        assertEquals("1002", anna.getRedirect());
        assertEquals("4001", anna.getBusyRedirect());
        assertEquals("1002", anna.getDelayedRedirect());
        assertEquals(15, anna.getDelay());
        assertEquals("Back at 3!", anna.getOperatornote());
        assertEquals("Lunch", anna.getActiveProfileName());
        assertEquals((short) 2, anna.getPlusId());
        assertEquals(Utils.parsePrettyDate("2026-12-24 13:00:00"), anna.getActiveProfileUntil());
        assertFalse(anna.getAvailable());
        assertTrue(anna.getLyncOnThePhone());
        assertEquals("1;0;0;1;0", anna.getDefaultDuration());
        assertEquals("4001", anna.getRefer());
        assertEquals(Utils.parsePrettyDate("2026-12-24 12:00:00"), anna.getReferUntil());
        assertEquals("ek-1001", anna.getEntityKey());
        Profile lunch = anna.getActiveProfile();
        assertEquals((short) 2, lunch.getPlusid());
        assertEquals("4001", lunch.getRefer());
        // The DefaultDuration of the Lunch profile must resolve to about one hour from now,
        // allowing 60 s for timing. The first profile must not resolve at all.
        long inAnHour = System.currentTimeMillis() + 3600_000;
        assertTrue(Math.abs(lunch.getResolvedDefaultDuration().getTime() - inAnHour) < 60_000);
        assertNull(anna.getProfiles().get(0).getResolvedDefaultDuration());

        // A second Profile with the same PlusID 3 neither adds a profile nor fires onNewProfile.
        // So the count goes from 2 to 3, and only "Meeting" is recorded.
        send("Event: Profile", "Extension: 1001", "Description: Meeting", "PlusID: 3", "DefaultDuration: 0");
        send("Event: Profile", "Extension: 1001", "Description: Again", "PlusID: 3", "DefaultDuration: 0");
        roundTrip();
        assertEquals(List.of("redirects 1001", "profile Meeting"), seen);
        assertEquals(3, anna.getProfiles().size());

        Date until = Utils.parsePrettyDate("2026-12-24 17:00:00");
        // activateProfile sends ActivateProfile with the extension, the profile's PlusID and the
        // end time in the same format Utils.parsePrettyDate reads.
        anna.activateProfile(lunch, until);
        Map<String, String> activate = next("ActivateProfile");
        assertEquals("1001", activate.get("Extension"));
        assertEquals("2", activate.get("PlusID"));
        assertEquals("2026-12-24 17:00:00", activate.get("Until"));

        // queues and refers get theirs the same way
        List<String> others = new CopyOnWriteArrayList<>();
        client.getQueue("support").addQueueListener(new QueueListenerAdapter() {
            public void onNewRedirects(Queue q) { others.add("queue redirect " + q.getRedirect()); }
            public void onNewProfile(Queue q, Profile p) { others.add("queue profile " + p.getDescription()); }
        });
        client.getRefer("4001").addReferListener(new Refer.ReferListenerAdapter() {
            public void onNewRedirects(Refer r) { others.add("refer redirect " + r.getRedirect()); }
        });
        // Redirects and Profile events keyed by 2001 reach the support queue, and those keyed by
        // 4001 reach the refer. The three listener calls are checked in the order sent.
        send("Event: Redirects", "Extension: 2001", "Redirect: 1001");
        send("Event: Profile", "Extension: 2001", "Description: Closed", "PlusID: 1", "DefaultDuration: 0");
        send("Event: Redirects", "Extension: 4001", "Redirect: 1002");
        await(() -> others.size() == 3, "queue and refer redirects");
        assertEquals(List.of("queue redirect 1001", "queue profile Closed", "refer redirect 1002"), others);
    }

    @Test
    void c09SkipExtensionProfiles() throws Exception {
        ClientParams params = new ClientParams();
        // With this parameter set, the active profile is built from the Redirects headers alone,
        // taking its description, PlusID, refer and availability from them.
        params.add(ClientParams.ClientParam.SKIP_EXTENSION_PROFILES, ClientParams.ParamValue.TRUE.toString());
        connect(params);
        Extension anna = client.getExtension("1001");
        send("Event: Redirects", "Extension: 1001", "ActiveProfile: Course", "ActiveProfilePlusID: 7",
                "Available: false", "DefaultDuration: 0", "Refer: 4001");
        await(() -> "Course".equals(anna.getActiveProfileName()), "the redirects");
        Profile profile = anna.getActiveProfile();
        assertNotNull(profile);
        assertEquals("Course", profile.getDescription());
        assertEquals((short) 7, profile.getPlusid());
        assertEquals("4001", profile.getRefer());
        assertFalse(profile.getAvailable());
    }

    @Test
    void c10Voicemail() throws Exception {
        connect();
        Extension anna = client.getExtension("1001");
        // Voicemail state comes from the first sync: 1001 has 2 new and 5 old messages, and 1002
        // has no voicemail. A VoicemailStatus event replaces both counts and fires
        // onVoicemailChanges once.
        assertTrue(anna.hasVoicemail());
        assertEquals(2, anna.getNewVoicemailCount());
        assertEquals(5, anna.getOldVoicemailCount());
        assertFalse(client.getExtension("1002").hasVoicemail());
        List<String> seen = new CopyOnWriteArrayList<>();
        anna.addExtensionListener(new ExtensionListenerAdapter() {
            public void onVoicemailChanges() { seen.add("voicemail"); }
        });
        send("Event: VoicemailStatus", "Extension: 1001", "VoicemailNewCount: 3", "VoicemailOldCount: 6");
        await(() -> seen.size() == 1, "the voicemail change");
        assertEquals(3, anna.getNewVoicemailCount());
        assertEquals(6, anna.getOldVoicemailCount());
    }
}
