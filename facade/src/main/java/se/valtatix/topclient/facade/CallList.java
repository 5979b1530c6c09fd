/*
 * Holds the calls known to an extension tracker and looks them up by condition, by state or by
 * parked call. New calls are built with the tracker and event bus this list was given. The calls
 * are kept in a copy-on-write list, so an iteration works on a fixed snapshot while calls are
 * added or removed.
 */
package se.valtatix.topclient.facade;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import se.valtatix.eventbus.EventBus;
import se.valtatix.topclient.ParkedCall;

class CallList implements Iterable<Call> {

    /**
     * A null tracker is rejected because the logger comes from it and every created call is given
     * it. The event bus is not checked.
     */
    CallList(ExtensionTracker extensionTracker, EventBus eventBus) {
        if (extensionTracker == null)
            throw new IllegalArgumentException();
        mLogger = extensionTracker.mLogger;
        mExtensionTracker = extensionTracker;
        mEventBus = eventBus;
    }

    Call createCall(Call.Direction direction) {
        // The short form creates a non-queue call whose pending queue status is UNKNOWN.
        return createCall(direction, false, Call.PendingQueueCall.UNKNOWN);
    }

    Call createCall(Call.Direction direction, boolean queueCall, Call.PendingQueueCall pendingQueueCall) {
        Call call = new Call(mExtensionTracker, mEventBus, queueCall, pendingQueueCall);
        add(call);
        call.setDirection(direction);
        return call;
    }

    /**
     * A call already present, compared by equals, is ignored, so adding twice keeps one entry. New
     * calls go to index 0, which puts the most recently added call first in iteration order.
     */
    void add(Call call) {
        if (! mCalls.contains(call)) {
            mLogger.debug("Adding call:\n" + call);
            mCalls.add(0, call); // Add the call first in the queue.
        }
    }

    void remove(Call call) {
        mLogger.debug("Removing call:\n" + call);
        mCalls.remove(call);
    }

    Call findCallInState(final CallState state) {
        return Util.findFirst(mCalls, new Util.Condition<Call>() {
            @Override
            public boolean matches(Call call) {
                return call.inState(state);
            }
        });
    }

    Call findCall(Util.Condition<Call> condition) {
        return Util.findFirst(mCalls, condition);
    }

    Call findCall(final ParkedCall parkedCall) {
        Call result = Util.findFirst(mCalls, new Util.Condition<Call>() {
            @Override
            public boolean matches(Call call) {
                // A call matches if it holds this exact parked call, if its last linked channel
                // name equals the parked channel, or if it is in the middle of parking at all. The
                // last case matches whichever channel was parked.
                return call.mParkedCall == parkedCall
                    || (call.mLastLinkedChannelName != null && call.mLastLinkedChannelName.equals(parkedCall.getChannel()))
                    || call.inState(CallState.PARK_PENDING, CallState.PARK_STARTED);
            }
        });
        // Finding no call is not treated as an error: the parked call's details are logged and
        // null is returned.
        if (result == null) {
            mLogger.warn("Failed to match call for parked call ["
                    + new KeyValueFormatter()
                        .add("channel", parkedCall.getChannel())
                        .add("uniqueId", parkedCall.getUniqueID())
                        .add("callerId", parkedCall.getCallerID())
                        .add("callerIDName", parkedCall.getCallerIDName())
                        .add("from", parkedCall.getFrom()) + "]");
        }
        return result;
    }

    @Override
    public Iterator<Call> iterator() {
        return mCalls.iterator();
    }

    /**
     * Returns the live list rather than a copy, so changes by the caller affect this list.
     */
    List<Call> getCalls() {
        return mCalls;
    }

    void clear() {
        mCalls.clear();
    }

    /**
     * Shared conditions for findCall: a linked call, a call with a pending queue status, and a
     * call waiting for a redirect to itself.
     */
    static final Util.Condition<Call> CONDITION_ACTIVE_CALL = new Util.Condition<Call>() {
        @Override
        public boolean matches(Call c) {
            return c.isLinked();
        }
    };

    static final Util.Condition<Call> CONDITION_PENDING_QUEUE_CALL = new Util.Condition<Call>() {
        @Override
        public boolean matches(Call c) {
            return c.isPendingQueueCall();
        }
    };

    static final Util.Condition<Call> CONDITION_SELF_REDIRECT = new Util.Condition<Call>() {
        @Override
        public boolean matches(Call c) {
            return c.mPendingSelfRedirect;
        }
    };

    void setState(CallState callState) {
        // Iterate over a snapshot of the calls.
        for (Call c : new ArrayList<>(mCalls)) {
            c.setState(callState);
        }
    }

    private final List<Call> mCalls = new CopyOnWriteArrayList<>();
    private final ExtensionTracker mExtensionTracker;
    private final EventBus mEventBus;
    private final DecoratedLogger mLogger;
}
