/*
 * Stand-in for the maker's home account API data object: only the user's mobile extension.
 */
package se.valtatix.homeapiclient.dao;

public class Account {

    public static class MobileExtension {
        private final String mExtension;

        public MobileExtension(String extension) {
            mExtension = extension;
        }

        public String getExtension() {
            return mExtension;
        }
    }

    private final MobileExtension mMobileExtension;

    /** @param mobileExtension the number of the user's mobile extension, or null when there is none */
    public Account(String mobileExtension) {
        mMobileExtension = mobileExtension != null ? new MobileExtension(mobileExtension) : null;
    }

    public MobileExtension getMobileExtension() {
        return mMobileExtension;
    }
}
