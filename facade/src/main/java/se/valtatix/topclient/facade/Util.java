/*
 * Static helpers for the facade: building a dial prefix, searching and walking collections through
 * the Condition and Callback interfaces, identity lookup in arrays, and polling a Channel until it
 * reports a link.
 */
package se.valtatix.topclient.facade;

import java.text.SimpleDateFormat;
import java.util.Collection;

import se.valtatix.topclient.Channel;

class Util {

    public interface Condition<T> {

        /**
         * 
         * @param object
         * @return true if object matches this condition
         */
        boolean matches(T object);

    }

    public interface Callback<T> {

        void onIterate(T object);

    }

    /**
     * Voicemail wins over the diversion override: both true gives "*59*" followed by the number,
     * and both false returns the number unchanged.
     */
    public static String addPrefix(String anumber, boolean overrideDiversion, boolean toVoicemail) {
        return getPrefix(overrideDiversion, toVoicemail) + anumber;
    }

    private static String getPrefix(boolean overrideDiversion, boolean toVoicemail) {
        String nbrPrefix = "";
        if (toVoicemail) {
            nbrPrefix = "*59*";
        } else if (overrideDiversion) {
            nbrPrefix = "*60*";
        }
        return nbrPrefix;
    }

    /**
     * Returns null for an empty collection or when nothing matches, so a matching null element
     * looks the same as no match.
     */
    public static <E> E findFirst(Collection<E> collection, Condition<E> condition) {
        E result = null;
        for (E object : collection) {
            if (condition.matches(object)) {
                result = object;
                break;
            }
        }
        return result;
    }

    /**
     * Reports false when the only matching element is null.
     */
    public static <E> boolean exists(Collection<E> collection, Condition<E> condition) {
        return Util.findFirst(collection, condition) != null;
    }

    public static <E> void iterate(Collection<E> collection, Callback<E> callback) {
        for (E object : collection) {
            callback.onIterate(object);
        }
    }

    /**
     * Compares by identity (==), not equals; an empty array gives false.
     */
    public static <E> boolean contains(E[] array, E object) {
        boolean result = false;
        for (E comparable : array) {
            result = comparable == object;
            if (result) {
                break;
            }
        }
        return result;
    }

    /**
     * The channel counts as linked if any of the three link getters, checked in order, returns
     * non-null.
     */
    static boolean hasLink(Channel channel) {
        String link = channel.getStringLink();
        if (link == null) {
            link = channel.getStrPreLink();
            if (link == null) {
                link = channel.getRequestedChannel();
            }
        }
        return link != null;
    }

    /**
     * Wait max 2 seconds for the link to be set up.
     *
     * @param channel
     * @return true if there is a link.
     */
    public static boolean waitForLink(Channel channel) {
        int i = 0;
        // Checks up to 20 times, sleeping 100 ms after each miss (about 2 s). An interrupt
        // restores the flag and stops early, and the link is checked once more after the loop.
        do {
            if (!hasLink(channel)) {
                try {
                    Thread.sleep(100);
                    // continue waiting
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            } else {
                break;
            }
        } while (++i < 20);
        return hasLink(channel);
    }

    public static String isoDate(long timestamp) {
        // Formats in the JVM's default time zone; the Z pattern writes the offset without a colon,
        // such as +0100.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(timestamp);
    }

}
