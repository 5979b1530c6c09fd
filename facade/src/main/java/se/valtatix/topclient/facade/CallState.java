/*
 * Lists the stages of a call and the table of allowed changes between them. canTransition answers
 * by scanning that table.
 */
package se.valtatix.topclient.facade;

public enum CallState {
    NEW,
    CONNECTED,
    PARK_STARTED,
    PARK_PENDING,
    PARKED,
    UNPARK_STARTED,
    UNPARK_PENDING,
    HANGUP_STARTED,
    FINISHED
    ;

    boolean canTransition(CallState to) {
        return validTransition(this, to);
    }

    /**
     * Each row is a from-to pair. FINISHED can be reached from every other state and has no way
     * out. PARKED returns to CONNECTED only through UNPARK_STARTED and UNPARK_PENDING.
     */
    static final CallState[][] TRANSITIONS = {
            {NEW, CONNECTED},
            {NEW, HANGUP_STARTED},
            {NEW, FINISHED},

            {CONNECTED, HANGUP_STARTED},
            {CONNECTED, FINISHED},
            {CONNECTED, PARK_STARTED},

            {PARK_STARTED, FINISHED},
            {PARK_STARTED, PARK_PENDING},

            {PARK_PENDING, FINISHED},
            {PARK_PENDING, PARKED},

            {PARKED, FINISHED},
            {PARKED, UNPARK_STARTED},
            {PARKED, HANGUP_STARTED},

            {UNPARK_STARTED, FINISHED},
            {UNPARK_STARTED, UNPARK_PENDING},

            {UNPARK_PENDING, FINISHED},
            {UNPARK_PENDING, CONNECTED},

            {HANGUP_STARTED, FINISHED},
    };

    /**
     * A linear scan that stops at the first matching row. Any pair not listed gives false,
     * including a state to itself or, for example, CONNECTED to PARKED.
     */
    private static boolean validTransition(CallState from, CallState to) {
        boolean result = false;
        for (CallState[] transition : TRANSITIONS) {
            result = transition[0] == from && transition[1] == to;
            if (result)
                break;
        }
        return result;
    }

    public boolean isOneOf(CallState... states) {
        return Util.contains(states, this);
    }
}
