/*
 * Models one call of a tracked extension as a state machine fed by channel events. addChannel,
 * associate, setLinked, onPark and onUnpark move the CallState forward. Every change goes through
 * setState, which records the history, drops FINISHED calls from the tracker's list and notifies
 * listeners through the CallListenerProxy. User actions such as park, pickup, hangup, redirect,
 * toggle and attendedTransfer act either on the relevant channel from mChannels or on the stored
 * ParkedCall, chosen by the current state. Caller id, RDNIS and queue details are taken from
 * channel data as it arrives; park, unpark, hangup and reinit serialize on mLock, while setState
 * locks the Call itself.
 */
package se.valtatix.topclient.facade;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import se.valtatix.eventbus.EventBus;
import se.valtatix.homeapiclient.HomeClient;
import se.valtatix.topclient.AttendedTransfer;
import se.valtatix.topclient.Channel;
import se.valtatix.topclient.Extension;
import se.valtatix.topclient.ParkedCall;
import se.valtatix.topclient.Queue;
import se.valtatix.topclient.Utils;

public class Call {
    
    /**
     * Starts in NEW with NEW already recorded as the first history entry. The internal
     * mCallStateListener is registered here so progressLatch opens on the first transition out of
     * NEW, and the logger copies the tracker logger's enabled flag.
     */
    Call(
            ExtensionTracker extensionTracker, 
            EventBus eventBus, 
            boolean isQueueCall,
            PendingQueueCall pending) {
        this.mExtensionTracker = extensionTracker;
        mState = CallState.NEW;
        mCallStates.add(CallState.NEW);
        mCallListenerProxy = new CallListenerProxy(eventBus);
        mLogger.mEnabled = extensionTracker.mLogger.mEnabled;
        mIsQueueCall = isQueueCall;
        mIsPendingQueueCall = pending;
        addListener(mCallStateListener);
    }
    
    public void addListener(CallListener listener) {
        mCallListenerProxy.add(listener);
    }
    
    public void removeListener(CallListener listener) {
        mCallListenerProxy.remove(listener);
    }
    
    /**
     * Merges a channel into the call and replays its current data. The NEW to CONNECTED step only
     * happens from NEW, an already-up channel marks the call linked, and caller id and queue
     * details are refreshed only when the channel carries them. The ChannelInfo is fetched first
     * so the Bridge/ flag can be set on it.
     */
    void addChannel(Channel channel) {
        final ChannelInfo channelInfo = mChannels.getChannelInfo(channel);

        // -1 means no start time yet, so only the first added channel sets it.
        if(mStartTime == -1) {
            mStartTime = channel.getStarttime();
        }
        
        if(channel.getName() != null && channel.getName().startsWith("Bridge/")) {
            channelInfo.mBridge = true;
        }

        channel.addChannelListener(new CallChannelListener(this, channel, mLogger));

        progress(CallState.NEW, CallState.CONNECTED);
        
        // An up channel is linked
        if(channel.getState() == Channel.STATE_UP) {
            setLinked(true, channel);
        } 

        if(channel.getCallerId() != null) {
            updateCallerId(channel);
        }
        
        if(channel.getQueuename() != null) {
            updateQueueInfo(channel);
        }
    }
    
    /**
     * Keeps only the first non-blank RDNIS and ignores later ones; listeners hear of it through
     * onNewCallerId.
     */
    private void updateRdnis(Channel channel) {
        final String rdnis = Utils.trimToNull(channel.getRDNIS());
        if(rdnis != null && mRdnis == null) {
            mRdnis = normalizeCallerid(rdnis);
            mCallListenerProxy.onNewCallerId(this);
        }
    }

