/*
 * Enumerates an extension's possible states and offers a varargs membership test.
 */
package se.valtatix.topclient.facade;

public enum ExtensionState {
    UNKNOWN,
    AVAILABLE,
    UNVAILABLE,
    BUSY,
    RINGING;

    public boolean isOneOf(ExtensionState... states) {
        return Util.contains(states, this);
    }
}
