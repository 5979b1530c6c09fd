/*
 * Implements every ExtensionTrackerListener callback as an empty method. A subclass overrides only
 * the events it needs and can still be passed to ExtensionTracker.addListener.
 */
package se.valtatix.topclient.facade;

public class ExtensionTrackerListenerAdapter implements ExtensionTrackerListener {
    @Override
    public void onDisconnect(ExtensionTracker extensionTracker) {
    }

    @Override
    public void onVoicemailChanged(ExtensionTracker extensionTracker)  {
    }

    @Override
    public void onProfileUpdated(ExtensionTracker extensionTracker) {
    }

    @Override
    public void onNewCall(Call call) {
    }

    @Override
    public void onNewExtensionState(ExtensionState newState) {
    }

    @Override
    public void onReconnect(ExtensionTracker extensionTracker) { }

    @Override
    public void onOperatorNoteUpdated(ExtensionTracker extensionTracker) {
    }
}
