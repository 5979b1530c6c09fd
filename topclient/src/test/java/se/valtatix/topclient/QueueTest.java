/*
 * Drives one queue through the events and actions the client handles: entries joining, leaving and
 * being answered, DND, and the agent list with login and logout. Each test connects, takes the
 * "support" queue and attaches a Recorder. It then sends events through the server and calls
 * roundTrip so they are handled before queue state and callback order are checked. Actions the
 * client sends, such as PickupQueue or QueueMemberLogin, are read back with next and checked
 * header by header.
 */
package se.valtatix.topclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class QueueTest extends TopTestBase {

    /** Records a queue's callbacks. */
    static class Recorder extends QueueListenerAdapter {
        /**
         * A thread-safe list, filled by callbacks and read by the test after roundTrip, in
         * callback order.
         */
        final List<String> seen = new CopyOnWriteArrayList<>();
        public void onQueueJoin(QueueEntry qe) { seen.add("join " + qe.getQueueId()); }
        /**
         * Includes the reason, e.g. "leave q1 answered".
         */
        public void onQueueLeave(QueueEntry qe) { seen.add("leave " + qe.getQueueId() + " " + qe.getLeaveReason()); }
        public void onNewQueueMember(QueueMember qm) { seen.add("newMember " + qm.getAnumber()); }
        public void onRemovedQueueMember(QueueMember qm) { seen.add("removedMember " + qm.getAnumber()); }
        /**
         * Includes the login state, e.g. "update 1001 false".
         */
        public void onQueueMemberUpdate(QueueMember qm) { seen.add("update " + qm.getAnumber() + " " + qm.isLoggedin()); }
    }

    /**
     * Builds one entry event from the id and position: position 2 with "q2" gives CallerID
     * 0701112202, UniqueID uq2 and Channel SIP/trunk-q2. Ocn is always sent empty.
     */
    private void join(String event, String queueId, int position) {
        send("Event: " + event, "Queue: support", "QueueID: " + queueId, "UniqueID: u" + queueId,
                "CallerID: 070111220" + position, "OriginalCallerID: 0708887766", "Position: " + position,
                "Jointime: 1700000000", "Channel: SIP/trunk-" + queueId, "Rdnis: 2001", "Ocn: ");
    }

    /**
     * Formats q1 to q3 as "id=position", with "-" for an entry no longer queued, e.g. "q1=- q2=2
     * q3=1". trim drops the last space.
     */
    private static String positions(Queue queue) {
        StringBuilder sb = new StringBuilder();
        for (String id : new String[]{"q1", "q2", "q3"}) {
            QueueEntry qe = queue.getQueueEntries().get(id);
            sb.append(id).append("=").append(qe != null ? qe.getPosition() : "-").append(" ");
        }
        return sb.toString().trim();
    }

    @Test
    void c07QueueEntriesAndAnswer() throws Exception {
        connect();
        Queue queue = client.getQueue("support");
        Recorder recorder = new Recorder();
        queue.addQueueListener(recorder);
        join("QueueJoin", "q1", 1);
        join("QueueJoin", "q2", 2);
        // q1 is already at 1, so its QueueMember event adds no second join. q3 entering at 1
        // pushes q1 to 2 and q2 to 3, which gives "q1=2 q2=3 q3=1".
        join("QueueMember", "q1", 1);
        join("QueueMember", "q3", 1);
        roundTrip();
        assertEquals("q1=2 q2=3 q3=1", positions(queue));
        QueueEntry entry = queue.getQueueEntries().get("q2");
        assertEquals("0708887766", entry.getOriginalCallerID());
        assertEquals("SIP/trunk-q2", entry.getChannelName());
        assertEquals("2001", entry.getRDNIS());
        // An Ocn header that is sent empty must read back as null.
        assertEquals(null, entry.getOCN());

        // q1 leaves from position 2, so only q2 behind it moves up, from 3 to 2, and q3 at 1
        // stays.
        send("Event: QueueLeave", "Queue: support", "QueueID: q1", "LeaveReason: answered");
        roundTrip();
        assertEquals("q1=- q2=2 q3=1", positions(queue));
        // a join without a QueueID is skipped and moves no other entry
        send("Event: QueueJoin", "Queue: support", "UniqueID: u9", "CallerID: 0701112299", "Position: 1",
                "Jointime: 1700000000", "Channel: SIP/trunk-q9");
        roundTrip();
        assertEquals("q1=- q2=2 q3=1", positions(queue));
        // One join per entry plus the leave with its reason; the skipped join adds no callback.
        assertEquals(List.of("join q1", "join q2", "join q3", "leave q1 answered"), recorder.seen);

        // With the server's usual reply, the future must complete true, and the action carries
        // queue, entry id, number and AutoAnswer=true.
        Future<Boolean> answered = entry.answer("1001", true);
        Map<String, String> pickup = next("PickupQueue");
        assertEquals("support", pickup.get("Queue"));
        assertEquals("q2", pickup.get("QueueID"));
        assertEquals("1001", pickup.get("Number"));
        assertEquals("true", pickup.get("AutoAnswer"));
        assertTrue(answered.get(5, TimeUnit.SECONDS));
        assertTrue(queue.setDnd(5000).get(5, TimeUnit.SECONDS));
        Map<String, String> dnd = next("QueueDND");
        assertEquals("5000", dnd.get("Duration"));
        assertEquals("support", dnd.get("Queue"));

        // From here the server answers Error, so each future must complete false.
        server.setAnswer("Error");
        assertFalse(queue.answer(entry, "1001").get(5, TimeUnit.SECONDS));
        // The two-argument answer sends no AutoAnswer header.
        assertFalse(next("PickupQueue").containsKey("AutoAnswer"));
        assertFalse(queue.setDnd(0).get(5, TimeUnit.SECONDS));
    }

    @Test
    void c07QueueAgents() throws Exception {
        connect();
        Queue queue = client.getQueue("support");
        Recorder recorder = new Recorder();
        queue.addQueueListener(recorder);
        // After the first sync, the queue holds a single member that is logged in and backed by an
        // extension.
        assertEquals(1, queue.getMembers().size());
        QueueMember anna = queue.getMembers().get(0);
        assertTrue(anna.isLoggedin());
        assertTrue(anna.hasExtension());

        // The reply is a Response, then QueueAgent events, then QueueAgentsStop. The existing
        // member object must change in place (anna reads logged out and recursive), and 1002 is
        // added, which records "update 1001 false" and "newMember 1002".
        client.refreshQueueMembers();
        next("QueueAgents");
        send("Response: QueueAgents");
        send("Event: QueueAgent", "Queue: support", "Anumber: 1001", "LoggedIn: false", "Recursive: true");
        send("Event: QueueAgent", "Queue: support", "Anumber: 1002", "LoggedIn: true", "Recursive: false");
        send("Event: QueueAgentsStop");
        roundTrip();
        assertFalse(anna.isLoggedin());
        assertTrue(anna.isRecursive());
        assertEquals(2, queue.getMembers().size());

        // This list lacks 1001, so 1001 is removed when it ends, while the unchanged 1002 records
        // nothing. The later events add 1001, log 1001 in, log 1002 out and remove 1002, which
        // leaves one member.
        send("Response: QueueAgents");
        send("Event: QueueAgent", "Queue: support", "Anumber: 1002", "LoggedIn: true", "Recursive: false");
        send("Event: QueueAgentsStop");
        send("Event: QueueAgentAdded", "Queue: support", "Anumber: 1001", "LoggedIn: false");
        send("Event: QueueAgentLoggedIn", "Queue: support", "Anumber: 1001");
        send("Event: QueueAgentLoggedOut", "Queue: support", "Anumber: 1002");
        send("Event: QueueAgentRemoved", "Queue: support", "Anumber: 1002");
        roundTrip();
        assertEquals(List.of("update 1001 false", "newMember 1002", "removedMember 1001", "newMember 1001",
                "update 1001 true", "update 1002 false", "removedMember 1002"), recorder.seen);
        assertEquals(1, queue.getMembers().size());

        // The remaining member is 1001, and login and logout each send an action naming the queue
        // and Anumber.
        QueueMember member = queue.getMembers().get(0);
        member.login();
        Map<String, String> login = next("QueueMemberLogin");
        assertEquals("support", login.get("Queue"));
        assertEquals("1001", login.get("Anumber"));
        member.logout();
        assertEquals("1001", next("QueueMemberLogout").get("Anumber"));

        // an agent that is no extension of the directory
        send("Event: QueueAgentAdded", "Queue: support", "Anumber: 5555", "LoggedIn: false");
        roundTrip();
        // 5555 is added after 1001 at index 1. It has no extension, yet login still sends its
        // number.
        QueueMember outsider = queue.getMembers().get(1);
        assertFalse(outsider.hasExtension());
        outsider.login();
        assertEquals("5555", next("QueueMemberLogin").get("Anumber"));
    }
}
