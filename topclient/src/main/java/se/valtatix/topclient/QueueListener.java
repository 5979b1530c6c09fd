/*
 * Callbacks a Queue fires for caller joins and leaves and for member changes.
 */
package se.valtatix.topclient;

public interface QueueListener extends RedirectListener<Queue> {

	void onQueueJoin(QueueEntry qe);

	void onQueueLeave(QueueEntry qe);

	void onNewQueueMember(QueueMember qm);
	
	void onRemovedQueueMember(QueueMember qm);
	
	void onQueueMemberUpdate(QueueMember qm);
}
