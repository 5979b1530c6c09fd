/*
 * Represents one member attached to a Queue, identified by its anumber. Queue replaces the member
 * on a re-add and flips the login flag on login and logout events. login and logout only send a
 * request through the queue; the flag changes when the matching event arrives.
 */
package se.valtatix.topclient;

public class QueueMember {

	/**
	 * Final, because Queue's findQueueMember matches members on this value.
	 */
	private final String anumber;
	private Extension extension = null;
	private boolean loggedin = false;
	private boolean recursive = false;
	private Queue queue;
	private boolean found = false;
	public QueueMember(Queue queue, String anumber, Extension extension, boolean loggedin, boolean recursive){
		this.queue = queue;
		this.anumber = anumber;
		this.extension = extension;
		this.loggedin = loggedin;
		this.recursive = recursive;
	}
	
	public Queue getQueue() {
		return queue;
	}
	
	public boolean hasExtension(){
		return extension != null;
	}
	
	public String getAnumber(){
		return anumber;
	}
	
	public Extension getExtension(){
		return extension;
	}
	
	public boolean isLoggedin(){
		return loggedin;
	}
	
	protected void setIsLoggedin(boolean loggedin) {
		this.loggedin = loggedin;
	}

	public boolean isRecursive(){
		return recursive;
	}
	
	protected void setIsRecursive(boolean recursive) {
		this.recursive = recursive;
	}
	
	protected final boolean isFound() {
		return found;
	}
	
	protected void setFound(boolean found) {
		this.found = found;
	}
	/**
	 * Logs the queue member in into the queue
	 */
	@Deprecated
	public void login() {
		queue.loginQueueMember(this);
	}
	
	/**
	 * Logs the queue member out of the queue
	 */
	@Deprecated
	public void logout() {
		queue.logoutQueueMember(this);
	}
	
}
