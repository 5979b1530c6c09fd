/*
 * Holds one caller waiting in a Queue. The identifiers and join data are fixed when the entry is
 * built. The position, channel and redirect details are updated by Queue's event handlers. answer
 * hands the pickup to the owning queue, which sends it with the queue's name and this entry's
 * QueueID.
 */
package se.valtatix.topclient;

import java.util.concurrent.Future;

public class QueueEntry {
    	
	private String original_callerid;
	private String callerid;
	/**
	 * Changed by Queue whenever another caller joins ahead of this entry or leaves ahead of it.
	 */
	private int position;
	private int jointime;
	private String uniqueid;
	private String queueid;
	private Queue queue;
	private String channame;
	/**
	 * The ocn, rdnis and reason fields are null when the header was missing or blank.
	 */
	private String ocn = null;
	private String rdnis = null;
	private String rdnisreason = null;
	/**
	 * Set only by the QueueLeave handler, just before listeners hear of the leave.
	 */
	private String leavereason = null;
	/**
	 * Set by the QueueMember handler to mark that the entry was reported.
	 */
	private boolean found;
	
	public QueueEntry (final Queue q, final String original_callerid, final String cid, final int p, final String qid, final String uid, final int jt) {
		queue = q;
		this.original_callerid = original_callerid;
		callerid = cid;
		position = p;
		uniqueid = uid;
		queueid = qid;
		jointime = jt;
	}
	
	public final Queue getQueue() {
		return queue;
	}
	
	public final String getQueueId() {
		return queueid;
	}
	
	public final String getOriginalCallerID() {
		return original_callerid;
	}
	
	public final String getCallerId() {
		return callerid;
	}
	
	public final int getPosition() {
		return position;
	}
	
	public final String getUniqueId() {
		return uniqueid;
	}
	
	public final int getJoinTime() {
		return jointime;
	}
	
	/**
	 * Returns the caller ID, which can be null.
	 */
	public final String toString() {
		return callerid;
	}

	public final void setPosition(final int p) {
		position = p;
	}
	
	public final String getChannelName() {
		return channame;
	}
	
	protected final void setChannelName(final String channelname) {
		channame = channelname;
	}
	
	public final Future<Boolean> answer(String number) {
		return answer(number, false);
	}
	
	public final Future<Boolean> answer(String number, boolean auto_answer) {
		return getQueue().answer(this, number, auto_answer);
	}
	
	public final String getOCN() {
		return ocn;
	}
	
	public final void setOCN(String ocn) {
		this.ocn = ocn;
	}
	
	public final String getRDNIS() {
		return rdnis;
	}
	
	public final void setRDNIS(final String rdnis) {
		this.rdnis = rdnis;
	}
	
	public final String getRDNISReason() {
		return rdnisreason;
	}
	
	public void setRDNISReason(final String rdnisreason) {
		this.rdnisreason = rdnisreason;
	}
	
	protected void setLeaveReason(final String reason) {
		leavereason = reason;
	}
	
	public String getLeaveReason() {
		return leavereason;
	}
	
	protected void setFound(boolean found) {
		this.found = found;
	}
	
	protected boolean getFound() {
		return found;
	}
	
}
