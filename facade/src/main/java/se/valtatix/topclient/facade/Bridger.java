/*
 * Joins a parked call to another call's relevant channel on a background daemon thread, allowing
 * at most one bridge in flight at a time. startBridge checks that at least one call is parked,
 * claims the single slot in mOutstandingBridge and hands off to doBridge. doBridge waits for the
 * channel's link, asks the channel to bridge to the parked call and hangs up that channel on
 * success. The callback reports the outcome from the runner thread, or from the caller's thread
 * when the bridge is refused; canBridge reports whether the slot is free.
 */
package se.valtatix.topclient.facade;

import java.util.concurrent.atomic.AtomicInteger;

import se.valtatix.topclient.Channel;
import se.valtatix.topclient.ParkedCall;

public class Bridger {
    /**
     * Receives the result of startBridge; it may run on the bridge-runner thread rather than on
     * the thread that called startBridge.
     */
    public static interface BridgeCallback {
        void onCompleted(boolean success);
    }
    
    Bridger(DecoratedLogger logger) {
        this.mLogger = logger;
    }
    
    public void startBridge(
            final Call firstCall, 
            final Call secondCall, 
            final BridgeCallback bridgeCallback) {
        // True when at least one of the two calls is PARKED; the negated AND is the same as
        // firstParked || secondParked.
        final boolean canBridge = 
                (firstCall.notInState(CallState.PARKED) &&
                secondCall.notInState(CallState.PARKED)) == false;
        if(canBridge) {
            // Incrementing first and then testing for 1 claims the slot atomically: of two
            // concurrent callers only one sees 1, and the other undoes its increment in the else
            // branch.
            final int outstandingBridge = mOutstandingBridge.incrementAndGet();
            if(outstandingBridge == 1) {
                // Run it in separate thread so that the calling method of the bridge
                // does not have to wait for the link req. to finish
                Thread t = new Thread() {
                    {
                        setDaemon(true);
                        setName("bridge-runner");
                    }
                    @Override
                    public void run() {
                        try {
                            final boolean bridgeSuccess = doBridge(firstCall, secondCall);
                            mLogger.info("Bridge was " + (bridgeSuccess ? "successful" : "unsuccessful"));
                            if(bridgeCallback != null) {
                                bridgeCallback.onCompleted(bridgeSuccess);
                            }
                        } finally {
                            // Released in finally so that a throwing doBridge or callback still
                            // frees the slot for canBridge and later bridges.
                            mOutstandingBridge.decrementAndGet();
                        }
                    }
                };
                t.start();
            } else {
                mLogger.warn("Could not start brigde, already running");
                mOutstandingBridge.decrementAndGet();
                if(bridgeCallback != null) {
                    bridgeCallback.onCompleted(false);
                }
            }
        } else {
            mLogger.warn("No parked call, " + firstCall + " vs " + secondCall);
            if(bridgeCallback != null) {
                bridgeCallback.onCompleted(false);
            }
        }
    }
    
    private boolean doBridge(Call firstCall, Call secondCall) {
        boolean result = false;
        ParkedCall parked;
        Channel channel;
        // When both calls are parked the first one is used; the other call supplies the channel
        // that is bridged onto the parked call.
        if(firstCall.inState(CallState.PARKED)) {
            parked = firstCall.mParkedCall;
            channel = secondCall.mChannels.getRelevantChannel();
        } else {
            parked = secondCall.mParkedCall;
            channel = firstCall.mChannels.getRelevantChannel();
        }
        if(parked == null) {
            mLogger.warn("Tried to bridge but there was no parked call");
        } else if(channel == null) {
            mLogger.warn("Tried to bridge but channel was null");
        } else {
            boolean linkUp = Util.waitForLink(channel);
            if(linkUp) {
                boolean success = channel.bridgeRemote(parked);
                if(success) {
                    mLogger.info("Bridged calls");
                    // The local channel is hung up only after bridgeRemote reports success; on
                    // failure it is left untouched.
                    channel.hangup();
                    result = true;
                } else {
                    mLogger.warn("Failed to bridge remote");
                }
            } else {
                 mLogger.info("Link never came up");
            }
        }
        return result;
    }
    
    public boolean canBridge() {
        return mOutstandingBridge.get() == 0;
    }
    
    private final AtomicInteger mOutstandingBridge = new AtomicInteger();
    private final DecoratedLogger mLogger;
}