    void updateCallerId(Channel channel) {
        updateRdnis(channel);
        
        // mCallerIdSet is raised by park(), so once a call has been parked its caller id no longer
        // follows channel updates; RDNIS is still handled above.
        if(mCallerIdSet) {
            mLogger.info("Not updating caller id since it has already been decided");
            return;
        }
        String callerId = null;
        final String myCallerid = getExtensionTracker().getExtension().getAnumber();
        // Inbound channels give the calling party and outbound ones the dialled destination. With
        // no direction, the caller id is used unless it contains this extension's own A-number, in
        // which case the destination is used instead.
        if(channel.getDirection() == Channel.Direction.IN) {
            callerId = getCallerId(channel);
        } else if(channel.getDirection() == Channel.Direction.OUT) {
            callerId = channel.getDestination();
        } else {
            if(channel.getCallerId() != null && channel.getCallerId().contains(myCallerid) == false) {
                callerId = getCallerId(channel);
            } else {
                callerId = channel.getDestination();
            }
        }
        // Rejects numbers containing the own A-number or the text unknown in any letter case, so
        // neither can replace the stored caller id.
        final boolean isValidCallerId = 
                callerId != null &&
                callerId.contains(myCallerid) == false &&
                callerId.toLowerCase().contains("unknown") == false;
        
        if(isValidCallerId) {
            setCallerId(normalizeCallerid(callerId));
        }
    }
    
    public void onDial() {
        mCallListenerProxy.onDial(this);
    }
    
    public void onOutDial() {
        mCallListenerProxy.onOutDial(this);
    }
    
    /**
     * Prefixes a 0 to numbers of six or more characters that lack one: 701234 becomes 0701234,
     * while 12345 (five characters) and 0701234 stay as they are.
     */
    private String normalizeCallerid(String callerId) {
        String result;
        if(callerId.startsWith("0") == false && callerId.length() >= 6) {
            result = "0" + callerId;
        } else {
            result = callerId;
        }
        return result;
    }
    
    /**
     * Notifies listeners only when the value actually changes, so repeated updates with the same
     * number stay silent.
     */
    private void setCallerId(String callerid) {
        if(mCallerId == null || mCallerId.equals(callerid) == false) {
            this.mCallerId = callerid;
            mCallListenerProxy.onNewCallerId(this);
        }
    }
    
    /**
     * Prefers the channel's original caller id and falls back to the current caller id.
     */
    private String getCallerId(Channel channel) {
        final String callerId;
        if(channel.getOriginalCallerId() != null) {
            callerId = channel.getOriginalCallerId();
        } else {
            callerId = channel.getCallerId();
        }
        return callerId;
    }
    
    /**
     * Checks the far end: the relevant channel's linked channel counts as mex when its name
     * contains mex.
     */
    public boolean remoteIsMex() {
        final Channel channel = mChannels.getRelevantChannel();
        return channel != null && isMexChannel(channel.getLink());
    }
    
    public boolean localIsMex() {
        return isMexChannel(mChannels.getRelevantChannel());
    }
    
    private boolean isMexChannel(Channel channel) {
        return channel != null &&
                channel.getName() != null &&
                channel.getName().contains("mex");
    }
    
    /**
     * Matches when either channel is an incoming mex channel and the other one has direction IN;
     * when neither is an incoming mex channel the result is false.
     */
    private boolean matchMexin(Channel mex, Channel candidate) {
        final boolean result;
        if(mex.isIncomingMex()) {
            result = candidate.getDirection() == Channel.Direction.IN;
        } else if(candidate.isIncomingMex()) {
            result = mex.getDirection() == Channel.Direction.IN;
        } else {
            result = false;
        }
        return result;
    }
    
    /**
     * A bridge channel matches when its name is the candidate's name prefixed with Bridge/, for
     * example Bridge/SIP/100-1 for SIP/100-1.
     */
    private boolean matchBridge(Channel bridge, Channel candidate) {
        return bridge.getName().equals("Bridge/" + candidate.getName());
    }

    /**
     * Decides whether a new channel belongs to this call by comparing it with each known channel.
     * Mex matching skips hung-up channels, but bridge matching does not. On a match the channel
     * goes through addChannel, and the return value tells the caller whether this call claimed it.
     */
    boolean associate(Channel channel) {
        boolean callListenerMustBeAdded = false;
        for(ChannelInfo channelInfo: mChannels) {
            if(channelInfo.mHungup == false && matchMexin(channel, channelInfo.mChannel)) {
                callListenerMustBeAdded = true;
                break;
            } else if(matchBridge(channel, channelInfo.mChannel)) {
                callListenerMustBeAdded = true;
                break;
            }
        }
        if(callListenerMustBeAdded) {
            addChannel(channel);
        }
        return callListenerMustBeAdded;
    }

    
    void setDirection(Direction direction) {
        this.mDirection = direction;
    }
    
    public Direction getDirection() {
        return this.mDirection;
    }

    public CallState getState() {
        return mState;
    }
    
