/*
 * Records one channel of a call: the hungup, linked and bridge flags, which other classes set, and
 * the time the entry was made. The channel list uses these to sort and log channels.
 */
package se.valtatix.topclient.facade;

import se.valtatix.topclient.Channel;

class ChannelInfo {
    ChannelInfo(Channel channel) {
        mChannel = channel;
    }

    final Channel mChannel;
    final long mCreationTime = System.currentTimeMillis();
    boolean mHungup;
    boolean mLinked;
    boolean mBridge;

    @Override
    public String toString() {
        return "{" + new KeyValueFormatter()
                .add("name", mChannel.getName())
                .add("link", mChannel.getStringLink())
                .add("uniqueid", mChannel.getUniqueId())
                .add("linked", mLinked)
                .add("hungup", mHungup)
                .add("bridge", mBridge)
                .add("creation_time", Util.isoDate(mCreationTime)) + "}";
    }

    /**
     * This is a case-sensitive substring test on the channel name.
     */
    boolean isMexChannel() {
        return mChannel.getName().contains("mex");
    }
}
