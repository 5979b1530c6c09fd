/*
 * Keeps the home top client's queues in do-not-disturb while tracked calls are parked. startDND
 * records the call, and if no tracked call is parked yet, it starts a daemon thread. That thread
 * sends a 5000 ms DND to every queue this extension is logged into, waits briefly for the
 * acknowledgements, parks the channel, and then resends every 4000 ms while any tracked call is in
 * PARKED state. stopDND drops a call and, once none remain, sends a zero-length DND. The
 * tracked-call list and the enable flag are shared between caller threads and the DND thread.
 */
package se.valtatix.topclient.facade;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.hometopclient.HomeTopClient;
import se.valtatix.topclient.BooleanOperationResult;
import se.valtatix.topclient.Channel;
import se.valtatix.topclient.Queue;
import se.valtatix.topclient.QueueMember;

public class DoNotDisturbMessageSender {

    private static final int DND_DURATION_IN_MS = 5000;
    /**
     * Resending this long before expiry keeps DND continuous: the loop aims to resend 5000 - 1000
     * = 4000 ms after each previous send.
     */
    private static final int DND_OVERLAP_IN_MS = 1000;
    /**
     * Total budget in ms for all acknowledgements of one awaited send, shared across queues rather
     * than given to each queue.
     */
    private static final int MAX_WAITING_TIME = 1000;
    /**
     * Static, so it is shared by all instances; it is used only to number thread names.
     */
    private static final AtomicInteger NBR_DND_THREADS = new AtomicInteger(0);
    private final static Logger LOGGER = LoggerFactory.getLogger(DoNotDisturbMessageSender.class);

    private final HomeTopClient mTopClient;
    /**
     * Calls passed to startDND and not yet stopped; copy-on-write so the DND thread can iterate it
     * while other threads add or remove calls.
     */
    private final CopyOnWriteArrayList<Call> mInactiveCalls = new CopyOnWriteArrayList<>();
    /**
     * Guards the parked check together with the add in startDND.
     */
    private final Object mLock = new Object();

    private boolean mSendDND = false;
    
    public DoNotDisturbMessageSender(HomeTopClient topClient, boolean enableDND) {
        mTopClient = topClient;
        mSendDND = enableDND;
    }
    
    /**
     * Does nothing while disabled. Otherwise it asks each queue where this extension is logged in
     * to set DND for duration ms. With awaitDNDReceived it then blocks up to MAX_WAITING_TIME in
     * total for the acknowledgements, logging failures rather than throwing them.
     */
    private void sendDND(int duration, boolean awaitDNDReceived) {
        if(mSendDND) {
            LOGGER.info("Sending DND with duration: " + duration + " ms");
            // Copied so the loop below is unaffected by later changes to the client's queue list.
            List<Queue> queues = new ArrayList<>(mTopClient.getQueues());
            if(!queues.isEmpty()) {
                List<BooleanOperationResult> dndReceivedList = new ArrayList<>();
                for(Queue queue : queues) {
                    if(isLoggedIn(queue)) {                    
                        dndReceivedList.add((BooleanOperationResult) queue.setDnd(duration));
                    }
                }
                
                if(awaitDNDReceived) {
                    try {
                        long startTime = System.currentTimeMillis();
                        // The remaining budget shrinks with each result: if the first answer takes
                        // 700 ms, the next may wait only 300 ms; once the budget is negative, the
                        // remaining results are not checked.
                        for(BooleanOperationResult dndReceived : dndReceivedList) {
                            long timePassed = System.currentTimeMillis() - startTime;
                            long timeToWait = MAX_WAITING_TIME - timePassed;
                            if(timeToWait < 0) {
                                throw new TimeoutException();
                            } else {
                                Boolean isReceived = dndReceived.get(timeToWait, TimeUnit.MILLISECONDS);
                                if(!isReceived) {
                                    LOGGER.warn("DND was not received (action id: " + dndReceived.getActionId() + ")");
                                }
                            }
                        }
                    } catch (InterruptedException e) {
                        LOGGER.warn("Interrupted while waiting for top to receive DND", e);
                    } catch (ExecutionException e) {
                        LOGGER.warn("While waiting for top to receive DND", e);
                    } catch (TimeoutException e) {
                        LOGGER.warn("Timed out while waiting for top to receive DND", e);
                    }
                }
            }
        }
    }
    
