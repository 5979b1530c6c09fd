/*
 * Keeps the call and state view of one telephony extension. init attaches two listeners to the
 * Extension, and their channel events feed a CallList. updateState turns the extension's
 * availability and channel states into an ExtensionState and broadcasts it through mListenerProxy
 * only when it changes. placeCall and pick each create their call in the CallList before dialing
 * or answering, then start a watchdog thread that ends the call if it never gets going. init must
 * run before anything that reads the extension, and setHomeTopClient before mex calls or the
 * do-not-disturb sender are used.
 */
package se.valtatix.topclient.facade;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import se.valtatix.eventbus.EventBus;
import se.valtatix.homeapiclient.HomeClient;
import se.valtatix.homeapiclient.dao.Account;
import se.valtatix.hometopclient.HomeTopClient;
import se.valtatix.topclient.AttendedTransfer;
import se.valtatix.topclient.Channel;
import se.valtatix.topclient.Extension;
import se.valtatix.topclient.QueueEntry;
import se.valtatix.topclient.Utils;

public class ExtensionTracker {
    /**
     * Event bus callback type: the constructor asks the bus for a proxy of it, and addRedirectCall
     * publishes through that proxy.
     */
    public interface RedirectCallback {
        @EventBus.Callback
        void onNewDirectRedirect(Call call, String number);
    }

    /**
     * Predicate over one channel, used by countChannels to count UP or non-UP channels for
     * getState.
     */
    private interface ChannelCondition {
        boolean test(Channel c);
    }
    
    /**
     * A listener already present, by equals, is not added a second time.
     */
    public void addListener(ExtensionTrackerListener listener) {
        mListenerProxy.add(listener);
    }
    
    public void removeListener(ExtensionTrackerListener listener) {
        mListenerProxy.remove(listener);
    }
    
    /**
     * Also removes the event bus adapter that the listener proxy registered in its own list, so
     * after this no tracker events reach the bus.
     */
    public void clearListeners() {
        mListenerProxy.clearListeners();
    }
    
    public ExtensionTracker() {
        this(null);
    }
    
    /**
     * With a null bus there is no redirect proxy, so addRedirectCall only logs, and the listener
     * proxy serves registered listeners only. mLogger, mBridger and the pending-outgoing condition
     * are already set by their field initializers when this body runs.
     */
    public ExtensionTracker(EventBus eventBus) {
        mEventBus = eventBus;
        mListenerProxy = new ExtensionTrackerListenerProxy(mEventBus);
        mCalls = new CallList(this, mEventBus);
        mExtensionStateListener = new ExtensionStateListener(this);
        mNewCallListener = new NewCallListener(this);

        if (mEventBus != null) {
            mRedirectCallbackProxy = mEventBus.getProxy(RedirectCallback.class);
        } else {
            mRedirectCallbackProxy = null;
        }
    }
    
    /**
     * Ends every previously known call, then empties the list, so the replay of the extension's
     * current channels below starts from nothing. Listeners get onReconnect before any replayed
     * call arrives. Needs init, since it reads mExtension.
     */
    public void setConnected() {
        mCalls.setState(CallState.FINISHED);

        mConnected = true;

        mCalls.clear();

        mListenerProxy.onReconnect(this);

        for(Channel c : mExtension.getChannels()) {
            // skip incoming mex channels that are not yet active
            if(!c.isIncomingMex() || c.getState() == Channel.STATE_UP) {
                mNewCallListener.onNewCall(c.getUniqueId());
                mExtensionStateListener.onNewCall(c.getUniqueId());
            }
        }
        updateState();
    }
    
    
    /**
     * onDisconnect is sent before the calls are marked FINISHED. With mConnected false, getState
     * now yields UNKNOWN.
     */
    public void setDisconnected() {
        mConnected = false;

        mListenerProxy.onDisconnect(this);

        mCalls.setState(CallState.FINISHED);
        
        updateState();
    }
    
