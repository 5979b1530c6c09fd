/*
 * Stand-in for the maker's home account API client, which can't be had here. The home API server is
 * not rebuilt: this stand-in does the user's requests through the user's TOP connection instead.
 */
package se.valtatix.homeapiclient;

import se.valtatix.homeapiclient.dao.Account;
import se.valtatix.hometopclient.HomeTopClient;
import se.valtatix.topclient.Channel;
import se.valtatix.topclient.Extension;

public class HomeClient {

    public static class HomeClientException extends Exception {
        public HomeClientException(String message) {
            super(message);
        }
    }

    public static class HomeClientAuthenticationException extends Exception {
        public HomeClientAuthenticationException(String message) {
            super(message);
        }
    }

    /** Moves the user's ongoing call between the desk phone and the mobile extension. */
    public class Transfer {
        public boolean toggle() throws HomeClientException, HomeClientAuthenticationException {
            Extension extension = mTopClient.getMyExtension();
            Account.MobileExtension mex = mAccount.getMobileExtension();
            if (extension == null || mex == null) {
                return false;
            }
            for (Channel channel : extension.getChannels()) {
                if (channel.getStringLink() != null) {
                    return channel.redirectFull(mex.getExtension(), true);
                }
            }
            return false;
        }
    }

    private final HomeTopClient mTopClient;
    private final Account mAccount;

    public HomeClient(HomeTopClient topClient, Account account) {
        mTopClient = topClient;
        mAccount = account;
    }

    public Account getAccount() throws HomeClientException, HomeClientAuthenticationException {
        return mAccount;
    }

    /** Lets the user's extension call the destination; false while the extension is unknown. */
    public boolean call(String destination, boolean mex, boolean autoAnswer) {
        Extension extension = mTopClient.getMyExtension();
        if (extension == null) {
            return false;
        }
        extension.call(destination, autoAnswer, false, false, mex);
        return true;
    }

    public Transfer newTransfer() {
        return new Transfer();
    }
}
