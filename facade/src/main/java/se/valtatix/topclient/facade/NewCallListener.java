/*
 * Reacts to channel events for one tracked extension: new channels, calls entering park and calls
 * leaving park. A new channel is filtered first (park channels are ignored, and channels are hung
 * up while a pick is in progress), then offered to ChannelHandlers. Only if runHandlers returns
 * false is the channel attached to a Call, either one already in NEW state or a newly created one.
 * Park and unpark events look up the matching Call in the tracker's call collection and adjust its
 * state before handing over. The calls, logger, picking flag and listener proxy all come from the
 * ExtensionTracker given at construction.
 */
package se.valtatix.topclient.facade;

import se.valtatix.topclient.Channel;
import se.valtatix.topclient.ExtensionListenerAdapter;
import se.valtatix.topclient.ParkedCall;

/**
 * This class provides an event listener that will handle new, parked and unparked calls.
 */
class NewCallListener extends ExtensionListenerAdapter {

    DecoratedLogger mLogger;
    private final ChannelHandlers mChannelHandlers;
    final ExtensionTracker mExtensionTracker;

    NewCallListener(final ExtensionTracker extensionTracker) {
        mExtensionTracker = extensionTracker;
        mLogger = extensionTracker.mLogger;
        // The handlers work on the same call collection as the tracker, so calls they handle are
        // visible to the lookups below.
        mChannelHandlers = new ChannelHandlers(mLogger, extensionTracker.mCalls);
    }

    @Override
    public void onNewCall(String uniqueid) {
        Channel channel = mExtensionTracker.getExtension().getChannel(uniqueid);
        mLogger.info("onNewCall " + new KeyValueFormatter()
            .add("uniqueid", uniqueid)
            .add("direction", channel.getDirection())
            .add("name", channel.getName())
            .add("destination", channel.getDestination())
            .add("callerid", channel.getCallerId())
            .add("callerIdName", channel.getCallerIdName())
            .add("pendingQueueCall", channel.getQueuename() != null));

        // Channels named "Parked/..." never become calls here; parking is dealt with in onNewPark
        // and onUnpark.
        if (channel.getName().startsWith("Parked/")) {
            mLogger.info("Ignoring channel " + channel.getName());
        } else if (mExtensionTracker.mIsPicking.get()) {
            // While the picking flag is set, no new call is tracked and the channel is dropped.
            mLogger.info("Got a new call when picking, hanging it up");
            channel.hangup();
        } else {
            // A true result means a handler already dealt with the channel, so no Call is
            // attached.
            if (!mChannelHandlers.runHandlers(channel)) {
                handleNewCall(channel);
            }
        }
    }

    @Override
    public void onNewPark(ParkedCall parkedCall) {
        Call call = mExtensionTracker.mCalls.findCall(parkedCall);
        if (call == null) {
            mLogger.warn("Failed to find call matching newly parked call " + parkedCall.getCallerID());
        } else {
            mLogger.debug("onNewPark Found call " + call);
            if (call.inState(CallState.CONNECTED)) {
                // The call was just parked from somewhere else, fast-forward the state.
                mLogger.debug("Call was parked from somewhere else. Transitioning to the correct state");
                // Setting both states in this order leaves the call in PARK_PENDING, so it passes
                // the check that follows.
                call.setState(CallState.PARK_STARTED);
                call.setState(CallState.PARK_PENDING);
            }
            if (call.inState(CallState.PARK_STARTED, CallState.PARK_PENDING)) {
                call.onPark(parkedCall);
            } else {
                mLogger.warn("Unable to match parked call, wrong state " + call);
                mLogger.warn("ParkedCall " + new KeyValueFormatter().add("uniqueID", parkedCall.getUniqueID()).add("callerIDName", parkedCall.getCallerIDName()).add("channel", parkedCall.getChannel()).add("from", parkedCall.getFrom()));
            }
        }
    }

    @Override
    public void onUnpark(ParkedCall parkedCall) {
        mLogger.debug("onUnpark " + parkedCall);
        Call call = mExtensionTracker.mCalls.findCall(parkedCall);
        if (call != null) {
            call.onUnpark(null);
        } else {
            mLogger.warn("Failed to find Call to unpark");
        }
    }

    private void handleNewCall(Channel channel) {
        // An existing NEW call takes this channel instead of a new one, and only that path can
        // trigger a caller-id notification.
        Call call = mExtensionTracker.mCalls.findCallInState(CallState.NEW);
        boolean notifyCallerId = false;
        if (call == null) {
            // Channel direction OUT maps to Call OUT; any other direction becomes IN.
            call = mExtensionTracker.mCalls.createCall(channel.getDirection() == Channel.Direction.OUT ? Call.Direction.OUT : Call.Direction.IN);
        } else {
            notifyCallerId = true;
        }

        // Listeners hear about the call before this channel is added to it.
        mExtensionTracker.mListenerProxy.onNewCall(call);
        call.addChannel(channel);
        if (notifyCallerId && call.getCallerId() != null) {
            call.mCallListenerProxy.onNewCallerId(call);
        }
        
        // A channel that is already up links the call at once instead of waiting for a later
        // event.
        if (channel.getState() == Channel.STATE_UP) {
            call.setLinked(true, channel);
        }
    }
}
