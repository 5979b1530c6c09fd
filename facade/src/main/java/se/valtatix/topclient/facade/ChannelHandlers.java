/*
 * Tries to attach a new channel to an existing call by running three handlers in a fixed order:
 * plain association, pickup of a call waiting to be unparked, then a pending redirect to self. The
 * first handler that finds a call wins and the rest are skipped. runHandlers returns false when no
 * handler matches.
 */
package se.valtatix.topclient.facade;

import se.valtatix.topclient.Channel;

/** Class to process new/unknown channels */
public class ChannelHandlers {

    ChannelHandlers(DecoratedLogger logger, CallList calls) {
        mLogger = logger;
        mCalls = calls;
    }

    private abstract class ChannelHandler implements Util.Condition<Call> {
        protected Channel mChannel;
        final String mLogMsg;
        ChannelHandler(String logMsg) {
            mLogMsg = logMsg;
        }
        /**
         * The channel is kept in a field so that matches, which only receives a call, can use it.
         * Because matches both tests a call and acts on it, a found call has already been changed
         * when the log line is written.
         */
        boolean handle(Channel c) {
            mChannel = c;
            boolean result = mCalls.findCall(this) != null;
            if (result) {
                mLogger.info(mLogMsg + "(" + c.getName() + ")");
            }
            return result;
        }
    }

    boolean runHandlers(Channel c) {
        boolean result = false;
        for (ChannelHandler channelHandler : mChannelHandlers) {
            result = channelHandler.handle(c);
            if (result)
                break;
        }
        return result;
    }

    private ChannelHandler[] mChannelHandlers = {
            new ChannelHandler("Associated channel with existing call") {
                @Override
                public boolean matches(Call call) {
                    return call.associate(mChannel);
                }
            },

            new ChannelHandler("Picked up an unparked call") {
                @Override
                public boolean matches(Call call) {
                    boolean result = call.inState(CallState.UNPARK_PENDING);
                    if (result) {
                        call.onUnpark(mChannel);
                    }
                    return result;
                }
            },

            new ChannelHandler("Found a redirect to self") {
                @Override
                public boolean matches(Call call) {
                    boolean result = call.mPendingSelfRedirect;
                    if (result) {
                        // The flag is cleared before reinit, so the call no longer counts as
                        // waiting for a redirect to self.
                        call.mPendingSelfRedirect = false;
                        call.reinit(mChannel);
                    }
                    return result;
                }
            },
    };

    private final DecoratedLogger mLogger;
    private final CallList mCalls;
}
