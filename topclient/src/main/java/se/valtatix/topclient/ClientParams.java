/*
 * Collects client parameters as enum-keyed string values and copies them into a Message as
 * headers. All access goes through the map's own lock, so add, prepareMessageHeaders and
 * hasMapping may be called from different threads.
 */
package se.valtatix.topclient;

import java.util.HashMap;
import java.util.Map;

public class ClientParams {
    
    /**
     * Every read and write synchronizes on this map, because a plain HashMap is not safe for
     * concurrent use.
     */
    private final Map<ClientParam, String> mClientParams = new HashMap<>();

    public enum ClientParam {

        SKIP_EXTENSION_PROFILES ("SkipExtensionProfiles"),
        INCLUDE_EXTENSIONS_WITHOUT_SIP_USER ("IncludeExtensionsWithoutSIPUser"),
        OPERATOR_CLIENT_TYPE ("OperatorClientType"),
        USE_NUMBER_INFO ("UseNumberInfo");
        
        private String mText;
        ClientParam(String text) {
            mText = text;
        }
        /**
         * This text becomes the header name; for example, USE_NUMBER_INFO is written as
         * "UseNumberInfo".
         */
        public String toString() {
            return mText;
        }
    }
    
    public enum ParamValue {

        TRUE ("true"),
        FALSE ("false");

        private String mText;
        ParamValue(String text) {
            mText = text;
        }
        public String toString() {
            return mText;
        }
    }
    
    /**
     * Adding a key a second time replaces its earlier value; null keys or values throw.
     */
    public void add(ClientParam clientParam, String value) {
        if (clientParam == null || value == null) {
            throw new IllegalArgumentException("Parameter key or value cannot be null");
        }
        synchronized (mClientParams) {
            mClientParams.put(clientParam, value);
        }
    }
    
    /**
     * A null message is ignored; otherwise each stored pair is set as a header, replacing any
     * header already there with that name.
     */
    public void prepareMessageHeaders(Message message) {
        if (message != null) {
            synchronized (mClientParams) {
                for (Map.Entry<ClientParam, String> cp : mClientParams.entrySet()) {
                    message.setHeader(cp.getKey().toString(), cp.getValue());
                }
            }
        }
    }
    
    /**
     * Exact, case-sensitive match: after add(USE_NUMBER_INFO, "true"), passing
     * ParamValue.TRUE.toString() returns true, but "TRUE" returns false. A missing key or a null
     * argument returns false.
     */
    public boolean hasMapping(ClientParam clientParam, String value) {
        if (clientParam == null || value == null) {
            return false;
        }
        synchronized (mClientParams) {
            String val = mClientParams.get(clientParam);
            return value.equals(val);            
        }
    }

}