    /**
     * All state changes pass through here, locked on the Call itself rather than on mLock.
     * Repeating the current state is ignored. A transition that CallState rejects is logged with a
     * stack trace and dropped, unless the target is HANGUP_STARTED or FINISHED, which are forced
     * through.
     */
    synchronized void setState(CallState newState) {
        if(mState == newState) {
            mLogger.warn("Trying to go to state " + newState + 
                    " but the call is already in this state:\n " + this);
            return;
        } else if (mState.canTransition(newState) == false) {
            String msg = "INVALID TRANSITION FROM STATE " + mState +
                    " to " + newState;
            IllegalStateException ex = new IllegalStateException(msg);
            mLogger.warn(msg, ex);
            if(newState.isOneOf(CallState.HANGUP_STARTED, CallState.FINISHED) == false) {
                return;
            }
        }
        final CallState oldState = mState;
        mState = newState;
        mCallStates.add(newState);
        // A finished call leaves the tracker's call list before listeners are told, so a listener
        // reacting to FINISHED already finds it gone.
        if(mState == CallState.FINISHED) {
            mExtensionTracker.mCalls.remove(this);
        }
        mLogger.info("Call state " + oldState + " => " + newState + ":\n" + this);
        mCallListenerProxy.onNewCallState(this, mState, oldState);
    }
    
    /**
     * Stores the parked call and advances the park sequence by one step. Together with the unlink
     * step in setLinked, two events take PARK_STARTED through PARK_PENDING to PARKED, in either
     * order.
     */
    void onPark(ParkedCall parkedCall) {
        synchronized(mLock) {
            mLogger.info("onPark " + this);
            mParkedCall = parkedCall;
            progressPark();
        }
    }
    
    /**
     * Only a connected, linked call can be parked. The state moves to PARK_STARTED and the caller
     * id is frozen even when the relevant channel has no link; in that case false is returned and
     * no DND is started.
     */
    public boolean park() {
        boolean result = false;
        synchronized(mLock) {
            mLogger.info("Park");
            if(inState(CallState.CONNECTED) && isLinked()) {
                setState(CallState.PARK_STARTED);
                mCallerIdSet = true;
                result = mChannels.getRelevantChannel().getStringLink() != null;
                if(result) {
                    mExtensionTracker.getDoNotDisturbMessageSender().startDND(this, mChannels.getRelevantChannel());
                }
            }
        }
        return result;
    }
    
    /**
     * An unpark event ends a call that is parked or already hanging up. Otherwise it advances the
     * unpark sequence, UNPARK_STARTED to UNPARK_PENDING and then to CONNECTED, and re-adds the
     * given channel.
     */
    void onUnpark(Channel channel) {
        synchronized (mLock) {
            if(inState(CallState.PARKED, CallState.HANGUP_STARTED)) {
                mParkedCall = null;
                setState(CallState.FINISHED);
            } else if(progressUnpark()) {
                if(channel != null) {
                    addChannel(channel);
                }
            } else {
                mLogger.warn("onUnpark, don't know what to do " + this);
            }
        }
    }
    
    /**
     * Requires PARKED and throws otherwise. A connected active call is parked first, and the state
     * moves to UNPARK_STARTED before the pickup request, so later onUnpark events find the unpark
     * sequence already begun.
     */
    private void unpark() {
        synchronized(mLock) {
            if(inState(CallState.PARKED) == false) {
                throw new IllegalStateException(mState.toString());
            }
            parkAnyActiveCall();
            setState(CallState.UNPARK_STARTED);
            mParkedCall.pickup(mExtensionTracker.getExtension(), true, true);
            mExtensionTracker.getDoNotDisturbMessageSender().stopDND(this);
        }
    }
    
    void parkAnyActiveCall() {
        Call activeCall = mExtensionTracker.mCalls.findCall(CallList.CONDITION_ACTIVE_CALL);
        if(activeCall != null && activeCall.inState(CallState.CONNECTED)) {
            activeCall.park();
        }
    }
    