    @Deprecated
    public void hangupMexChannels() {
        // Hangs up every mex channel of every known call; non-mex channels and the call objects
        // stay as they are.
        for (Call call : mCalls) {
            for (ChannelInfo c : call.mChannels) {
                if (c.isMexChannel()) {
                    c.mChannel.hangup();
                }
            }
        }
    }
    
    /**
     * Asks each known call to hang up; what Call.hangup returns is ignored here.
     */
    public void hangupChannels() {
        Util.iterate(mCalls.getCalls(), new Util.Callback<Call>() {
            @Override
            public void onIterate(Call call) {
                call.hangup();
            }
        });
    }

    @Deprecated
    public boolean blindTransfer(String number) {
        // False when there is no active call or the redirect reports failure.
        Call activeCall = mCalls.findCall(CallList.CONDITION_ACTIVE_CALL);
        return (activeCall != null && activeCall.redirect(number, false, false));
    }
    
    /**
     * Counts over the extension's live channel list, not over the tracked calls.
     */
    private int countChannels(ChannelCondition condition) {
        int count = 0;
        for (Channel c : mExtension.getChannels()) {
            if (condition.test(c)) {
                count++;
            }
        }
        
        return count;
    }
    
    /**
     * Not connected gives UNKNOWN; Lync on the phone gives BUSY. Otherwise any UP channel gives
     * BUSY, else any non-UP channel gives RINGING, else AVAILABLE or UNVAILABLE by availability.
     * For a non-user extension that is unavailable the channel counts are skipped, so it reads
     * UNVAILABLE even with an UP channel. Example: user extension, available, one RING channel and
     * no UP channel: active count 0, ringing count 1, result RINGING.
     */
    private ExtensionState getState() {
        boolean available = mExtension.getAvailable();
        ExtensionState result;
        if(!mConnected) {
            result = ExtensionState.UNKNOWN;
        } else if((!mIsUserExtension && !available || countChannels(CONDITION_ACTIVE_CHANNEL) == 0) && !mExtension.getLyncOnThePhone()) {
            if(!mIsUserExtension && !available || countChannels(CONDITION_RINGING_CHANNEL) == 0) {
                if(available) {
                    result = ExtensionState.AVAILABLE;
                } else {
                    result =  ExtensionState.UNVAILABLE;
                }
            } else {
                result = ExtensionState.RINGING;
            }
        } else {
            result = ExtensionState.BUSY;
        }

        return result;
    }

    /**
     * Listeners hear only changes. mCurrentState starts at UNKNOWN, so the first different state
     * computed is broadcast.
     */
    void updateState() {
        ExtensionState newState = getState();
        
        if(newState != mCurrentState) {
            mCurrentState = newState;
            
            mListenerProxy.onNewExtensionState(newState);
        }
    }
    
    /**
     * Recomputes before returning, so this getter may fire onNewExtensionState as a side effect.
     */
    public ExtensionState getCurrentState() {
        updateState();
        return mCurrentState;
    }

    private static final ChannelCondition CONDITION_ACTIVE_CHANNEL = new ChannelCondition() {
        @Override public boolean test(Channel c) {
            return (c.getState() == Channel.STATE_UP);
        }
    };
    

    /**
     * Any state other than UP counts, so a channel in any non-UP state makes getState report
     * RINGING when nothing is UP.
     */
    private static final ChannelCondition CONDITION_RINGING_CHANNEL = new ChannelCondition() {
        @Override public boolean test(Channel c) {
            return (c.getState() != Channel.STATE_UP);
        }
    };
    
    /**
     * May be set only once: a second call throws IllegalStateException, and null throws
     * IllegalArgumentException. The DND sender is built here, so getDoNotDisturbMessageSender
     * returns null until then. The mex extension comes from the home user's account; without one,
     * hasMex stays false.
     */
    public final void setHomeTopClient(HomeTopClient homeTopClient, boolean enableDND) throws HomeClient.HomeClientAuthenticationException, HomeClient.HomeClientException {
        if (mHomeTopClient != null) {
            throw new IllegalStateException("Already set");
        }
        
        if (homeTopClient == null) {
            throw new IllegalArgumentException();
        }

        mHomeTopClient = homeTopClient;
        mDoNotDisturbMessageSender = new DoNotDisturbMessageSender(mHomeTopClient, enableDND);

        Account account = homeTopClient.getHomeUser().getAccount();
        Account.MobileExtension mex = account.getMobileExtension();
        if (mex != null) {
            mMexExtension = mex.getExtension();
        }
    }

