/*
 * Generic listener registry: add skips a listener already present by equals. The copy-on-write
 * list means changes made during iteration never throw ConcurrentModificationException.
 */
package se.valtatix.topclient.facade;

import java.util.concurrent.CopyOnWriteArrayList;

abstract class ListenerProxy<T> {
    void iterate(Util.Callback<T> callbackHandler) {
        Util.iterate(mListeners, callbackHandler);
    }
    
    void add(T listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }
    
    void remove(T listener) {
        mListeners.remove(listener);
    }
    
    public void clearListeners() {
        mListeners.clear();
    }

    private final CopyOnWriteArrayList<T> mListeners = new CopyOnWriteArrayList<T>();
}
