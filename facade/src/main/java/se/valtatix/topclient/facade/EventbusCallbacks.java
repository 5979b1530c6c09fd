/*
 * Groups the listener interfaces for events delivered over the event bus, each with one method
 * marked as an EventBus callback. Call-level events pass the affected Call, extension-level events
 * pass the ExtensionTracker, and extension state changes pass the new ExtensionState.
 */
package se.valtatix.topclient.facade;

import se.valtatix.eventbus.EventBus;

public interface EventbusCallbacks {
    public interface OnNewCallListener {
        public @EventBus.Callback void onNewCall(Call call);
    }
    public interface OnDisconnectListener {
        public @EventBus.Callback void onDisconnect(ExtensionTracker extensionTracker);
    }
    public interface OnReconnectListener {
        public @EventBus.Callback void onReconnect(ExtensionTracker extensionTracker);
    }
    public interface OnVoicemailChangedListener {
        public @EventBus.Callback void onVoicemailChanged(ExtensionTracker extensionTracker);
    }
    public interface  OnProfileUpdatedListener {
        public @EventBus.Callback void onProfileUpdated(ExtensionTracker extensionTracker);
    }

    public interface  OnNewExtensionStateListener {
        public @EventBus.Callback void onNewExtensionState(ExtensionState extensionState);
    }
    public interface  OnNewCallerIdCallback {
        public @EventBus.Callback void onNewCallerId(Call call);
    }
    public interface  OnNewCallStateCallback {
        /**
         * Receives the state the call moved to, followed by the state it left.
         */
        public @EventBus.Callback void onNewCallState(Call call, CallState newState, CallState oldState);
    }
    public interface  OnLinkCallback {
        public @EventBus.Callback void onLink(Call call);
    }
    public interface  OnUnlinkCallback {
        public @EventBus.Callback void onUnlink(Call call);
    }
    public interface OnOperatorNoteUpdated {
        public @EventBus.Callback void onOperatorNoteUpdated(ExtensionTracker extensionTracker);
    }
    public interface OnQueueCallInfo {
        public @EventBus.Callback void onQueueCallInfo(Call call);
    }
    public interface  OnDialCallback {
        public @EventBus.Callback void onDial(Call call);
    }
    public interface  OnOutDialCallback {
        public @EventBus.Callback void onOutDial(Call call);
    }
}