    /**
     * True only if this extension's A-number is non-null and matches a logged-in member of the
     * queue; queues that fail this get no DND.
     */
    private boolean isLoggedIn(Queue queue) {
        boolean isLoggedIn = false;
        String loggedInAnumber = mTopClient.getMyExtension().getAnumber();
        if(loggedInAnumber != null) {
            for(QueueMember member : queue.getMembers()) {
                if(member.isLoggedin() && loggedInAnumber.equals(member.getAnumber())) {
                    isLoggedIn = true;
                }
            }
        }
        return isLoggedIn;
    }
    
    /**
     * With a null call, the channel is just parked, with no tracking and no DND.
     */
    public void startDND(final Call call, final Channel channelToPark) {
        boolean startDND = true;
        
        synchronized (mLock) {
            startDND = !hasParkedCalls() && call != null;
            if(call != null) {
                mInactiveCalls.add(call);
            }
        }
        
        if(startDND) {
            new Thread() {
                {
                    // Daemon so this loop does not keep the JVM alive; the name takes the next
                    // value of the shared counter.
                    setDaemon(true);
                    setName("DND-message-thread-" + NBR_DND_THREADS.getAndIncrement());
                }

                @Override
                public void run() {
                    LOGGER.info("Starting DND thread: " + getName());
                    
                    AtomicLong timeBeforeSend = new AtomicLong(System.currentTimeMillis());
                    // The first DND is sent and awaited before parking, so the queues are in DND,
                    // or the wait has run out, by the time the call is parked.
                    sendDND(DND_DURATION_IN_MS, true);
                    channelToPark.park();
                    try {
                        // Resend DND slightly before the previous one expires while calls are parked
                        do {
                            // Example: if sending and parking took 1200 ms, the thread sleeps 4000
                            // - 1200 = 2800 ms; if they took over 4000 ms, it resends at once and
                            // logs a warning.
                            long timePassed = System.currentTimeMillis() - timeBeforeSend.get();
                            long timeToWait = (DND_DURATION_IN_MS - DND_OVERLAP_IN_MS) - timePassed;
                            if(timeToWait > 0) {
                                Thread.sleep(timeToWait);
                            } else {
                                LOGGER.warn("Too long time passed between sending of DND messages (time to wait was " + timeToWait + " ms)");
                            }
                            // The time is taken before the resend, so the next interval counts
                            // from the start of this send.
                            timeBeforeSend.set(System.currentTimeMillis()); 
                            // Checked again after sleeping, since tracked calls may have left
                            // PARKED state or been removed meanwhile; the loop ends once none are
                            // parked.
                            if(hasParkedCalls()) {
                                sendDND(DND_DURATION_IN_MS, false);
                            }
                        } while(hasParkedCalls());
                    } catch (InterruptedException e) {
                        LOGGER.warn("DND message thread was interrupted", e);
                    } finally {
                        LOGGER.info("Stopping DND thread: " + getName());
                    }
                }
            }.start();
        } else {
            // A tracked call is already parked, so no new thread is started and the channel is
            // parked directly.
            channelToPark.park();
        }
    }
    
    /**
     * Removing an untracked call changes nothing, but if the list is then empty, a zero-duration
     * DND is still sent.
     */
    public void stopDND(Call call) {
        LOGGER.info("Stopping DND for call: " + call.toString());
        mInactiveCalls.remove(call);
        if(mInactiveCalls.isEmpty()) {
            // Sent without waiting for acknowledgement; the DND thread is not stopped here but
            // ends when its parked check finds nothing.
            sendDND(0, false);
        }
    }
    
    /**
     * Scans a snapshot of the list and stops at the first call in PARKED state; an empty list
     * gives false.
     */
    private boolean hasParkedCalls() {
        boolean hasParkedCalls = false;
        for(ListIterator<Call> iterator = mInactiveCalls.listIterator(); iterator.hasNext();) {
            Call call = iterator.next();
            if(call.inState(CallState.PARKED)) {
                hasParkedCalls = true;
                break;
            }
        }
        return hasParkedCalls;        
    }
    
    /**
     * Affects only later sends; a running DND thread keeps looping, but its sends do nothing while
     * disabled.
     */
    public void enableDND(boolean enable) {
        if(enable) {
            LOGGER.info("Enabling DND messages");
            mSendDND = true;
        } else {
            LOGGER.info("Disabling DND messages");
            mSendDND = false;
        }
    }
}
