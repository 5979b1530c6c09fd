package se.valtatix.topclient;

public interface QueueListener extends RedirectListener<Queue> {

	void onQueueJoin(QueueEntry qe);

	void onQueueLeave(QueueEntry qe);

	void onNewQueueMember(QueueMember qe);
	
	void onRemovedQueueMember(QueueMember qe);
	
	void onQueueMemberUpdate(QueueMember qe);
}