    /**
     * Returns whether a hang-up was issued, not whether it completed. A parked call is hung up
     * through its ParkedCall, otherwise every channel is hung up; FINISHED is reached later, for
     * example by onUnpark while in HANGUP_STARTED.
     */
    public boolean hangup() {
        synchronized(mLock) {
            if(inState(CallState.PARKED)) {
                setState(CallState.HANGUP_STARTED);
                mParkedCall.hangup();
                return true;
            } else if(notInState(CallState.HANGUP_STARTED, CallState.FINISHED)) {
                if(mChannels.isEmpty() == false) {
                    setState(CallState.HANGUP_STARTED);
                    for(ChannelInfo c: mChannels) {
                        c.mChannel.hangup();
                    }
                    return true;
                } else {
                    mLogger.warn("Can not hang up: no channel");
                    return false;
                }
            } else {
                mLogger.warn("Can not hang up, wrong state: " + mState);
                return false;
            }
        }
    }
    
    /**
     * Hang up a call and wait, up to the given timeout, for it to reach
     * the finished state.
     */
    public boolean hangupSync(long timeout, TimeUnit timeUnit) throws InterruptedException {
        final CountDownLatch hangupLatch = new CountDownLatch(1);
        // The listener removes itself on FINISHED; it is removed again below to cover the timeout
        // and failure paths.
        CallListenerAdapter hangupListener = new CallListenerAdapter() {
            @Override
            public void onNewCallState(Call call, CallState newState, CallState oldState) {
                if(newState == CallState.FINISHED) {
                    Call.this.removeListener(this);
                    hangupLatch.countDown();
                }
            }
        };
        // Registered before hangup() so that a FINISHED state reached during that call is still
        // seen.
        addListener(hangupListener);
        if(hangup()) {
            // false here means the timeout passed before FINISHED was reached.
            final boolean finished = hangupLatch.await(timeout, timeUnit);
            removeListener(hangupListener);
            return finished;
        } else {
            removeListener(hangupListener);
            mLogger.warn("Unable to perform sync hang up of call: " + this);
            return false;
        }
    }
    
    public boolean inState(CallState ... states) {
        return mState.isOneOf(states);
    }
    
    public boolean notInState(CallState ... states) {
        return inState(states) == false;
    }
    
    /**
     * Attaches the channel, drops any parked call and moves the call to CONNECTED.
     */
    void reinit(Channel channel) {
        synchronized(mLock) {
            addChannel(channel);
            mParkedCall = null;
            setState(CallState.CONNECTED);
        }
    }
    
    String toString(ParkedCall parkedCall) {
        return String.format(
                "{ callerId: '%s', callerIdName: '%s', channel: '%s'}", 
                parkedCall.getCallerID(), 
                parkedCall.getCallerIDName(), 
                parkedCall.getChannel());
    }
    
    
    public static void keyValueString(StringBuilder sb, String key, Object o) {
        sb.append("  ").append(key).append(": ").append(o).append(",\n");
    }
    
