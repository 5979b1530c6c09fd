/*
 * Holds one callgroup's number, description, redirect settings and members, and notifies
 * CallgroupListeners when members are added or removed. The redirect getters turn blank strings
 * into null; the busy redirect is returned unchanged.
 */
package se.valtatix.topclient;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

public class Callgroup {
	
	private String anumber = null;
	private String description = null;
	private String redirect = null;
	private String delayedredirect = null;
	private String busyredirect = null;
	private int delay = 0;	
	/**
	 * A Vector, so single add and remove calls are synchronized; getMembers hands out this live
	 * list.
	 */
	private List<CallgroupMember> members = new Vector<CallgroupMember>();
	private CopyOnWriteArrayList<CallgroupListener> callgrouplisteners = new CopyOnWriteArrayList<CallgroupListener>();
	private boolean found = false;
	
	public Callgroup(String anumber, String description) {
		this.anumber = anumber;
		this.description = description;
	}
	
	public String getAnumber() {
		return anumber;
	}
	
	public String getDescription() {
		return description;
	}
	
	/**
	 * Blank or whitespace-only values count as unset, so a value of "  " returns null just like a
	 * missing one.
	 */
	public String getDelayedRedirect() {
		if (delayedredirect == null) return null;
		if (delayedredirect.trim().equals("")) return null;
		return delayedredirect;
	}
	
	protected void setDelayedRedirect(String delayedredirect) {
		this.delayedredirect = delayedredirect;
	}
	
	public int getDelay() {
		return delay;
	}
	
	protected void setDelay(int delay) {
		this.delay = delay;
	}
	
	public String getRedirect() {
		if (this.redirect == null) return null;
		if (this.redirect.trim().equals("")) return null;
		return this.redirect;
	}

    protected void setRedirect(String redirect) {
     	this.redirect = redirect;   	
    }
    
    /**
     * Unlike the other redirect getters, this returns an empty or blank string as is.
     */
    public String getBusyRedirect() {
        return this.busyredirect;
    }

    protected void setBusyRedirect(String busyredirect) {
    	this.busyredirect = busyredirect;   	
    }
	
    protected final boolean isFound() {
        return found;
    }

    protected final void setFound(boolean found) {
        this.found = found;
    }
    
	public void destroy() {
		
	}
	
	public List<CallgroupMember> getMembers() {
		return members;
	}
	
	/**
	 * The member is added before listeners are notified, so a callback already finds it in
	 * getMembers().
	 */
	protected void addMember(CallgroupMember member) {
		members.add(member);
		for (CallgroupListener cgl : callgrouplisteners) {
			cgl.onNewCallgroupMember(member);
		}
	}
	
	/**
	 * Listeners are notified before removal, so during the callback the member is still in
	 * getMembers().
	 */
	protected void removeMember(CallgroupMember member) {
		for (CallgroupListener cgl : callgrouplisteners) {
			cgl.onRemovedCallgroupMember(member);
		}
		members.remove(member);
	}
	
	public void addCallgroupListener(CallgroupListener listener) {
		callgrouplisteners.add(listener);
	}

	public void removeCallgroupListener(CallgroupListener listener) {
		callgrouplisteners.remove(listener);
	}
	
	protected final List<CallgroupListener> getCallgroupListeners() {
		return callgrouplisteners;
	}
	
}