    /**
     * Only the first call takes effect; later calls return silently, even with null or a different
     * extension. Registers both listeners that feed channel events into the tracker; stop removes
     * them.
     */
    public void init(Extension extension) {
        if (mExtension != null) {
            return;
        }

        if (extension == null) {
            throw new IllegalArgumentException();
        }

        mExtension = extension;
        mExtension.addExtensionListener(mExtensionStateListener);
        mExtension.addExtensionListener(mNewCallListener);
        mLogger.debug("Initialized Tracker");
    }

    public void setUserExtensionTracker(boolean b) {
        mIsUserExtension = b;
    }

    /**
     * One toString line per known call, used in debug logs.
     */
    String dumpCalls() {
        StringBuilder sb = new StringBuilder();
        for (Call call : mCalls) {
            sb.append(call.toString());
            sb.append("\n");
        }
        
        return sb.toString();
    }

    /**
     * A call blocks picking while it is NEW or CONNECTED, unless it is a pending queue call, and
     * an empty list gives true. Example: one PARKED call plus one pending queue call in NEW gives
     * true.
     */
    public boolean canPick() {
        boolean canPick = true;

        for (Call call : mCalls) {
            canPick &= call.isPendingQueueCall() || !call.inState(CallState.NEW, CallState.CONNECTED);
        }
        
        if (!canPick) {
            mLogger.debug("Can not pick. Known calls: \n" + dumpCalls());
        }
        
        return canPick;
    }
    
    /**
     * Returns null without dialing when disconnected, when destination is null, or while an
     * outgoing call is still NEW. Otherwise it returns the new call even if dialing fails, because
     * mex-path failures are only logged. The call is added before dialing, so further placeCall
     * attempts are refused until it leaves NEW.
     */
    public Call placeCall(String destination, boolean directToVoicemail, boolean overrideDiversion, boolean callUsingMex, boolean autoAnswer) {
        mLogger.debug(
                "Trying to place an outgoing call to " +
                destination +
                " voicemail=" + directToVoicemail +
                " override_diversions=" + overrideDiversion +
                " callUsingMex=" + callUsingMex +
                " autoAnswer=" + autoAnswer +
                " known_calls=" + mCalls.getCalls().size()
                );
        if (!mCalls.getCalls().isEmpty()) {
            mLogger.debug("Known calls " + dumpCalls());
        }
        
        Call result;
        
        if (!isConnected()) {
            mLogger.info("Can not start call, not connected to Top");
            result = null;
        } else if (destination == null) {
            mLogger.info("Tried to make a outgoing call to null");
            result = null;
        } else if (mCalls.findCall(CONDITION_PENDING_OUTGOING) != null) {
            /*
             * Should possibly keep track of any channel with state "RINGING" OUT
             * and set them to "finished" if we suspect that they died.
             */
            mLogger.info("There already was a pending outgoing call, cannot start a new one ");
            result = null;
        } else {
            result = mCalls.createCall(Call.Direction.OUT, false, Call.PendingQueueCall.FALSE);
            
            // Started before dialing, so the NEW call is reaped even if the dial below throws.
            startOutgoingCallWatchdog(result);
            
            // Parking the connected call and cancelling a pending queue call both happen before
            // dialing; the cancel can block this thread for up to 1.5 s.
            parkAnyActiveCall();
            
            cancelAnyPendingQueueCall();
            
            // The mex path dials through the home API and needs setHomeTopClient to have run; the
            // other path dials from the extension itself.
            if (callUsingMex) {
                mLogger.info("Starting outgoing call to '" + destination + "' (mex: " + callUsingMex + ", auto-answer: " + autoAnswer + ")");
                try {
                    if (!mHomeTopClient.getHomeUser().call(
                        destination, callUsingMex, autoAnswer)) {
                        
                        mLogger.warn("Failed to start outgoing call to '" + destination + "'");
                    }
                } catch (Exception e) {
                    mLogger.warn("An error occurred when starting outgoing call to '" + destination + "'", e);
                }
            }else{
                mExtension.call(destination, autoAnswer, directToVoicemail, overrideDiversion, false);
            }
            // The caller id is the dialed destination, set once dialing has been started.
            result.mCallerId = destination;
        }
        return result;
    }
    