    /**
     * %H prints the Integer's hash code, which is its own value, in upper-case hex, so an identity
     * hash shows as, for example, 0x1B6D3586.
     */
    private void hexKeyValueString(StringBuilder sb, String key, int o) {
        keyValueString(sb, key, String.format("0x%H", o));
    }
   
    
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("{\n");
        keyValueString(s, "to", mCallerId);
        keyValueString(s, "original_callerid", mOriginalCallerId);
        hexKeyValueString(s, "id", System.identityHashCode(this));
        keyValueString(s, "tracker", getExtensionTracker().getExtension().getAnumber());
        keyValueString(s, "direction", mDirection);
        keyValueString(s, "rdnis", mRdnis);
        keyValueString(s, "original_rdnis", mOriginalRdnis);
        keyValueString(s, "state", mState);
        keyValueString(s, "last_link", mLastLinkedChannelName);
        keyValueString(s, "linked", mLinked + "");
        keyValueString(s, "from_queue", isQueueCall() + "");
        keyValueString(s, "pending_queue_call", isPendingQueueCall() + "");
        if(mParkedCall != null) {
            s.append("  ").append("parkedCall").append(":");
            s.append(toString(mParkedCall)).append("\n");
        }
        if(mChannels.isEmpty() == false) {
            s.append("  channels: [");
            for(ChannelInfo channel : mChannels) {
                s.append("\n    ").append(channel).append(",");
            }
            s.append("\n  ]\n");
        }
        s.append("}");
        return s.toString();
    }
   
    public boolean isLinked() {
        return mLinked;
    }
    
    public String getCallerId() {
        return mCallerId;
    }
    
    public String getRdnis() {
        return mRdnis;
    }

    
    /**
     * Repeated values are ignored, so listeners get one onLink or onUnlink per change. Linking
     * moves the call to CONNECTED unless it is already connected or ending, and records the linked
     * channel name; unlinking advances the park sequence. If CallState rejects the move to
     * CONNECTED, setState leaves the state unchanged.
     */
    void setLinked(boolean linked, Channel channel) {
        if(mLinked == linked) {
            return;
        }
        mLogger.info("Link " + (linked ? "UP" : "DOWN"));
        mLinked = linked;
        if(mLinked) {
            if(inState(CallState.CONNECTED, CallState.HANGUP_STARTED, CallState.FINISHED) == false ) {
                setState(CallState.CONNECTED);
            }
            mLastLinkedChannelName = channel.getStringLink();
        } else {
            progressPark();
        }
        if(mLinked) {
            // A queue call that was still ringing when its queue info arrived stops being pending
            // once it links.
            if(mIsPendingQueueCall == PendingQueueCall.TRUE) {
                mIsPendingQueueCall = PendingQueueCall.FALSE;
            }
            mCallListenerProxy.onLink(this);
        } else {
            mCallListenerProxy.onUnlink(this);
        }
    }
    /**
     * A call is in only one state, so each call advances at most one step: PARK_STARTED to
     * PARK_PENDING, or PARK_PENDING to PARKED.
     */
    private boolean progressPark() {
        CallState states[][] = {
                {CallState.PARK_PENDING, CallState.PARKED},
                {CallState.PARK_STARTED, CallState.PARK_PENDING}
        };
        return progress(states);
    }
    

    private boolean progressUnpark() {
        CallState states[][] = {
                {CallState.UNPARK_STARTED, CallState.UNPARK_PENDING},
                {CallState.UNPARK_PENDING, CallState.CONNECTED}
        };
        return progress(states);
    }
    
    /**
     * Returns whether the call was in fromState, even if setState then refused the change.
     */
    private boolean progress(CallState fromState, CallState newState) {
        final boolean result;
        if((result = inState(fromState)) == true) {
            setState(newState);
        }
        return result;
    }
    
    /**
     * Applies the first pair whose from-state matches and stops there.
     */
    private boolean progress(CallState [][] states) {
        boolean result = false;
        for(CallState[] s:states) {
            if((result = progress(s[0], s[1])) == true) {
                break;
            }
        }
        return result;
    }
    
    
    public long getStarttime() {
        return mStartTime;
    }
    
    
    public String getCallerName() {
        Channel channel = mChannels.getRelevantChannel();
        return channel != null ? channel.getCallerIdName() : null;
    }
    
    /**
     * Cancels any pending queue call attempt first. A ringing NEW call is redirected to the own
     * A-number with mPendingSelfRedirect raised, a parked call is unparked, and other states are
     * only logged.
     */
    public void pickup() {
        if(mExtensionTracker.cancelAnyPendingQueueCall()) {
            mLogger.info("Cancelled queue call attempt before picking up call");
        }
        
        if(inState(CallState.NEW)) {
            mPendingSelfRedirect = true;
            redirect(mExtensionTracker.getExtension().getAnumber(), true, false);
        } else if(inState(CallState.PARKED)) {
            unpark();
        } else {
            mLogger.warn("Unable to pickup call in state " + mState);
        }
    }
    
    /**
     * mPendingSelfRedirect is raised before the home client request and afterwards kept only if
     * toggle succeeded. Client errors are logged and give false; without a home client it throws
     * IllegalStateException.
     */
    public boolean toggle() {
        mLogger.info("Toggle call");
        mPendingSelfRedirect = true;
        if(mExtensionTracker.mHomeTopClient == null) {
            throw new IllegalStateException();
        }
        boolean retVal = false;
        try {
            retVal = mExtensionTracker.mHomeTopClient.getHomeUser().newTransfer().toggle();
        } catch(HomeClient.HomeClientException ex) {
            mLogger.warn("sendToMex", ex);
        } catch(HomeClient.HomeClientAuthenticationException ex) {
            mLogger.warn("sendToMex", ex);
        }
        mPendingSelfRedirect = retVal;
        return retVal;
    }
    
    public boolean redirect(String destination, boolean implicitPrefix, boolean useAutoAttendant) {
        return redirect(destination, implicitPrefix, useAutoAttendant, false, false);
    }
    
    /**
     * Behaviour depends on the state. NEW waits for the link and then redirects the ringing
     * channel, CONNECTED does a full redirect, and PARKED redirects the parked call and reports
     * true without checking a result; FINISHED and other states return false.
     */
    public boolean redirect(String destination, boolean implicitPrefix, boolean useAutoAttendant, boolean putOnHold, boolean supportsCallback) {
        final String redirectNumber = Util.addPrefix(destination, implicitPrefix, useAutoAttendant);
        boolean result = false;
        if(inState(CallState.FINISHED) == false) {
            final Channel channel = mChannels.getRelevantChannel();
            if(inState(CallState.NEW)) {
                final boolean linkUp = Util.waitForLink(channel);
                if(linkUp) {
                    result = channel.redirectRinger(redirectNumber, false);
                } else {
                    mLogger.warn("Redirect failed, link never came up");
                }
            } else if(inState(CallState.CONNECTED)) {
                // Delayed redirect is disabled only when the tracker uses callback, the number has
                // no implicit prefix and the caller says callback is supported.
                boolean disableDelayedRedirect = mExtensionTracker.getUseCallback() && !implicitPrefix && supportsCallback; 
                result = channel.redirectFull(redirectNumber, !channel.isIncomingMex(), false, false, true, disableDelayedRedirect, putOnHold);
            } else if(inState(CallState.PARKED)) {
                mParkedCall.redirect(redirectNumber);
                result = true;
            }
        }
        return result;
    }
    
    /**
     * Returns null when there is no relevant channel or the transfer is refused. An
     * IllegalArgumentException from the extension is treated as a missing channel, so the channels
     * are dumped and the call is forced to FINISHED.
     */
    public AttendedTransfer attendedTransfer(String destination) {
        Channel channel = mChannels.getRelevantChannel();
        Extension extension = getExtensionTracker().getExtension();
        
        AttendedTransfer at = null;
        if(channel != null) {
            try {
                 at = extension.attendedTransfer(
                        channel.getUniqueId(),
                        destination,
                        extension.getAnumber());
            } catch (IllegalArgumentException e) {
                mLogger.warn(String.format("Failed to transfer channel with unique ID %s to destination %s", channel.getUniqueId(), destination), e);
                mChannels.dumpChannels();
                mLogger.info("Finishing this call because of a missing channel: " + this);
                setState(CallState.FINISHED);
            }
        } else {
            mLogger.warn("Failed to get relevant channel to transfer to " + destination);
        }
        
        return at;
    }
    
    public boolean isQueueCall() {
        return mIsQueueCall;
    }
    
    public boolean isPicked(){
        return mIsPicked;
    }
    
    public boolean isPendingQueueCall() {
        return mIsPendingQueueCall == PendingQueueCall.TRUE;
    }
    
    public Queue getQueue() {
        return mQueue;
    }
  
    /**
     * Returns a copy of the state history so callers cannot alter it.
     */
    public List<CallState> getStates() {
        return new ArrayList<CallState>(mCallStates);
    }
    
    public static enum Direction {
        IN, 
        OUT
    }

    public ExtensionTracker getExtensionTracker() {
        return mExtensionTracker;        
    }

    /**
     * Tags each log line with the extension's A-number and this call's identity hash, the same
     * value toString shows as id, but in lower case.
     */
    private final DecoratedLogger mLogger = new DecoratedLogger(Call.class) {
        @Override
        protected String getDecoration() {
            return String.format("ext=%s 0x%h", 
                    Call.this.getExtensionTracker().getExtension().getAnumber(),
                    System.identityHashCode(Call.this));
        }    
    };
    
    /**
     * Keeps the previous queue when the name matches no known queue.
     */
    void setQueue(String queueName) {
        Queue q = findQueue(queueName);
        if(q != null) {
            mQueue = q;
        }
    }
    
    /**
     * Scans all queues of the home client without stopping, so if several share the name the last
     * one wins. Returns null when there is no tracker or home client.
     */
    private Queue findQueue(String queueName) {
        Queue result = null;
        if(mExtensionTracker != null && 
                mExtensionTracker.mHomeTopClient != null) {
            for(Queue q : mExtensionTracker.mHomeTopClient.getQueues()) {
                if(q.getName() != null && q.getName().equals(queueName)) {
                    result = q;
                }
            }
        }
        return result;
    }
    
    public String getQueueDescription() {
        return mQueueDescription;
    }
    
    public String getQueueAnumber() {
        return mQueueAnumber;
    }
    
    public String getOriginalCallerId() {
        return mOriginalCallerId;
    }
    
    public String getOriginalRdnis() {
        return mOriginalRdnis;
    }
    
    public CountDownLatch getProgressLatch() {
        return progressLatch;
    }
    
    public String getLastLinkedChannelName() {
        return mLastLinkedChannelName;
    }
    
    public String getOriginalLink() {
        return mChannels.getOriginalLink();
    }
    
    public String getLocalChannelRequester() {
        return mChannels.getLocalChannelRequester();
    }
    
    /**
     * Copies the queue details from the channel and marks this as a queue call. A call that is not
     * yet up when queue info first arrives becomes a pending queue call, which setLinked clears on
     * link. The caller id is then recomputed and listeners get onQueueCallInfo.
     */
    void updateQueueInfo(Channel channel) {
        setQueue(channel.getQueuename());
        mQueueDescription = channel.getQueueDescription();
        mQueueAnumber = channel.getQueueAnumber();
        mOriginalCallerId = channel.getOriginalCallerId();
        mOriginalRdnis = channel.getOriginalRdnis();
        mIsQueueCall = true;
        
        if(mIsPendingQueueCall == PendingQueueCall.UNKNOWN && 
                channel.getState() != Channel.STATE_UP) {
            mIsPendingQueueCall = PendingQueueCall.TRUE;
        }
        
        updateCallerId(channel);
        
        mCallListenerProxy.onQueueCallInfo(this);
        
    }
    
    /**
     * Internal listener registered by the constructor. Only state changes matter to it: it opens
     * progressLatch when this call leaves NEW.
     */
    private final CallListener mCallStateListener = new CallListener() {
        @Override
        public void onOutDial(Call call) {
        }

        @Override
        public void onNewCallerId(Call call) {
        }
        
        @Override
        public void onLink(Call call) {
        }
        
        @Override
        public void onUnlink(Call call) {
        }
                
        @Override
        public void onDial(Call call) {
        }
        
        @Override
        public void onQueueCallInfo(Call call) {
            
        }

        @Override
        public void onNewCallState(Call call, CallState newState, CallState oldState) {
            if(Call.this == call && oldState == CallState.NEW) {
                progressLatch.countDown();
            }
        }
    };
    
    boolean mIsQueueCall;
    boolean mIsPicked;
    /**
     * Tri-state: UNKNOWN until queue info arrives, TRUE for a queue call that was not up at that
     * point, and FALSE once such a call links.
     */
    PendingQueueCall mIsPendingQueueCall;
    Queue mQueue;
    /**
     * Set while pickup or toggle redirects the call to the own extension.
     */
    boolean mPendingSelfRedirect;
    ParkedCall mParkedCall;
    String mLastLinkedChannelName;
    String mCallerId;
    String mRdnis;
    
    static enum PendingQueueCall {
        UNKNOWN, 
        TRUE, 
        FALSE;
    }
    final ChannelInfoList mChannels = 
            new ChannelInfoList(mLogger);
    final CallListenerProxy mCallListenerProxy;
    /**
     * Guards park, unpark, hangup, reinit, onPark and onUnpark; setState uses the Call's own
     * monitor instead.
     */
    final Object mLock = new Object();
    
    private final ExtensionTracker mExtensionTracker;
    private Direction mDirection;
    /**
     * Assigned only in setState after construction; the starting NEW is also the first entry of
     * mCallStates.
     */
    private CallState mState = CallState.NEW;
    private final ArrayList<CallState> mCallStates = new ArrayList<>();
    private boolean mLinked = false;
    String mQueueDescription;
    String mQueueAnumber;
    String mOriginalCallerId;
    private String mOriginalRdnis = null;
    /**
     * Count of one, so it opens once, when the call first leaves NEW.
     */
    private CountDownLatch progressLatch = new CountDownLatch(1);
    private long mStartTime = -1;
    /**
     * Raised by park(); once true, updateCallerId leaves mCallerId alone.
     */
    boolean mCallerIdSet;
}
