package se.valtatix.topclient;

public class QueueListenerAdapter implements QueueListener {

	public void onNewQueueMember(QueueMember qm) { //Do nothing
	}
	
	public void onQueueJoin(QueueEntry qe) { //Do nothing
	}

	public void onQueueLeave(QueueEntry qe) { //Do nothing
	}
	
	public void onQueueMemberUpdate(QueueMember qm) { //Do nothing
	}
	
	public void onRemovedQueueMember(QueueMember qm) {	//Do nothing
	}

	public void onNewRedirects(Queue queue) {
	}

	public void onNewProfile(Queue queue, Profile profile) {
	}

}