    /**
     * Milliseconds, passed to Thread.sleep: 10000 ms is 10 s.
     */
    private static final int PENDING_OUTGOING_TIMEOUT = 10000;
    
    /**
     * Runs as a daemon, so a pending sleep never keeps the JVM alive. After the timeout, a call
     * still NEW is hung up; if hangup reports failure the call is forced to FINISHED, which frees
     * the pending-outgoing guard in placeCall. An interrupt ends the watch with only a log entry.
     */
    private void startOutgoingCallWatchdog(final Call outgoingCall) {
        new Thread() {
            {
                setDaemon(true);
                setName("outgoing-call-reaper");
            }
            
            @Override
            public void run() {
                try {
                    Thread.sleep(PENDING_OUTGOING_TIMEOUT);
                    
                    if (outgoingCall.inState(CallState.NEW)) {
                        mLogger.info("Pending call timeout, outgoing call never happened, hanging up call: " + outgoingCall);
                        
                        if (!outgoingCall.hangup()) {
                            mLogger.warn("Failed to reap outgoing call: " + outgoingCall);
                            
                            // artificially set it to finished
                            outgoingCall.setState(CallState.FINISHED);
                        }
                    }
                } catch (InterruptedException e) {
                    mLogger.warn("Pending outgoing call reaper was interrupted for call: " + outgoingCall, e);
                }
            }
        }.start();
    }
    
    /**
     * Only a CONNECTED active call is parked; an active call in any other state is left alone.
     */
    private void parkAnyActiveCall() {
        Call activeCall = mCalls.findCall(CallList.CONDITION_ACTIVE_CALL);
        if (activeCall != null && activeCall.getState() == CallState.CONNECTED) {
            mLogger.info("An active call exists, parking it " + activeCall);
            activeCall.park();
        }
    }
    
