/*
 * Stand-in for the maker's HomeTopClient, which can't be had here: a real TopClient that also knows the
 * logged-in user's home account, whose requests its HomeClient stand-in does through this connection.
 */
package se.valtatix.hometopclient;

import se.valtatix.homeapiclient.HomeClient;
import se.valtatix.homeapiclient.dao.Account;
import se.valtatix.topclient.Extension;
import se.valtatix.topclient.TopClientAdaptor;

public class HomeTopClient extends TopClientAdaptor {

    private final HomeClient mHomeUser;

    /** @param mobileExtension the number of the user's mobile extension, or null when there is none */
    public HomeTopClient(String mobileExtension) {
        mHomeUser = new HomeClient(this, new Account(mobileExtension));
    }

    /** The extension of the logged-in user. */
    public Extension getMyExtension() {
        return getExtension(getTopConnection().getId());
    }

    public HomeClient getHomeUser() {
        return mHomeUser;
    }
}
