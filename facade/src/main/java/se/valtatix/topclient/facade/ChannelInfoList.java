/*
 * Tracks the channels of one call and picks the one that matters most. Entries are created on
 * first lookup by getChannelInfo and are never removed here. getRelevantChannel sorts the list in
 * place, which also sets the order in which the link and requester lookups scan.
 */
package se.valtatix.topclient.facade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import se.valtatix.topclient.Channel;

class ChannelInfoList implements Iterable<ChannelInfo> {

    ChannelInfoList(DecoratedLogger logger) {
        mLogger = logger;
    }

    /**
     * Returns null for an empty list. Each call changes the stored order and logs the whole list.
     */
    Channel getRelevantChannel() {
        Collections.sort(mChannels, COMPARATOR);
        dumpChannels();
        return !mChannels.isEmpty() ? mChannels.get(0).mChannel : null;
    }

    void dumpChannels() {
        // Log all known channels and the state they are in.
        StringBuilder sb = new StringBuilder("Known channels: \n");
        for (ChannelInfo c : mChannels) {
            sb.append("  ").append(c).append("\n");
        }
        mLogger.info(sb.toString());
    }

    /**
     * Returns the pre-link of the first channel, in the current order, that has one, or null if
     * none does.
     */
    public String getOriginalLink() {
        String originalLink = null;
        for (ChannelInfo c : mChannels) {
            if (c.mChannel.getStrPreLink() != null) {
                originalLink = c.mChannel.getStrPreLink();
                break;
            }
        }
        return originalLink;
    }

    public String getLocalChannelRequester() {
        String localChannelRequester = null;
        for (ChannelInfo c : mChannels) {
            if (c.mChannel.getLocalChannelRequester() != null) {
                localChannelRequester = c.mChannel.getLocalChannelRequester();
                break;
            }
        }
        return localChannelRequester;
    }

    /**
     * Matches by identity, not equals. If no entry exists, one is created and appended, so a
     * lookup also registers the channel.
     */
    ChannelInfo getChannelInfo(Channel channel) {
        ChannelInfo result = null;
        for (ChannelInfo channelInfo : this.mChannels) {
            if (channelInfo.mChannel == channel)
                result = channelInfo;
        }
        if (result == null) {
            result = new ChannelInfo(channel);
            this.mChannels.add(result);
        }
        return result;
    }

    /**
     * Counts the channels other than this one that have not hung up. The result is true when there
     * are none, including for an empty list or a channel that is not in the list.
     */
    boolean isLastChannel(Channel channel) {
        int liveChannels = 0;
        for (ChannelInfo channelInfo : this.mChannels) {
            if (channelInfo.mChannel != channel && channelInfo.mHungup == false)
                liveChannels++;
        }
        return liveChannels == 0;
    }

    public boolean isEmpty() {
        return mChannels.isEmpty();
    }

    /**
     * Orders linked before unlinked, then live before hung up, then non-bridge before bridge, and
     * last by channel state, highest first. For example, comparing state 4 as lhs with state 6
     * gives 6 - 4 = 2, so the state 6 channel comes first.
     */
    private static final Comparator<ChannelInfo> COMPARATOR = new Comparator<ChannelInfo>() {
        @Override
        public int compare(ChannelInfo lhs, ChannelInfo rhs) {
            int result;
            if (lhs.mLinked && ! rhs.mLinked) {
                result = -1;
            }
            else if (rhs.mLinked && ! lhs.mLinked) {
                result = 1;
            }
            else if (lhs.mHungup && ! rhs.mHungup) {
                result = 1;
            }
            else if (! lhs.mHungup && rhs.mHungup) {
                result = -1;
            }
            else if (lhs.mBridge && ! rhs.mBridge) {
                result = 1;
            }
            else if (! lhs.mBridge && rhs.mBridge) {
                result = -1;
            }
            else {
                result = rhs.mChannel.getState() - lhs.mChannel.getState();
            }
            return result;
        }
    };

    @Override
    public Iterator<ChannelInfo> iterator() {
        return mChannels.iterator();
    }

    private final List<ChannelInfo> mChannels = new ArrayList<>();
    private final DecoratedLogger mLogger;
}
