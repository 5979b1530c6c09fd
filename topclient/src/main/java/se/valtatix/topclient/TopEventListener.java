package se.valtatix.topclient;

public abstract class TopEventListener {
	private Message template;
	private boolean autoremove = false;
	private boolean removed = false;
	private boolean exact = false;
	private String hash = null;
	
	protected final synchronized void setHash(String h) {
		this.hash = h;
	}
	
	public final synchronized String getHash() {
		return this.hash;
	}
	
	public synchronized void trigger(Message t) {
	}
	
	protected final synchronized void markAsRemoved() {
		this.removed = true;
	}
	
	protected final synchronized boolean isRemoved() {
		return this.removed;
	}
	
	public final synchronized void setAutoRemove(boolean ar) {
		this.autoremove = ar;
	}
	
	public final synchronized boolean getAutoRemove() {
		return this.autoremove;
	}
	
	public final synchronized void setTemplate(Message template) {
		this.template = template;
	}
	
	
	
	public final synchronized Message getTemplate() {
		return this.template;
	}
	
	public final synchronized void setExact(boolean exact) {
		this.exact = exact;
	}
	
	
	
	public final synchronized boolean getExact() {
		return this.exact;
	}
	
	public final boolean test(Message msg, String hash) {
		if(isRemoved())
			return false;
		if(template == null)
			return true;
		if(msg == null)
			return false;
		if(hash != null && this.hash != null)
			if(hash.equals(this.hash))
				return true;
		// If the listener has a hash, no other message is supposed to trigger this
		// listener, and so, we must return false
		if(this.hash != null)
			return false;
		synchronized(this.template) {
			try {
				// Iterate all keys of the template and check if the
				// current test message has the needed information
				for(String key : template.getKeys()) {
					// Extract value for the current key
					String str = msg.getHeader(key);
					// If the evaluated message has no such header key, return false directly
					if(str == null)
						return false;
					// Compare exactly, or simply check if it starts with the test 
					if(this.exact) {
						if(!str.equals(template.getHeader(key)))
							return false;
					} else {
						// Header must have, at least, the specified data in the test message
						if(!str.startsWith(template.getHeader(key)))
							return false;
					}
				}
				// If nothing else has failed by now, return true...
				return true;
			} catch(Exception e) {
				return false;
			}
		}
	}
}
