/*
 * Single listener type that joins every tracker callback interface, so one object can receive all
 * of ExtensionTracker's events.
 */
package se.valtatix.topclient.facade;

public interface ExtensionTrackerListener
extends EventbusCallbacks.OnNewCallListener,
        EventbusCallbacks.OnDisconnectListener,
        EventbusCallbacks.OnNewExtensionStateListener,
        EventbusCallbacks.OnProfileUpdatedListener,
        EventbusCallbacks.OnVoicemailChangedListener, 
        EventbusCallbacks.OnReconnectListener,
        EventbusCallbacks.OnOperatorNoteUpdated {
}
