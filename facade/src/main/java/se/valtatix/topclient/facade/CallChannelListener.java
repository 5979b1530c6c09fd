/*
 * Keeps one call in step with events on one of its channels. Hangup, link and unlink run under the
 * call's lock, so the state check, the state change and the channel flags update together. Caller
 * id, queue info and dial events go straight to the call without the lock.
 */
package se.valtatix.topclient.facade;

import se.valtatix.topclient.Channel;
import se.valtatix.topclient.ChannelListenerAdapter;

class CallChannelListener extends ChannelListenerAdapter {

    private final Channel mChannel;
    private final Call mCall;
    private final DecoratedLogger mLogger;
    CallChannelListener(Call call, Channel channel, DecoratedLogger logger) {
        mCall = call;
        mChannel = channel;
        mLogger = logger;
    }

    @Override
    public void onHangup(String uniqueid) {
        synchronized (mCall.mLock) {
            mCall.mIsPendingQueueCall = Call.PendingQueueCall.FALSE;
            // The call finishes only when it is not in a park or unpark step, no redirect to self
            // is pending, and no other known channel is still up. isLastChannel skips this channel
            // itself, so the check can run before this channel's hungup flag is set.
            if (!mCall.inState(CallState.PARKED, CallState.PARK_STARTED, CallState.PARK_PENDING, CallState.UNPARK_STARTED) && !mCall.mPendingSelfRedirect && mCall.mChannels.isLastChannel(mChannel)) {
                mLogger.info("Call hangup " + this);
                mChannel.removeChannelListener(this);
                mCall.setState(CallState.FINISHED);
            }
            // These flags are set even when the call does not finish. getChannelInfo also adds the
            // channel to the list if it was not yet known.
            mCall.mChannels.getChannelInfo(mChannel).mLinked = false;
            mCall.mChannels.getChannelInfo(mChannel).mHungup = true;
        }
    }

    @Override
    public void onNewCallerId(String uniqueid) {
        mLogger.info("onNewCallerId " + uniqueid + " " + mChannel.getCallerId());
        mCall.updateCallerId(mChannel);
    }

    @Override
    public void onLink(String uniqueid) {
        mLogger.debug("onLink " + uniqueid);
        synchronized (mCall.mLock) {
            if (mCall.inState(CallState.PARKED)) {
                // If a call is already marked as parked, treat a link as an unpark event.
                mCall.setState(CallState.UNPARK_STARTED);
                // With the lines around it, this walks from PARKED through UNPARK_STARTED and
                // UNPARK_PENDING to CONNECTED, the only path the transition table defines from
                // PARKED back to CONNECTED.
                mCall.setState(CallState.UNPARK_PENDING);
                mCall.setState(CallState.CONNECTED);
            }
            // While a park is in progress, the link is only recorded on the channel entry. After
            // an unpark above, the state is CONNECTED, so the link is reported.
            if (! mCall.inState(CallState.PARK_STARTED, CallState.PARK_PENDING))
                mCall.setLinked(true, mChannel);
            mCall.mChannels.getChannelInfo(mChannel).mLinked = true;
        }
    }

    @Override
    public void onUnlink(String uniqueid) {
        mLogger.debug("onUnlink " + uniqueid);
        synchronized (mCall.mLock) {
            mCall.setLinked(false, mChannel);
            mCall.mChannels.getChannelInfo(mChannel).mLinked = false;
        }
    }

    @Override
    public void onQueueCallInfo(String uniqueid) {
        mCall.updateQueueInfo(mChannel);
    }

    @Override
    public void onDial() {
        mCall.onDial();
    }

    @Override
    public void onOutDial() {
        mCall.onOutDial();
    }

}
