/*
 * Follows one extension number on a TopConnection and turns its profile and redirect events into
 * callbacks for registered ReferListeners. The constructor subscribes to two event keys built from
 * the number. A profile event builds a fresh Profile, passes it to addProfile and notifies
 * listeners only when that call returns true. A redirect event is handed to parseRedirects and
 * then always notifies. destroy drops every listener and unsubscribes both keys.
 */
package se.valtatix.topclient;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class Refer extends Redirectable {

  /**
   * Empty implementations of both callbacks, so a subclass overrides only the ones it needs.
   */
  public static class ReferListenerAdapter implements ReferListener {
    @Override
    public void onNewProfile(Refer refer, Profile profile) {}

    @Override
    public void onNewRedirects(Refer refer) {}
  }

  public interface ReferListener extends RedirectListener<Refer> {

  }


  private final TopConnection topConnection;

  /**
   * Starts at -1 until setPosition is called. The AtomicInteger makes a set on one thread visible
   * to a get on another.
   */
  private final AtomicInteger position = new AtomicInteger(-1);
  private final String anumber;
  private final String description;

  /**
   * Both key arrays are kept so that destroy can unregister exactly the keys the constructor
   * registered.
   */
  private final String[] eventProfile;
  private final String[] eventRedirects;
  /**
   * Notification loops iterate over a snapshot, so a listener can add or remove listeners during a
   * callback without a ConcurrentModificationException.
   */
  private final CopyOnWriteArrayList<ReferListener> referListeners = new CopyOnWriteArrayList<ReferListener>();

  private boolean found = false;

  public Refer(TopConnection tc, String anumber, String description) {
    this.anumber = anumber;
    this.description = description;
    this.topConnection = tc;
    eventProfile = new String[] { "Event", "Profile", "Extension", anumber };
    eventRedirects = new String[] { "Event", "Redirects", "Extension", anumber };
    topConnection.registerEventListener(eventProfile, new TopEventListener() {
      // Synchronized on this listener object, so profile events for this extension are handled one
      // at a time and listeners hear about each accepted profile in order.
      public synchronized void trigger(Message msg) {
        Profile profile = new Profile(anumber);
        profile.updateFromMessage(msg);
        if (addProfile(profile))
          onNewProfile(profile);
      }
    });
    topConnection.registerEventListener(eventRedirects, new TopEventListener() {
      // Runs on every redirect event, whatever parseRedirects found, and is not synchronized with
      // the profile handler.
      public void trigger(Message msg) {
        parseRedirects(msg);
        onNewRedirects();
      }
    });

  }

  private void onNewProfile(Profile profile) {
    for (ReferListener rl : referListeners)
      rl.onNewProfile(this, profile);
  }

  private void onNewRedirects() {
    for (ReferListener rl : referListeners)
      rl.onNewRedirects(this);

  }

  public boolean addReferListener(ReferListener referListener) {
    return referListeners.add(referListener);
  }

  public boolean removeReferListener(ReferListener referListener) {
    return referListeners.remove(referListener);
  }

  public void setPosition(int position) {
    this.position.set(position);
  }

  public int getPosition() {
    return position.get();
  }

  public String getAnumber() {
    return anumber;
  }

  public String getDescription() {
    return description;
  }



  protected final boolean isFound() {
    return found;
  }

  protected final void setFound(boolean found) {
    this.found = found;
  }

  /**
   * After this call no further events arrive for this extension, and any listeners that were added
   * are released.
   */
  public void destroy() {
    referListeners.clear();
    topConnection.unregisterEventListener(eventProfile);
    topConnection.unregisterEventListener(eventRedirects);
  }
}
