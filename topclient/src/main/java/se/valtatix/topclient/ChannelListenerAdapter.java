/*
 * Implements every ChannelListener callback as an empty method, so a subclass overrides only the
 * events it cares about. onNumberInfo is not overridden here and keeps the interface's empty
 * default.
 */
package se.valtatix.topclient;

public class ChannelListenerAdapter implements ChannelListener {

    @Override
    public void onHangup(String uniqueid) {
    }

    @Override
    public void onLink(String uniqueid) {
    }

    @Override
    public void onNewCallerId(String uniqueid) {
    }

    @Override
    public void onNewExten(String uniqueid) {
    }

    @Override
    public void onNewState(String uniqueid) {
    }

    @Override
    public void onRename(String uniqueid) {
    }

    @Override
    public void onUnlink(String uniqueid) {
    }

    /**
     * Also receives the channel's old and new name; left empty like the others.
     */
    @Override
    public void onTransfer(String uniqueid, String oldname, String newname) {
    }

    @Override
    public void onQueueCallInfo(String uniqueid) {
    }

	@Override
	public void onOutDial() {
		
	}

	@Override
	public void onDial() {
		
	}
    
}
