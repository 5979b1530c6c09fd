/*
 * Fans each call event out to the registered call listeners. When an event bus is given, it also
 * sends the event to the bus through an inner adapter that is itself one of those listeners. Each
 * callback wraps the event in a Util.Callback and hands it to iterate, which applies it to the
 * listeners. The event bus adapter forwards each event to a proxy field of the matching callback
 * type.
 */
package se.valtatix.topclient.facade;

import se.valtatix.eventbus.EventBus;

class CallListenerProxy extends ListenerProxy<CallListener> implements CallListener {

    /**
     * Without an event bus, events reach only the listeners added later.
     */
    CallListenerProxy(EventBus eventBus) {
        if (eventBus != null) {
            add(new EventBusAdapter(eventBus));
        }
    }

    @Override
    public void onNewCallerId(final Call call) {
        // The parameters are final so the anonymous callback can capture them. The same pattern
        // repeats for every event below.
        iterate(new Util.Callback<CallListener>() {
            @Override
            public void onIterate(CallListener t) {
                t.onNewCallerId(call);
            }
        });
    }

    @Override
    public void onNewCallState(final Call call, final CallState newState, final CallState oldState) {
        iterate(new Util.Callback<CallListener>() {
            @Override
            public void onIterate(CallListener t) {
                t.onNewCallState(call, newState, oldState);
            }
        });
    }

    @Override
    public void onLink(final Call call) {
        iterate(new Util.Callback<CallListener>() {
            @Override
            public void onIterate(CallListener t) {
                t.onLink(call);
            }
        });
    }

    @Override
    public void onUnlink(final Call call) {
        iterate(new Util.Callback<CallListener>() {
            @Override
            public void onIterate(CallListener t) {
                t.onUnlink(call);
            }
        });
    }

    @Override
    public void onQueueCallInfo(final Call call) {
        iterate(new Util.Callback<CallListener>() {
            @Override
            public void onIterate(CallListener t) {
                t.onQueueCallInfo(call);
            }
        });
    }

    @Override
    public void onDial(final Call call) {
        iterate(new Util.Callback<CallListener>() {
            @Override
            public void onIterate(CallListener t) {
                t.onDial(call);
            }
        });
    }

    @Override
    public void onOutDial(final Call call) {
        iterate(new Util.Callback<CallListener>() {
            @Override
            public void onIterate(CallListener t) {
                t.onOutDial(call);
            }
        });
    }

    /**
     * None of these fields is assigned in this class. They rely on initProxies filling the fields
     * marked EventBusProxy, and calling through a field left null would throw a
     * NullPointerException when its event arrives.
     */
    private class EventBusAdapter implements CallListener {
        @EventBus.EventBusProxy
        private EventbusCallbacks.OnNewCallerIdCallback mOnNewCallerIdCallbackProxy;
        @EventBus.EventBusProxy
        private EventbusCallbacks.OnNewCallStateCallback mOnNewStateCallbackProxy;
        @EventBus.EventBusProxy
        private EventbusCallbacks.OnLinkCallback mOnLinkCallbackProxy;
        @EventBus.EventBusProxy
        private EventbusCallbacks.OnUnlinkCallback mOnUnlinkCallbackProxy;
        @EventBus.EventBusProxy
        private EventbusCallbacks.OnQueueCallInfo mOnQueueCallInfo;
        @EventBus.EventBusProxy
        private EventbusCallbacks.OnDialCallback mOnDialCallbackProxy;
        @EventBus.EventBusProxy
        private EventbusCallbacks.OnOutDialCallback mOnOutDialCallbackProxy;

        EventBusAdapter(EventBus eventBus) {
            // This runs in the constructor, before the adapter is added to the proxy, so no event
            // can reach a field before initProxies has run.
            eventBus.initProxies(this);
        }

        @Override
        public void onNewCallerId(Call call) {
            mOnNewCallerIdCallbackProxy.onNewCallerId(call);
        }

        @Override
        public void onNewCallState(Call call, CallState newState, CallState oldState) {
            mOnNewStateCallbackProxy.onNewCallState(call, newState, oldState);
        }

        @Override
        public void onLink(Call call) {
            mOnLinkCallbackProxy.onLink(call);
        }

        @Override
        public void onUnlink(Call call) {
            mOnUnlinkCallbackProxy.onUnlink(call);
        }

        @Override
        public void onQueueCallInfo(Call call) {
            mOnQueueCallInfo.onQueueCallInfo(call);
        }

        @Override
        public void onDial(Call call) {
            mOnDialCallbackProxy.onDial(call);
        }

        @Override
        public void onOutDial(Call call) {
            mOnOutDialCallbackProxy.onOutDial(call);
        }
    }
}
