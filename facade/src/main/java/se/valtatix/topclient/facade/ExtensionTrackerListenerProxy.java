/*
 * Fans each ExtensionTrackerListener event out to every registered listener through
 * ListenerProxy.iterate. It implements the listener interface itself, so ExtensionTracker calls it
 * like a single listener. When built with an event bus, an EventBusAdapter is registered first and
 * republishes every event through bus proxies. That adapter shares the list with ordinary
 * listeners, so clearListeners removes it too.
 */
package se.valtatix.topclient.facade;

import se.valtatix.eventbus.EventBus;

class ExtensionTrackerListenerProxy extends ListenerProxy<ExtensionTrackerListener> implements ExtensionTrackerListener {
    /**
     * Without a bus, only listeners added later receive events.
     */
    ExtensionTrackerListenerProxy(EventBus eventBus) {
        if (eventBus != null) {
            add(new EventBusAdapter(eventBus));
        }
    }

    /**
     * Each method captures its argument as final for the anonymous callback and forwards it
     * unchanged to every listener.
     */
    @Override
    public void onDisconnect(final ExtensionTracker extensionTracker) {
        iterate(new Util.Callback<ExtensionTrackerListener>() {
           @Override public void onIterate(ExtensionTrackerListener listener) {
               listener.onDisconnect(extensionTracker);
            }
        });
    }

    /**
     * ExtensionTracker.setConnected sends this after clearing its calls and before replaying
     * channels.
     */
    @Override
    public void onReconnect(final ExtensionTracker extensionTracker) {
        iterate(new Util.Callback<ExtensionTrackerListener>() {
            @Override
            public void onIterate(ExtensionTrackerListener listener) {
                listener.onReconnect(extensionTracker);
            }
        });
    }

    @Override
    public void onVoicemailChanged(final ExtensionTracker extensionTracker)  {
        iterate(new Util.Callback<ExtensionTrackerListener>() {
            @Override
            public void onIterate(ExtensionTrackerListener listener) {
                listener.onVoicemailChanged(extensionTracker);
            }
        });
    }

    @Override
    public void onProfileUpdated(final ExtensionTracker extensionTracker) {
        iterate(new Util.Callback<ExtensionTrackerListener>() {
            @Override
            public void onIterate(ExtensionTrackerListener listener) {
                listener.onProfileUpdated(extensionTracker);
            }
        });
    }

    @Override
    public void onNewCall(final Call call) {
        iterate(new Util.Callback<ExtensionTrackerListener>() {
            @Override
            public void onIterate(ExtensionTrackerListener listener) {
                listener.onNewCall(call);
            }
        });
    }

    /**
     * ExtensionTracker.updateState calls this only after the computed state has changed.
     */
    @Override
    public void onNewExtensionState(final ExtensionState newState) {
        iterate(new Util.Callback<ExtensionTrackerListener>() {
            @Override
            public void onIterate(ExtensionTrackerListener listener) {
                listener.onNewExtensionState(newState);
            }
        });
    }
    
    @Override
    public void onOperatorNoteUpdated(final ExtensionTracker trackerWithUpdatedNote) {
        iterate(new Util.Callback<ExtensionTrackerListener>() {
            @Override
            public void onIterate(ExtensionTrackerListener listener) {
                listener.onOperatorNoteUpdated(trackerWithUpdatedNote);
            }
        });
    }

    /**
     * Turns listener calls into event bus posts: each method forwards to the annotated field of
     * the matching callback type.
     */
    class EventBusAdapter implements ExtensionTrackerListener {
        @EventBus.EventBusProxy private EventbusCallbacks.OnNewCallListener mOnNewCallListenerProxy;
        @EventBus.EventBusProxy private EventbusCallbacks.OnDisconnectListener mOnDisconnectListenerProxy;
        @EventBus.EventBusProxy private EventbusCallbacks.OnReconnectListener mOnReconnectListenerProxy;
        @EventBus.EventBusProxy private EventbusCallbacks.OnNewExtensionStateListener  mOnNewExtensionStateListenerProxy;
        @EventBus.EventBusProxy private EventbusCallbacks.OnProfileUpdatedListener mOnProfileUpdatedListenerProxy;
        @EventBus.EventBusProxy private EventbusCallbacks.OnVoicemailChangedListener mOnVoicemailChangedListenerProxy;
        @EventBus.EventBusProxy private EventbusCallbacks.OnOperatorNoteUpdated mOnOperatorNoteUpdatedProxy;

        /**
         * The annotated fields are assigned only by eventbus.initProxies(this); nothing in this
         * class sets them, so every method relies on that call having filled its field.
         */
        EventBusAdapter(EventBus eventbus) {
            eventbus.initProxies(this);
        }
    
        @Override
        public void onNewCall(Call call) {
            mOnNewCallListenerProxy.onNewCall(call);
        }
    
        @Override
        public void onDisconnect(ExtensionTracker extensionTracker) {
            mOnDisconnectListenerProxy.onDisconnect(extensionTracker);
        }

        @Override
        public void onReconnect(ExtensionTracker extensionTracker) {
            mOnReconnectListenerProxy.onReconnect(extensionTracker);
        }

        @Override
        public void onNewExtensionState(ExtensionState newState) {
            mOnNewExtensionStateListenerProxy.onNewExtensionState(newState);
        }

        @Override
        public void onProfileUpdated(ExtensionTracker extensionTracker) {
            mOnProfileUpdatedListenerProxy.onProfileUpdated(extensionTracker);
        }

        @Override
        public void onVoicemailChanged(ExtensionTracker extensionTracker) {
            mOnVoicemailChangedListenerProxy.onVoicemailChanged(extensionTracker);
        }

        @Override
        public void onOperatorNoteUpdated(ExtensionTracker extensionTracker) {
            mOnOperatorNoteUpdatedProxy.onOperatorNoteUpdated(extensionTracker);
        }
    }
}
