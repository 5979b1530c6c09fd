/*
 * Tracks one queue's waiting callers and members over a TopConnection. The constructor subscribes
 * to QueueMember, QueueJoin and QueueLeave events keyed by the queue name, and to profile and
 * redirect events keyed by the queue's anumber. The handlers keep the entries map current and
 * notify every registered QueueListener. When a caller joins, the entries at or after its position
 * move up one; when a caller leaves, the entries after it move down one. Outgoing actions are sent
 * as Message headers through the connection. destroy unregisters the same five keys.
 */
package se.valtatix.topclient;

import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public class Queue extends Redirectable {
    	
	private String name;
	private String description;
	private String strategy;
	private String anumber;
	/**
	 * Keyed by the QueueID header, so a QueueID identifies one waiting caller within this queue.
	 */
	private ConcurrentHashMap<String,QueueEntry> entries = null;
	private CopyOnWriteArrayList<QueueMember> members = null;
	/**
	 * A copy-on-write list lets listeners be added or removed while a notification loop is
	 * iterating.
	 */
	private CopyOnWriteArrayList<QueueListener> queueListeners = new CopyOnWriteArrayList<QueueListener>();
	/**
	 * Starts at -1 and is only read and written through getPosition and setPosition.
	 */
	private final AtomicInteger position = new AtomicInteger(-1);
	private boolean found;
	private TopConnection tc;
	/**
	 * These are kept as fields so destroy can unregister with the same key arrays that were
	 * registered.
	 */
	private final String[] eventProfile;
	private final String[] eventRedirects;
	
	public Queue (TopConnection topconnection, String qname, final String ddescription, final String sstrategy, final String anr) {
		
		tc = topconnection;
		name = qname;
		description = ddescription;
		strategy = sstrategy;
		anumber = anr;
		entries = new ConcurrentHashMap<String,QueueEntry>();
		members = new CopyOnWriteArrayList<QueueMember>();
		
		eventProfile = new String[]{"Event","Profile","Extension",anumber};
		eventRedirects = new String[]{"Event","Redirects","Extension",anumber};
		
		// QueueMember Event
		topconnection.registerEventListener(new String[] {"Event", "QueueMember", "Queue", qname}, new TopEventListener(){
			 
			 // Updates the entry for a known QueueID, or creates one, then marks it found. The
			 // Position and Jointime headers must hold integers, or parseInt throws before
			 // addEntry runs.
			 public void trigger(Message msg) { 
			 
				 QueueEntry qe = null;
				 
				 boolean found = false;
				 
				 if (entries.get(msg.getHeader("QueueID")) != null) {
					 
					 qe = entries.get(msg.getHeader("QueueID"));
					 found = true;
				 
				 } else {
				
					 qe = addEntry(msg.getHeader("OriginalCallerID"), msg.getHeader("CallerID"), Integer.parseInt(msg.getHeader("Position")), msg.getHeader("QueueID"), msg.getHeader("UniqueID"), Integer.parseInt(msg.getHeader("Jointime")));
				 
				 }
				 
				 qe.setFound(true);
				 qe.setChannelName(msg.getHeader("Channel"));
				 String cid = msg.getHeader("Ocn");
				 // Blank Ocn, Rdnis and Reason headers are stored as null, so a value of " " and a
				 // missing header read the same through the entry's getters.
				 if (cid != null && cid.trim().length() == 0) {
					 cid = null;
				 }
				 qe.setOCN(cid);
				 cid = msg.getHeader("Rdnis");
				 if (cid != null && cid.trim().length() == 0) {
					 cid = null;
				 }
				 qe.setRDNIS(cid);
				 cid = msg.getHeader("Reason");
				 if (cid != null && cid.trim().length() == 0) {
					 cid = null;
				 }
				 qe.setRDNISReason(cid);
				 
				 // onQueueJoin fires only for an entry created here. Repeated QueueMember events
				 // for the same caller therefore do not announce a second join.
				 if (!found) {
					 onQueueJoin(msg.getHeader("QueueID"));
				 }
			 
			 }
			 
		 });
		
		// QueueJoin Event
		topconnection.registerEventListener(new String[] {"Event", "QueueJoin", "Queue", qname}, new TopEventListener(){
			
			 public void trigger(Message msg) { 
				 
				 if (msg.getHeader("QueueID") == null) {
					 tc.getLogger().info("Skipping <null> QueueID on QueueJoin");
					 return;
				 }
				 // Always adds. A repeated QueueJoin for an existing QueueID replaces that entry
				 // after the others have been shifted again.
				 QueueEntry qe = addEntry(msg.getHeader("OriginalCallerID"), msg.getHeader("CallerID"), Integer.parseInt(msg.getHeader("Position")), msg.getHeader("QueueID"), msg.getHeader("UniqueID"), Integer.parseInt(msg.getHeader("Jointime")));
				 qe.setChannelName(msg.getHeader("Channel"));
				 String cid = msg.getHeader("Ocn");
				 if (cid != null && cid.trim().length() == 0) {
					 cid = null;
				 }
				 qe.setOCN(cid);
				 cid = msg.getHeader("Rdnis");
				 if (cid != null && cid.trim().length() == 0) {
					 cid = null;
				 }
				 qe.setRDNIS(cid);
				 cid = msg.getHeader("Reason");
				 if (cid != null && cid.trim().length() == 0) {
					 cid = null;
				 }
				 qe.setRDNISReason(cid);
				 // Listeners are told only after the channel and redirect fields are set, so they
				 // see a complete entry.
				 onQueueJoin(msg.getHeader("QueueID"));
				 
			 }
			
		 });
		 
		// QueueLeave Event
		 topconnection.registerEventListener(new String[] {"Event", "QueueLeave", "Queue", qname}, new TopEventListener(){
			 
			 public void trigger(Message msg) { 
				 
				 final String queueID = msg.getHeader("QueueID");
				 if (queueID != null) {
					 if (entries.containsKey(queueID)) {
						 final QueueEntry qe = entries.get(queueID);
						 if (qe != null) {
							 // The leave reason is stored before listeners run. onQueueLeave reads
							 // the entry from the map, so it must run before delEntry removes it;
							 // otherwise listeners would get null.
							 qe.setLeaveReason(msg.getHeader("LeaveReason"));
						 }
						 onQueueLeave(queueID);
						 delEntry(queueID);
					 } else {
						 tc.getLogger().info("QueueID (" + queueID + ") was not found on QueueLeave");
					 }
				 } else { 
					 tc.getLogger().info("Skipping <null> QueueID on QueueLeave");
				 }
			 } 
		 
		 });
		 
		 topconnection.registerEventListener(eventProfile, 
				 new TopEventListener() {

					 // Synchronized on this listener instance, so two profile events cannot
					 // interleave the duplicate check and the add inside addProfile.
					 public synchronized void trigger(Message msg) {
						 Profile profile = new Profile(anumber);
						 profile.updateFromMessage(msg);

						 // addProfile refuses a plusid that is already held, so only the first
						 // event for each plusid notifies listeners.
						 if (addProfile(profile)) {
							 onNewProfile(profile);
						 }
					 }
				 });
       
		 topconnection.registerEventListener(eventRedirects, 
				 new TopEventListener() {

					 public void trigger(Message msg) {
						 // Fields are parsed first so that listeners reading the getters in
						 // onNewRedirects see the new values.
						 parseRedirects(msg);
						 onNewRedirects();
					 }
				 });
		
	}
	
	public void setPosition(int position) {
		this.position.set(position);
	}
	
	public int getPosition() {
		return position.get();
	}
	
	/**
	 * Unregisters by key only. Queue listeners, entries and members are left as they are.
	 */
	public final void destroy() {			
		tc.unregisterEventListener(new String[] {"Event", "QueueMember", "Queue", name});
		tc.unregisterEventListener(new String[] {"Event", "QueueJoin", "Queue", name});
		tc.unregisterEventListener(new String[] {"Event", "QueueLeave", "Queue", name});
		tc.unregisterEventListener(eventProfile); 
		tc.unregisterEventListener(eventRedirects);
	}
	
	/**
	 * Shifts existing entries before putting the new one in, so the new entry is not shifted
	 * itself. Example: entries at 1, 2 and 3 with a new caller at 2 become 1, 3 and 4, then the
	 * new caller takes 2. Returns null if anything throws.
	 */
	protected final QueueEntry addEntry (String original_callerid, String callerid, int position, String queueid, String uniqueid, int jointime) {
		
		try {
			
			QueueEntry qe = new QueueEntry(this, original_callerid, callerid, position, queueid, uniqueid, jointime);
			rePositionEntriesOnJoin(qe.getPosition());
			entries.put(queueid, qe);
			return qe;
			
		} catch (Exception e) {
			
			e.printStackTrace();
			return null;
			
		}
		
	}
	
	/**
	 * Returns false for an unknown QueueID. Otherwise it closes the gap: with entries at 1 to 4
	 * and 2 removed, 3 becomes 2 and 4 becomes 3.
	 */
	protected final boolean delEntry(String queueid) {
		QueueEntry qe = entries.remove(queueid);
		if (qe == null) {
			return false;
		}
		rePositionEntriesOnLeave(qe.getPosition());
		return true;
	}
	
	/**
	 * Returns the live map, so callers see later changes and can alter it.
	 */
	public final Map<String,QueueEntry> getQueueEntries() {
		return entries;
	}

	protected final void addMember(QueueMember qm) {
		members.add(qm);
		for (QueueListener ql : queueListeners) {          
			ql.onNewQueueMember(qm);
		}
	}
	
	/**
	 * Listeners are notified before the removal, so the member is still in getMembers while they
	 * run.
	 */
	protected final void removeQueueMember(QueueMember qm) {
		for (QueueListener ql : queueListeners) {          
			ql.onRemovedQueueMember(qm);
		}
		members.remove(qm);
	}
	
	/**
	 * Only sends a request. The member's flag changes when onQueueMemberLogout handles the
	 * server's event.
	 */
	protected final void logoutQueueMember(QueueMember qm) {
		setLoginState(qm, false);
	}
	
	protected final void loginQueueMember(QueueMember qm) {
		setLoginState(qm, true);
	}
	
	private void removeQueueMember(String anumber) {
		QueueMember qm = findQueueMember(anumber);
		
		if (qm != null) {
			removeQueueMember(qm);
		}
	}

	/**
	 * Linear scan that returns the first member whose anumber matches, or null if none does.
	 */
	private QueueMember findQueueMember(String anumber) {
		QueueMember result = null;
		
		for (QueueMember qm : getMembers()) {
			if (qm.getAnumber().equals(anumber) ) {
				result = qm;
				break;
			}
		}
		return result;
	}
	
	
	/**
	 * Listeners hear only about a real change, so a login event for an already logged-in member is
	 * ignored.
	 */
	final void onQueueMemberLogin(String anumber) {
		QueueMember qm = findQueueMember(anumber);
		
		if (qm != null && !qm.isLoggedin()) {
			qm.setIsLoggedin(true);
			
			for (final QueueListener ql : queueListeners){
				ql.onQueueMemberUpdate(qm);
			}
		}		
	}

	final void onQueueMemberLogout(String anumber) {
		QueueMember qm = findQueueMember(anumber);
		
		if (qm != null && qm.isLoggedin()) {
			qm.setIsLoggedin(false);
			
			for (final QueueListener ql : queueListeners){
				ql.onQueueMemberUpdate(qm);
			}
		}	
	}
	
	/**
	 * Any member with the same anumber is removed first, so listeners see a removal followed by an
	 * addition rather than a duplicate.
	 */
	void onQueueMemberAdded(String anumber, Extension extension, boolean loggedin, boolean recursive) {
		removeQueueMember(anumber);
		addMember(new QueueMember(this, anumber, extension, loggedin, recursive));
	}
	
	void onQueueMemberRemoved(String anumber) {
		QueueMember qm = findQueueMember(anumber);
		if (qm != null) {
			removeQueueMember(qm);
		}
	}
	
	/**
	 * Sends QueueMemberLogin or QueueMemberLogout with no ActionID, so no result is tracked for
	 * it.
	 */
	private void setLoginState(QueueMember qm, boolean login) {
		Message msg = new Message();
		msg.addHeader("Action", "QueueMember" + (login ? "Login" : "Logout"));
		msg.addHeader("Queue", name);		
		msg.addHeader("Anumber", qm.getAnumber());
		tc.send(msg);
	}	
	
	public final List<QueueMember> getMembers() {
		return members;
	}
	
	/**
	 * Uses >= so that the entry already holding the joining position also moves down.
	 */
	private void rePositionEntriesOnJoin(int position) {
		for (final Enumeration<QueueEntry> e = entries.elements(); e.hasMoreElements();) {
			final QueueEntry qe = e.nextElement();
			if (qe.getPosition() >= position) {
				qe.setPosition(qe.getPosition() + 1);
			}
		}

	}
	
	/**
	 * Uses > so that only the entries behind the leaving one close the gap.
	 */
	private void rePositionEntriesOnLeave(int position) {
		for (final Enumeration<QueueEntry> e = entries.elements(); e.hasMoreElements();) {
			final QueueEntry qe = e.nextElement();
			if (qe.getPosition() > position) {
				qe.setPosition(qe.getPosition() - 1);
			}
		}
	}
	
	public final String getDescription() {
		return description;
	}
	
	public final String getName() {
		return name;
	}
	
	public final String getAnumber() {
		return anumber;
	}
	
	public final String getStrategy() {
		return strategy;
	}
	
	/**
	 * Reads the entry from the map, so it yields null for a QueueID that has already been deleted.
	 */
	protected void onQueueLeave(String queueid) {
		for (QueueListener ql : queueListeners) {
			ql.onQueueLeave(entries.get(queueid));
		}
	}

	private void onQueueJoin(String queueid) {
		for (QueueListener ql : queueListeners) {
			ql.onQueueJoin(entries.get(queueid));
		}
	}
	
	private void onNewProfile(Profile profile) {
		for(QueueListener ql : queueListeners) {
			ql.onNewProfile(this, profile);
		}
	}
	
	private void onNewRedirects() {
		for(QueueListener ql : queueListeners) {
			ql.onNewRedirects(this);
		}
	}
	
	public final void addQueueListener(QueueListener queuelistener) {
		queueListeners.add(queuelistener);
	}
	
	public final void removeQueueListener(QueueListener queuelistener) {
		queueListeners.remove(queuelistener);
	}
	
	protected final List<QueueListener> getQueueListeners() {
		return queueListeners;
	}
	
	public final boolean isFound() {
		return found;
	}
	
	public final void setFound(boolean bolf) {
		found = bolf;
	}
	
	public final Future<Boolean> answer(QueueEntry qe, String number) {
		return answer(qe, number, false);
	}
	
	/**
	 * The ActionID taken from the BooleanOperationResult ties the server's reply to the returned
	 * future, so it is added before send. The AutoAnswer header is sent only when auto_answer is
	 * true.
	 */
	public final Future<Boolean> answer(QueueEntry qe, String number, boolean auto_answer) {
		Message msg = new Message();
		msg.addHeader("Action", "PickupQueue");
		msg.addHeader("Queue", this.getName() );
		msg.addHeader("QueueID", qe.getQueueId() );				
		msg.addHeader("Number", number);
		if (auto_answer) {
			msg.addHeader("AutoAnswer", "true");
		}
		final BooleanOperationResult f = new BooleanOperationResult(tc);
		msg.addHeader("ActionID", f.getActionId());
		tc.send(msg);	
		return f;
	}
	
	/**
	 * Sends the duration exactly as given; the returned future completes from the reply that
	 * carries the matching ActionID.
	 */
	public final Future<Boolean> setDnd(final int duration) {
		final Message msg = new Message();
		msg.addHeader("Action", "QueueDND");
		msg.addHeader("Duration", duration);
		msg.addHeader("Queue", name);
		final BooleanOperationResult f = new BooleanOperationResult(tc);
		msg.addHeader("ActionID", f.getActionId());
		tc.send(msg);
		return f;
	}
	
}
