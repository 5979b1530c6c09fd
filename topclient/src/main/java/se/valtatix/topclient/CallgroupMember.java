/*
 * Links one Extension to a Callgroup and tracks its logged-in state and a found flag. Both flags
 * can only be changed from inside the package; the callgroup and extension are fixed at
 * construction.
 */
package se.valtatix.topclient;

public class CallgroupMember {
	
	private Extension extension;
	private Callgroup callgroup;
    private boolean loggedin = false;
    private boolean found = false;
	
	public CallgroupMember(Callgroup callgroup, Extension extension, boolean loggedin) {
		this.callgroup = callgroup;
		this.extension = extension;
		this.loggedin = loggedin;		
	}
	
	public Callgroup getCallgroup() {
		return callgroup;
	}
	
	public Extension getExtension() {
		return extension;
	}
	
	public boolean isLoggedin() {
		return loggedin;
	}

    /**
     * The only way to change logged-in state after construction.
     */
    protected void setIsLoggedin(boolean loggedin) {
    	this.loggedin = loggedin;
    }

    protected final boolean isFound() {
        return found;
    }

    protected void setFound(boolean found) {
        this.found = found;
    }
}
