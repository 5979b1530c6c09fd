/*
 * Implements the ExtensionListener callbacks with empty bodies, so a subclass overrides only the
 * events it needs and ignores the rest.
 */
package se.valtatix.topclient;

public class ExtensionListenerAdapter implements ExtensionListener {
	public void onHangup(String uniqueid) {}
	public void onLink(String uniqueid) {}
	public void onUnlink(String uniqueid) {}
	public void onDestroy() {}
	public void onNewState(String uniqueid) {}
	public void onNewCallerId(String uniqueid) {}
	public void onNewExten(String uniqueid) {}
	public void onNewPark(ParkedCall parkedcall) {}
	public void onUnpark(ParkedCall parkedcall) {}
	public void onNewRedirects(Extension extension) {}
	public void onNewCall(String uniqueid) {}
	public void onNewProfile(Extension extension, Profile profile) {}

	@Override
	public void onTransfer(String uniqueid, Extension from, Extension to) {}

	@Override
	public void onVoicemailChanges() {}

}