    /**
     * Waits up to 1500 ms for the hangup and returns its result. Returns false when there is no
     * pending queue call or the wait is interrupted.
     */
    boolean cancelAnyPendingQueueCall() {
        Call pendingQueueCall = mCalls.findCall(CallList.CONDITION_PENDING_QUEUE_CALL);
        if (pendingQueueCall != null) {
            mLogger.info("Ongoing queue call attempt being cancelled actively: " + pendingQueueCall);
            
            try  {
                return pendingQueueCall.hangupSync(1500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {
                mLogger.warn("Failed to receive hangup for pending queue call", ex);
                return false;
            }
        }
        
        return false;
    }
    
    /**
     * Prefers the original caller ID and falls back to the entry's current caller ID when that is
     * null.
     */
    private static final String getCallerId(QueueEntry queueEntry){
        String callerId = queueEntry.getOriginalCallerID();
        if( callerId == null ) {
            callerId = queueEntry.getCallerId();
        }
        return callerId;
    }

    /**
     * A null entry throws IllegalArgumentException, and the method returns null when canPick
     * refuses. The call is created and filled from the queue entry before answering. A watchdog
     * then waits up to 5 s for the answer future and up to 5 s more for the call's progress latch.
     * If anything fails, the call is set FINISHED, so a failed pick can take about 10 s to clear.
     */
    public Call pick(final QueueEntry queueEntry, boolean autoAnswer) {
        if (queueEntry == null) {
            throw new IllegalArgumentException();
        }
        final Call call;
        if (canPick()) {
            mLogger.debug("Picking call "+ queueEntry.getCallerId());
            // Stays true while the pending queue call is cancelled and the picked call is created,
            // and is cleared before answer is called.
            mIsPicking.set(true);
            /**
             * FIXME TODO examine if this might make endpoints lose their connection, guess not? 
             */
            cancelAnyPendingQueueCall();
            
            /**
             * FIXME TODO Examine possible race conditions, are disconnects (with pending picks) ever "fully"
             * sent before the reconnect? I think the pick call might be completed after resume, it should definitely be
             * cancelled or completed before it if possible. Simply mark ongoing pick calls as "FINISHED" after all (if any)
             * disconnect is sent, and then sent a new call to engineer?
             */
            call = mCalls.createCall(Call.Direction.IN, true, Call.PendingQueueCall.FALSE);
            call.mIsQueueCall = true;
            call.mIsPicked = true;
            call.mQueue = queueEntry.getQueue();
            call.mRdnis = queueEntry.getRDNIS();
            call.mCallerId = getCallerId(queueEntry);
            call.mCallerIdSet = true;

            mIsPicking.set(false);
            // Answers toward this extension's getAnumber(); only the watchdog below reads the
            // future's result.
            final Future<Boolean> result = queueEntry.answer(mExtension.getAnumber(), autoAnswer);

            Thread pickWatchdog = new Thread() {
                @Override
                public void run() {
                    boolean r = false;
                    boolean isProgressing = false;
                    try {
                        r = result.get(5000, TimeUnit.MILLISECONDS);
                        if (r) {
                            isProgressing = call.getProgressLatch().await(5000, TimeUnit.MILLISECONDS);
                        }
                    } catch (Exception ex) {
                        mLogger.warn("Pick failed",ex);
                    }
                    
                    // Covers a false answer, a timeout or exception in either wait, and a progress
                    // latch that never opened.
                    if (!r || !isProgressing) {
                        mLogger.warn("Failed to pick call (r: " + r + ", isProgressing: " + isProgressing + ")"); 
                        mLogger.warn(Utils.dumpThreads());
                        call.setState(CallState.FINISHED);
                    }
                }
            };

            pickWatchdog.start();
            
        } else {
            mLogger.warn("Could not pick");
            call = null;
        }

        return call;
    }

    @Deprecated
    public AttendedTransfer attendedTransfer(String destination) {
        // Uses the first linked call, and returns null when no call is linked.
        Call call = mCalls.findCall(new Util.Condition<Call>() {
            @Override
            public boolean matches(Call t) {
                return t.isLinked();
            }
        });

        if (call != null) {
            return call.attendedTransfer(destination);
        }

        return null;
    }


    public Bridger getBridger() {
        return mBridger;
    }

    public List<Call> getCalls() {
        // Read-only view of the list mCalls.getCalls returns, not a copy.
        return Collections.unmodifiableList(mCalls.getCalls());
    }
    
    /**
     * Convenience method.
     * 
     * @return the active call
     */
    public Call getLinkedCall() {
        return mCalls.findCall(CallList.CONDITION_ACTIVE_CALL);
    }
    
    /** 
     * Tells wether it is safe to place a call, i.e. 
     * there are no active calls.
     * 
     * @return true if all calls are parked.
     */
    public boolean canPlaceCall() {
        // An empty call list gives true.
        boolean canPlaceCall = true;
        
        for (Call call : mCalls.getCalls()) {
            if (!call.inState(CallState.PARKED)) {
                canPlaceCall = false;
                break;
            }
        }
        
        return canPlaceCall;
    }
    
    public boolean isConnected() {
        return mConnected;
    }
    
    /**
     * Only detaches the two extension listeners; the calls, the connection flag and the listener
     * proxy are left as they are.
     */
    public void stop() {
        mLogger.debug("Stopping...");
        if (mExtension != null) {
            mExtension.removeExtensionListener(mExtensionStateListener);
            mExtension.removeExtensionListener(mNewCallListener);
        }
    }

    /**
     * Returns the first incoming channel in RINGING or RING state, or null. Outgoing channels are
     * skipped whatever their state. Needs init.
     */
    Channel getPickupChannel() {
        Channel pickupChannel = null;
        for (Channel channel : mExtension.getChannels()) {
            if (channel.getDirection() != Channel.Direction.IN){
                continue;
            }
            if(channel.getState() == Channel.STATE_RINGING || channel.getState() == Channel.STATE_RING){
                pickupChannel = channel;
                break;
            }
        }

        return pickupChannel;
    }

    public boolean hasPickupChannel() {
        return (getPickupChannel() != null);
    }

    /**
     * Takes the ringing channel from the other tracker's extension and picks it up to this
     * extension's getAnumber(). Does nothing when the other tracker has no such channel.
     */
    public void callPickup(ExtensionTracker otherTracker) {
        Channel channel = otherTracker.getPickupChannel();
        if (channel != null) {
            channel.pickup(getExtension().getAnumber(), false, true);
        }
    }
    
    /**
     * Publishes on the event bus only: local listeners are not told, and with no bus the redirect
     * is logged and dropped.
     */
    public void addRedirectCall(Call call, String destination) {
        if (mRedirectCallbackProxy != null) {
            mLogger.info("Adding redirected call to " + destination + ": " + call.toString());
            mRedirectCallbackProxy.onNewDirectRedirect(call, destination);
        } else {
            mLogger.warn("Not adding redirected call to " + destination + ": " + call.toString() + " - redirect callback proxy was not set");
        }
    }
    
    public void setLoggingEnabled(boolean enable) {
        mLogger.mEnabled = enable;
    }


    public Extension getExtension() {
        return mExtension;
    }

    public boolean hasMex() {
        return (mMexExtension != null);
    }

    public DoNotDisturbMessageSender getDoNotDisturbMessageSender() {
        return mDoNotDisturbMessageSender;
    }
    
    /**
     * Matches an outgoing call still in NEW; placeCall refuses a new call while any such call
     * exists.
     */
    private Util.Condition<Call> CONDITION_PENDING_OUTGOING = new Util.Condition<Call>() {
        @Override
        public boolean matches(Call call) {
            return call.inState(CallState.NEW) && call.getDirection() == Call.Direction.OUT;
        }
    };
    
    /**
     * Declared before mBridger, whose initializer passes mLogger. Instance initializers run in
     * text order, so moving mBridger above this would hand it null. The prefix is the extension's
     * getAnumber() once init has run.
     */
    protected final DecoratedLogger mLogger = new DecoratedLogger(getClass()) {
        @Override
        protected String getDecoration() {
            return getExtension() != null ? getExtension().getAnumber() : "";
        }
    };

    HomeTopClient mHomeTopClient;
    
    final ExtensionTrackerListenerProxy mListenerProxy;
    
    public void setUseCallback(boolean b) {
        mUseCallback = b;
    }
    
    public boolean getUseCallback() {
        return mUseCallback;
    }

    /**
     * Written only by pick in the code here; package-visible.
     */
    final AtomicBoolean mIsPicking = new AtomicBoolean(false);
    final CallList mCalls;
    private String mMexExtension;
    private Extension mExtension;
    private ExtensionState mCurrentState = ExtensionState.UNKNOWN;
    private final EventBus mEventBus;
    private final ExtensionStateListener mExtensionStateListener;
    private final NewCallListener mNewCallListener;
    private final Bridger mBridger = new Bridger(mLogger);


    /**
     * Starts true, so getState reports real states before any setConnected or setDisconnected.
     */
    private boolean mConnected = true;

    private boolean mIsUserExtension;
    
    private DoNotDisturbMessageSender mDoNotDisturbMessageSender;
    private boolean mUseCallback = false;
    private final RedirectCallback mRedirectCallbackProxy;
}
