/*
 * Builds one line of "key: value" pairs through chained add calls.
 */
package se.valtatix.topclient.facade;

/**
 * Formats pairs as "key: value", joined by ", ".
 */
class KeyValueFormatter {

    KeyValueFormatter add(String key, Object value) {
        // The separator goes only before the second and later pairs: add("a", 1).add("b", null)
        // gives "a: 1, b: null".
        if (mBuilder.length() > 0) {
            mBuilder.append(", ");
        }
        mBuilder.append(key).append(": ").append(value);
        return this;
    }

    @Override
    public String toString() {
        return mBuilder.toString();
    }

    private final StringBuilder mBuilder = new StringBuilder();
}
