/*
 * Callbacks for redirect updates and newly seen profiles on a T.
 */
package se.valtatix.topclient;

public interface RedirectListener<T> {
	
	void onNewRedirects(T obj);

	void onNewProfile(T obj, Profile profile);
	
}
