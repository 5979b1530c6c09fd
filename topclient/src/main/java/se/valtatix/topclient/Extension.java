/*
 * Tracks one extension's live state and keeps it current from events on the shared TopConnection.
 * The constructor subscribes, by header pattern on the extension's down-name or Anumber, to new
 * channels, redirects, profiles and parked calls. Channels live in a map keyed by unique id, and
 * this object is attached to each channel as its ChannelListener. Channel callbacks and the
 * results of those subscriptions are relayed to every registered ExtensionListener. Outgoing
 * actions such as Call, GetRedirects and ActivateProfile are sent through the same connection.
 * destroy removes the same subscription keys the constructor and the setters register, so the two
 * lists must be kept in step.
 */
package se.valtatix.topclient;

import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Class that represents an extension. <p> Only accessible through TopClient
 *
 *
 */
public class Extension extends Redirectable implements ChannelListener {

   private String firstname = "";
   private String lastname = "";
   private final String anumber;
   private final String downname;
   private String email = "";
   private String group = "";
   private String mobile = "";
   private int position;
   private java.util.Timer updater;
   private boolean autoupdate;
   private boolean found;
   private boolean has_voicemail = false;
   private boolean attended_transfer = true;
   private int voicemail_new_count = 0;
   private int voicemail_old_count = 0;
   /**
    * Set through setMexAnumber; while it is non-null, MexOut and MexIn events for this number are
    * subscribed.
    */
   private String mexanumber;
   /**
    * Active channels keyed by unique id; entries are added by newCall and addTransferedChannel and
    * removed on hangup, transfer away or destroy.
    */
   private ConcurrentHashMap<String, Channel> channels;
   private TopConnection tc;
   private TopClient topclient;
   /**
    * Parked calls keyed by their unique id, so a second park of the same call replaces the first
    * entry.
    */
   private ConcurrentHashMap<String, ParkedCall> parkedcalls;
   /**
    * Copy-on-write list, so listeners may add or remove themselves while a dispatch loop is
    * running; the one-shot listener in onAttendedTransferConfirmed relies on this.
    */
   private CopyOnWriteArrayList<ExtensionListener> extensionListeners = new CopyOnWriteArrayList<>();

   /**
    * Default constructor
    *
    * @param topclient
    * @param anr
    *            Anumber of the extension
    * @param dname
    */
   public Extension(TopClient topclient, String anr, String fname,
                    String lname, String eemail, String dname) {
      this.topclient = topclient;
      // The connection is taken once here and used for every subscription and send that follows.
      this.tc = topclient.getTopConnection();
      this.anumber = anr;
      this.firstname = fname;
      this.lastname = lname;
      this.email = eemail;
      this.downname = dname;

      this.channels = new ConcurrentHashMap<>();
      this.parkedcalls = new ConcurrentHashMap<>();

      // Listen for new calls from this extension
      tc.registerEventListener(new String[]{"Event", "NewChannel", "Channel",
              this.downname}, new TopEventListener() {

         @Override
                 public void trigger(Message msg) {
                    // If this is not a masquerade event
                    if (msg.getHeader("Replaces") == null) {
                       newCall(msg);
                       fireNewCall(msg.getHeader("UniqueID"));
                    } else {
                       String name = msg.getHeader("Channel");
                       for (Channel c : channels.values()) {
                          // The old channel is matched by a name that starts with the new channel
                          // name and ends with "<MASQ>".
                          if (c.getName().startsWith(name) && c.getName().endsWith("<MASQ>")) {
                             // An event carrying the unique id this channel already has needs no
                             // re-keying, so the search moves on.
                             if (msg.getHeader("UniqueID").equals(c.getUniqueId())) {
                                continue;
                             }
                             String old_uid = c.getUniqueId();
                             // This was masqueraded
                             c.masquerade(msg.getHeader("Channel"), msg.getHeader("UniqueID"));
                             // The map is keyed by unique id, so the entry is moved from the old
                             // id to whatever id the channel reports after masquerade.
                             channels.remove(old_uid);
                             channels.put(c.getUniqueId(), c);
                             // Only the first matching channel is rewritten.
                             return;
                          }
                       }
                    }

                 }

              }, false, false);

      // Listen for new calls from this extension that starts with an
      // AsyncGoto
      tc.registerEventListener(new String[]{"Event", "NewChannel", "Channel",
              "AsyncGoto/" + this.downname}, new TopEventListener() {

         @Override
                 public void trigger(Message msg) {
                    newCall(msg);
                    fireNewCall(msg.getHeader("UniqueID"));
                 }

              }, false, false);

      // Listen for new calls from this extension that starts after they've
      // been transfered
      tc.registerEventListener(new String[]{"Event", "NewChannel", "Channel",
              "Transfered/" + this.downname}, new TopEventListener() {

         @Override
                 public void trigger(Message msg) {
                    newCall(msg);
                    fireNewCall(msg.getHeader("UniqueID"));
                 }

              }, false, false);

      // Listen for new calls from this extension that is a parked
      // call
      tc.registerEventListener(new String[]{"Event", "NewChannel", "Channel",
              "Parked/" + this.downname}, new TopEventListener() {

         @Override
                 public void trigger(Message msg) {
                    newCall(msg);
                    fireNewCall(msg.getHeader("UniqueID"));
                 }

              }, false, false);

      // Listen for new calls from this extension that is a bridged
      // call
      tc.registerEventListener(new String[]{"Event", "NewChannel", "Channel",
              "Bridge/" + this.downname}, new TopEventListener() {

         @Override
                 public void trigger(Message msg) {
                    newCall(msg);
                    fireNewCall(msg.getHeader("UniqueID"));
                 }

              }, false, false);

      // Listen for redirections
      tc.registerEventListener(new String[]{"Event", "Redirects",
              "Extension", this.anumber}, new TopEventListener() {

         @Override
                 public void trigger(Message msg) {
                    parseRedirects(msg);
                    onNewRedirects();
                 }

              });

      // Listen for profile activation
      tc.registerEventListener(new String[]{"Event", "Profile",
              "Extension", this.anumber}, new TopEventListener() {

         @Override
                 public synchronized void trigger(Message msg) {
                    final Profile profile = new Profile(getAnumber());
                    profile.updateFromMessage(msg);
                    if (addProfile(profile)) {
                       onNewProfile(profile);
                    }
                 }
              });

      // Listen for parked calls
      tc.registerEventListener(new String[]{"Event", "ParkedCall",
              "From", this.downname}, new TopEventListener() {

         @Override
                 public void trigger(Message msg) {
                    // The header is checked once more before parsing; Long.parseLong throws when
                    // ParkTime is missing or not numeric.
                    if (!msg.getHeader("Event").equals("ParkedCall")) {
                       return;
                    }
                    ParkedCall pc = new ParkedCall(tc,
                            Extension.this, msg.getHeader("Channel"),
                            msg.getHeader("UniqueID"),
                            Long.parseLong(msg.getHeader("ParkTime")),
                            msg.getHeader("CallerID"),
                            msg.getHeader("CallerIDName"),
                            msg.getHeader("From"));

                    newPark(pc);
                    onNewPark(pc);
                 }

              }, false, false);
   }

   /**
    * Polls GetRedirects on a daemon-less named timer; the answers arrive as Redirects events and
    * are handled by the listener set up in the constructor.
    */
   private void setupUpdater() {
      this.updater = new java.util.Timer("redirect-updater-"
              + this.anumber);
      int ms = 1000;
      this.updater.schedule(new java.util.TimerTask() {

         @Override
         public void run() {
            Message msg = new Message();
            msg.addHeader("Action", "GetRedirects");
            msg.addHeader("Extension", anumber);
            try {
               tc.send(msg);
            } catch (Exception e) {
               tc.getLogger().error(
                       "While trying to update redirects for "
                       + anumber + ": " + e, e);
            }
         }
      }, 60 * ms + new java.util.Random().nextInt(10 * ms), 60L * ms);
   }

   /**
    * For polling purposes.
    *
    * @param val
    */
   public final void setRefreshRedirects(boolean val) {
      // Turning polling on starts the timer only when none exists, and turning it off cancels and
      // clears it. A call that asks for the state already in effect changes nothing and only logs
      // an error.
      this.autoupdate = val;
      if (!this.autoupdate && this.updater != null) {
         this.updater.cancel();
         this.updater = null;
      } else if (this.autoupdate && this.updater == null) {
         this.setupUpdater();
      } else {
         tc.getLogger().error("Strange updater state for extension "+getAnumber());
      }
   }

   /**
    * Also see {@link Extension#setRefreshRedirects(boolean)}
    *
    * @return true if this extension has turned on polling redirects
    */
   public final boolean hasPolledRedirects() {
      return this.autoupdate;
   }

   /**
    * Set an event listener that listens for events related to this extension
    *
    * @param el
    */
   public final void setExtensionListener(ExtensionListener el) {
      // Replaces every registered listener with this one.
      this.extensionListeners.clear();
      this.addExtensionListener(el);
   }

   public final void addExtensionListener(ExtensionListener el) {
      this.extensionListeners.add(el);
   }

   /**
    * Returns the live list, so changes made through it affect which listeners receive events.
    */
   public final CopyOnWriteArrayList<ExtensionListener> getExtensionListeners() {
      return this.extensionListeners;
   }

   public final void removeExtensionListener(ExtensionListener el) {
      this.extensionListeners.remove(el);
   }

   /**
    * Get the down-name of this extension
    *
    * @return The down-name
    */
   public final String getDownname() {
      return this.downname;
   }

   /**
    * Gets the first extension listener
    *
    * @return The first extension listener
    */
   public final ExtensionListener getExtensionListener() {
      // Throws IndexOutOfBoundsException when no listener is registered.
      return this.extensionListeners.get(0);
   }

   public final String printExtensionListeners() {
      String els = "";

      for (ExtensionListener el : this.extensionListeners) {
         // Joins the listeners' toString values with "/", for example "A/B" for two listeners;
         // with none it returns "".
         els += (els.equals("") ? "" : "/") + el.toString();
      }
      return els;
   }

   /**
    * Gets a channel by unique id
    *
    * @param uniqueid
    * @return null if none found
    */
   public final Channel getChannel(String uniqueid) {
      return this.channels.get(uniqueid);
   }

   /**
    * Gets first channel in list.
    *
    * @return Channel
    */
   public final Channel getChannel() {
      // ConcurrentHashMap has no defined key order, so the channel returned is not necessarily the
      // oldest one.
      Enumeration<String> keys = this.channels.keys();
      return keys.hasMoreElements() ? this.channels.get(keys.nextElement()) : null;
   }

   public final Enumeration<Channel> getChannelElements() {
      return this.channels.elements();
   }

   public final Collection<Channel> getChannels() {
      return this.channels.values();
   }

   /**
    * Returns a list of ParkedCall objects
    *
    * @return ParkedCall
    */
   public final java.util.Collection<ParkedCall> getParkedCalls() {
      return this.parkedcalls.values();
   }

   /**
    * Returns the position on the TOP. Used by TopClient for sorting purposes
    *
    * @return int
    */
   public final int getPosition() {
      return this.position;
   }

   /**
    * Hangs up the specified unique call id
    *
    * @param ruid
    * @return false if no channels were found
    */
   public final boolean hangup(String ruid) {
      Channel channel = getChannel(ruid);
      if (channel == null) {
         return false;
      }
      return channel.hangup();
   }

   /**
    * Hangs up the first call (channel)
    *
    * @return false if no channels were found
    */
   public final boolean hangup() {
      // Hangs up whichever channel the map enumerates first, in no defined order.
      Channel chan = null;
      Enumeration<Channel> e = this.channels.elements();

      if (e.hasMoreElements()) {
         chan = e.nextElement();
         return this.hangup(chan.getUniqueId());
      }

      return false;
   }

   /**
    * Call a number or extension using the Call Action
    *
    * @param dest
    *
    */
   public final void call(String dest) {
      // Sends a plain Call action: no auto answer, no voicemail, no redirects and no MEX-only
      // flag.
      this.call(dest, false, false, false);
   }

   /**
    *
    *
    * @param dest
    *            Phone number to call
    * @param auto_answer
    *            Enables auto answer
    * @param direct_to_voicemail
    *            If the call is directed to voicemail of this user
    * @param pass_through_redirects
    *            If this call should be sent through user redirects, default is
    *            false
    */
   public final void call(String dest, boolean auto_answer,
                          boolean direct_to_voicemail, boolean pass_through_redirects) {
      this.call(dest, auto_answer, direct_to_voicemail, pass_through_redirects, false);
   }


  /**
    * 
    * @param dest Phone number to call
    * @param auto_answer
	* @param direct_to_voicemail
	* @param pass_through_redirects
	* @param only_call_mex
	*/
   public final void call(String dest, boolean auto_answer,
                          boolean direct_to_voicemail, boolean pass_through_redirects, boolean only_call_mex) {
      // The condition holds only when both flags are true.
      if (direct_to_voicemail && direct_to_voicemail == pass_through_redirects) {
         throw new IllegalArgumentException("direct_to_voicemail and pass_through_redirects can't both be true");
      }

      Message msg = new Message();
      msg.addHeader("Action", "Call");
      msg.addHeader("Channel", this.getDownname());
      msg.addHeader("Extension", dest);
      msg.addHeader("CallerID", this.getAnumber());
      // Each optional header is added only when its flag is set, so false values are never sent.
      if (auto_answer) {
         msg.addHeader("AutoAnswer", Boolean.toString(auto_answer));
      }
      if (direct_to_voicemail) {
         msg.addHeader("DirectVoicemail", Boolean.toString(true));
      }
      if (only_call_mex) {
         msg.addHeader("OnlyCallMEX", Boolean.toString(true));
      }
      if (pass_through_redirects) {
         msg.addHeader("PassThroughRedirects", Boolean.toString(pass_through_redirects));
      }
      this.tc.send(msg);
   }

   /**
    * Returns the number of calls (active channels)
    *
    * @return int
    */
   public final int getCallCount() {
      // If there are no channels, return 0
      if (this.channels == null) {
         return 0;
      }
      return this.channels.size();
   }

   /**
    * Redirects the specified channel, using non-overriding redirect
    *
    * @param ruid
    * @param number
    * @return false if no channels were found
    */
   public final boolean redirectOther(String ruid, String number) {
      return this.redirectFull(ruid, number, true);
   }

   /**
    * Redirects the specified channel, using overriding redirect
    *
    * @param ruid
    * @param number
    * @return false if no channels were found
    */
   public final boolean redirect(String ruid, String number) {
      return this.redirectFull(ruid, number, false);
   }

   /**
    * Redirects the ringer (phone) for this channel.
    *
    * @param ruid
    * @param number
    * @return false if no channels were found
    */
   public final boolean redirectRinger(String ruid, String number) {
      Channel channel = getChannel(ruid);
      if (channel == null) {
         return false;
      }
      return channel.redirectRinger(number);
   }

   private boolean redirectFull(String ruid, String number, boolean other) {
      Channel channel = this.getChannel(ruid);
      if (channel == null) {
         return false;
      }

      return channel.redirectFull(number, other);
   }

   public AttendedTransfer attendedTransfer(String runiqueid,
                                            String destination, String callerid) {

      // The channel is looked up by unique id and passed on as is, null when the id is unknown.
      return new AttendedTransfer(tc, this, this.getChannel(runiqueid),
              destination, callerid, this.downname);
   }

   /**
    * Called once the transfer is confirmed. It records our new unique id, notifies the transfer's
    * listeners and then waits for the bridged leg to appear.
    */
   protected void onAttendedTransferConfirmed(AttendedTransfer at,
                                              Message msg) {
      final String our_channel_name = msg.getHeader("Channel");
      at.setOurUniqueID(msg.getHeader("UniqueID"));

      for (AttendedTransferListener atl : at.getListeners()) {
         atl.onConfirmation();
      }

      // A one-shot listener that fires onTargetPickup for the first new channel named "Bridge/"
      // plus our channel name, then removes itself.
      this.addExtensionListener(new ExtensionListenerAdapter() {

         @Override
                 public void onNewCall(String uniqueid) {
                    Channel our_part = Extension.this.getChannel(uniqueid);
                    if (our_part.getName().startsWith(
                            "Bridge/" + our_channel_name)) {
                       // This is our new channel
                       at.setOurUniqueID(our_part.getUniqueId());
                       for (AttendedTransferListener atl : at.getListeners()) {
                          atl.onTargetPickup(our_part);
                       }
                       Extension.this.removeExtensionListener(this);
                    }
                 }
              });
   }

   /**
    * In general, this shouldn't be used. Handled by TopClient
    *
    * @param msg
    * @return Channel
    */
   protected Channel newCall(Message msg) {
      return this.newCall(null, msg, -1, false);
   }

   protected Channel newCall(Message msg, int index, boolean mex) {
      return this.newCall(null, msg, index, mex);
   }

   protected Channel newCall(String uid, Message msg, final int index,
                             boolean mex) {
      // Indexed messages carry several calls; for example index 2 with mex true reads
      // "UniqueID_2", "MexChannel_2" and "MexCallerID_2". The queue, description, original caller
      // id and call id headers take the suffix but never the Mex prefix.
      String suffix = index >= 0 ? "_" + index : "";
      String prefix = mex ? "Mex" : "";
      // An explicit uid overrides the one carried in the message.
      if (uid == null) {
         uid = msg.getHeader("UniqueID" + suffix);
      }
      return this.newCall(uid, msg.getHeader(prefix + "Channel" + suffix),
              msg.getHeader(prefix + "CallerID" + suffix),
              msg.getHeader(prefix + "State" + suffix),
              msg.getHeader(prefix + "Direction" + suffix),
              msg.getHeader(prefix + "Queuename" + suffix),
              msg.getHeader("QueueAnumber" + suffix),
              msg.getHeader("Description" + suffix),
              msg.getHeader("OriginalCallerID" + suffix),
              msg.getHeader("CallID" + suffix));
   }

   /**
    * Adds a new Channel to this extension
    *
    * @param runiqueid
    * @param rchannelname
    * @param rcallerid
    * @param rstate
    * @param direction
    * @param queuename
    * @param queueAnumber
    * @param queueDescription
    * @return Channel
    *
    */
   protected final Channel newCall(String runiqueid, String rchannelname,
                                   String rcallerid, String rstate, String direction, String queuename,
                                   String queueAnumber, String queueDescription, String originalCallerId, String callid) {

      Channel chan = new Channel(this.tc, runiqueid, rchannelname, rcallerid,
              rstate, direction, queuename, queueAnumber, queueDescription,
              originalCallerId, callid);

      // Attaching this extension as listener is what routes the channel's state, link and hangup
      // callbacks back to fireNewCall's listeners.
      chan.addChannelListener(this);

      // A channel that already exists under the same unique id is replaced in the map.
      this.channels.put(runiqueid, chan);

      return chan;
   }

   protected final void newPark(ParkedCall parkedcall) {
      // When a call with the same unique id is parked again, unregisterTels is called on the
      // replaced entry before it is dropped.
      ParkedCall replaced = this.parkedcalls.put(parkedcall.getUniqueID(), parkedcall);
      if (replaced != null) {
         replaced.unregisterTels();
      }
   }

   protected final void removedPark(ParkedCall parkedcall) {
      // Listeners are told before the entry is removed, so during onUnpark the call is still
      // listed in getParkedCalls.
      parkedcall.unregisterTels();
      for (ExtensionListener el : this.extensionListeners) {
         el.onUnpark(parkedcall);
      }
      this.parkedcalls.remove(parkedcall.getUniqueID());
   }

   /**
    * Get the user number of this extension
    *
    * @return String
    */
   public final String getAnumber() {
      return this.anumber;
   }

   public void activateProfile(Profile profile, Date until) {
      // A profile may only be activated on the extension whose Anumber it carries.
      if (!profile.getAnumber().equals(this.getAnumber())) {
         throw new IllegalArgumentException(
                 "The specified profile isn't from the same Extensions");
      }

      Message msg = new Message();
      msg.setHeader("Action", "ActivateProfile");
      msg.setHeader("Extension", this.getAnumber());
      msg.setHeader("PlusID", profile.getPlusid());
      // With no until date the Until header is left out.
      if (until != null) {
         msg.setHeader("Until", Utils.getPrettyDate(until));
      }
      this.tc.send(msg);
   }
   
   @Override
   public Profile getActiveProfile() {
      // When profiles were skipped during synch, the profile is built from the redirect values
      // this object already holds; getPlusId is narrowed with shortValue.
      if (topclient.isExtensionProfilesSkippedDuringSynch()) {
         return new Profile(getAnumber(), getPlusId().shortValue(), getActiveProfileName(), getRefer(), getDefaultDuration(), getAvailable());
      } else {
         return super.getActiveProfile();
      }
   }

   protected final boolean getFound() {
      return this.found;
   }

   protected final void setFound(boolean tf) {
      this.found = tf;
   }

   /**
    * Services all added ExtensionListeners
    *
    * @param runiqueid
    *
    */
   protected final void fireNewCall(final String runiqueid) {

      for (ExtensionListener el : this.extensionListeners) {
         el.onNewCall(runiqueid);
      }
   }

   @Override
   public final void onNewCallerId(String runiqueid) {

      for (ExtensionListener el : this.extensionListeners) {
         el.onNewCallerId(runiqueid);
      }
   }

   @Override
   public void onNumberInfo(String uniqueid, String direction, String source, String destination, String queue, String callgroup, String rdnis) {
      extensionListeners.forEach(l -> l.onNumberInfo(uniqueid, direction, source, destination, queue, callgroup, rdnis));
   }

   @Override
   public final void onNewExten(String runiqueid) {
      for (ExtensionListener el : this.extensionListeners) {
         el.onNewExten(runiqueid);
      }
   }

   @Override
   public final void onNewState(String runiqueid) {
      for (ExtensionListener el : this.extensionListeners) {
         el.onNewState(runiqueid);
      }
   }

   @Override
   public final void onLink(String runiqueid) {
      for (ExtensionListener el : this.extensionListeners) {
         el.onLink(runiqueid);
      }
   }

   @Override
   public final void onUnlink(String runiqueid) {
      for (ExtensionListener el : this.extensionListeners) {
         el.onUnlink(runiqueid);
      }
   }

   @Override
   public final void onHangup(String runiqueid) {
      // Listeners are told first, so during onHangup they can still find the channel through
      // getChannel.
      for (ExtensionListener el : this.extensionListeners) {
         el.onHangup(runiqueid);
      }

      if (this.getChannel(runiqueid) != null) {
         // The map entry is removed before unregistertels, so the channel is no longer listed
         // while it is being torn down.
         Channel c = this.channels.remove(runiqueid);
         if (c != null) {
            c.unregistertels();
         }
      } else {
         tc.getLogger().info("Couldn't find the hungup channel with uniqueID "+runiqueid+" on extension "+getAnumber());
      }

   }

   private void onNewRedirects() {
      for (ExtensionListener el : this.extensionListeners) {
         el.onNewRedirects(this);
      }
   }

   private void onNewProfile(final Profile profile) {
      for (ExtensionListener el : this.extensionListeners) {
         el.onNewProfile(this, profile);
      }
   }

   private void onNewPark(ParkedCall pc) {
      for (ExtensionListener el : this.extensionListeners) {
         el.onNewPark(pc);
      }
   }

   /**
    * Gets the email tied to the extension
    *
    * @return String The email, null if it's empty
    */
   public final String getEmail() {
      if (this.email == null) {
         return null;
      }
      if (this.email.trim().equals("")) {
         return null;
      }
      return this.email;
   }

   protected final void setEmail(String eemail) {
      this.email = eemail;
   }

   /**
    * Get the firstname connected to this extension
    *
    * @return Firstname, or null if it's empty
    */
   public final String getFirstname() {
      if (this.firstname == null) {
         return null;
      }
      if (this.firstname.trim().equals("")) {
         return null;
      }
      return this.firstname;
   }

   protected final void setFirstname(String fname) {
      this.firstname = fname;
   }

   /**
    * Get the lastname connected to this extension
    *
    * @return Lastname, or null if it's empty
    */
   public final String getLastname() {
      if (this.lastname == null) {
         return null;
      }
      if (this.lastname.trim().equals("")) {
         return null;
      }
      return this.lastname;
   }

   protected final void setLastname(String lname) {
      this.lastname = lname;
   }

   /**
    * Gets the name of this extension
    *
    * @return String
    */
   public final String getName() {
      String name = "";

      // With a first name "Anna" and last name "Berg" this gives "Anna Berg". With only a last
      // name "Berg" it gives " Berg", with a leading space. With neither it returns null.
      if (this.getFirstname() != null && !this.getFirstname().equals("")) {
         name = this.getFirstname();
      }

      if (this.getLastname() != null && !this.getLastname().equals("")) {
         name += " " + this.getLastname();
      }

      if (name.trim().equals("")) {
         return null;
      }
      return name;
   }

   /**
    * Gets the default mobile number
    *
    * @return Number, or null if it's empty
    */
   public final String getMobile() {
      if (this.mobile == null) {
         return null;
      }
      if (this.mobile.trim().equals("")) {
         return null;
      }
      return this.mobile;
   }

   protected final void setMobile(String mbr) {
      this.mobile = mbr;
   }

   /**
    * @return String, the group name which this extension belongs to
    */
   public final String getGroup() {
      return this.group;
   }

   protected final void setGroup(String grp) {
      this.group = grp;
   }

   protected final void setPosition(int position) {
      this.position = position;
   }

   protected final void setHasVoicemail(boolean has_voicemail) {
      // The VoicemailStatus subscription is added only on a false to true change and removed only
      // on a true to false change; repeating the current value leaves the subscriptions as they
      // are.
      if (has_voicemail && !this.has_voicemail) {
         tc.registerEventListener(new String[]{"Event", "VoicemailStatus",
                 "Extension", this.getAnumber()}, new TopEventListener() {

            @Override
                    public synchronized void trigger(Message msg) {
                       // Integer.parseInt throws when either count header is missing or not
                       // numeric, and in that case listeners are not notified.
                       setVoicemailNewCount(Integer.parseInt(msg
                               .getHeader("VoicemailNewCount")));
                       setVoicemailOldCount(Integer.parseInt(msg
                               .getHeader("VoicemailOldCount")));
                       for (ExtensionListener el : extensionListeners) {
                          el.onVoicemailChanges();
                       }
                    }
                 });
      } else if (!has_voicemail && this.has_voicemail) {
         tc.unregisterEventListener(new String[]{"Event", "VoicemailStatus",
                 "Extension", this.getAnumber()});
      }
      this.has_voicemail = has_voicemail;
   }

   public boolean hasVoicemail() {
      return this.has_voicemail;
   }

   public int getNewVoicemailCount() {
      return this.voicemail_new_count;
   }

   public int getOldVoicemailCount() {
      return this.voicemail_old_count;
   }

   protected void setVoicemailNewCount(int voicemail_new_count) {
      this.voicemail_new_count = voicemail_new_count;
   }

   protected void setVoicemailOldCount(int voicemail_old_count) {
      this.voicemail_old_count = voicemail_old_count;
   }

   protected void setAttendedTransfer(boolean attended_transfertype) {
      this.attended_transfer = attended_transfertype;
   }

   public boolean getAttendedTransfer() {
      return this.attended_transfer;
   }

   public final String getMexAnumber() {
      return this.mexanumber;
   }

   protected final void setMexAnumber(String mexanumber) {
      // The old number's subscriptions are removed before the field is overwritten, because
      // unregisterMexListeners builds its keys from the current field.
      if (this.mexanumber != null) {
         this.unregisterMexListeners();
      }
      this.mexanumber = mexanumber;
      if (mexanumber != null) {
         this.registerMexListeners();
      } else {
         this.unregisterMexListeners();
      }
   }

   private void registerMexListeners() {
      tc.registerEventListener(new String[]{"Event", "MexOut", "MexUser",
              this.mexanumber}, new TopEventListener() {

         @Override
                 public void trigger(Message msg) {

                    handleMexEvent(msg);

                 }

              }, false, false);

      tc.registerEventListener(new String[]{"Event", "MexIn", "MexUser",
              this.mexanumber}, new TopEventListener() {

         @Override
                 public void trigger(Message msg) {
                    handleMexEvent(msg);
                 }

              }, false, false);
   }

   /**
    * Each MexOut or MexIn event subscribes to the NewChannel event of the channel it names. That
    * channel is then added as a call, with a hangup hook that removes the subscription again.
    */
   private void handleMexEvent(final Message msg) {
      tc.registerEventListener(new String[]{"Event", "NewChannel", "Channel",
              msg.getHeader("Channel")}, new TopEventListener() {

         @Override
                 public void trigger(Message msg) {
                    final Channel channel = newCall(msg);
                    channel.addChannelListener(new ChannelListenerAdapter() {
                       @Override
                                   public void onHangup(String uniqueid) {
                          tc.unregisterEventListener(new String[]{
                             "Event",
                             "NewChannel",
                             "Channel",
                             msg.getHeader("Channel")});
                       }
                    });
                    fireNewCall(msg.getHeader("UniqueID"));
                 }
              }, false, false);
   }

   private void unregisterMexListeners() {
      tc.unregisterEventListener(new String[]{"Event", "MexOut", "MexUser",
              this.mexanumber});
      tc.unregisterEventListener(new String[]{"Event", "MexIn", "MexUser",
              this.mexanumber});
   }

   public void destroy() {
      this.destroy(true);
   }

   /**
    * Pass unregister to false if this extension is a copy of another
    * extension. If that's the case, the orginal extension will still be the
    * one which unregisters Event Listeners with Larm
    *
    * @param unregister
    */
   public void destroy(boolean unregister) {
      // The polling timer is cancelled even when unregister is false, so a copy also stops its own
      // polling.
      if (this.updater != null) {
         this.updater.cancel();
      }
      if (unregister) {
         if (this.channels != null) {
            Enumeration<Channel> e = this.channels.elements();
            while (e.hasMoreElements()) {
               Channel c = e.nextElement();
               c.unregistertels();
            }
            this.channels.clear();
         }

         // These keys mirror the constructor's subscriptions one by one; adding a subscription
         // there needs a matching removal here.
         tc.unregisterEventListener(new String[]{"Event", "NewChannel",
                 "Channel", this.downname});
         tc.unregisterEventListener(new String[]{"Event", "NewChannel",
                 "Channel", "AsyncGoto/" + this.downname});
         tc.unregisterEventListener(new String[]{"Event", "NewChannel",
                 "Channel", "Transfered/" + this.downname});
         tc.unregisterEventListener(new String[]{"Event", "NewChannel",
                 "Channel", "Parked/" + this.downname});
         tc.unregisterEventListener(new String[]{"Event", "NewChannel",
                 "Channel", "Bridge/" + this.downname});
         tc.unregisterEventListener(new String[]{"Event", "Redirects",
                 "Extension", this.anumber});
         tc.unregisterEventListener(new String[]{"Event", "Profile",
                 "Extension", this.anumber});
         tc.unregisterEventListener(new String[]{"Event", "ParkedCall",
                 "From", this.downname});
         if (this.getMexAnumber() != null) {
            this.unregisterMexListeners();
         }
         if (this.has_voicemail) {
            tc.unregisterEventListener(new String[]{"Event",
                    "VoicemailStatus", "Extension", this.getAnumber()});
         }
      }
      // Listeners receive onDestroy in both modes, after the subscriptions have been removed.
      for (ExtensionListener el : this.extensionListeners) {
         el.onDestroy();
      }
   }

   @Override
   public void onQueueCallInfo(String uniqueid) { }

   @Override
   public void onRename(String uniqueid) { }

   @Override
   public void onTransfer(String uniqueid, String oldname, String newname) {
      // TopClient decides which extensions take part, then calls removeTransferedChannel and
      // addTransferedChannel.
      topclient.handleTransfer(this, uniqueid, oldname, newname);
   }

   void addTransferedChannel(Channel channel, Extension from) {
      // The channel is stored and this object attached before listeners hear of the transfer, so
      // they can already look it up.
      channel.addChannelListener(this);
      channels.put(channel.getUniqueId(), channel);
      for (ExtensionListener el : this.extensionListeners) {
         el.onTransfer(channel.getUniqueId(), from, this);
      }
   }

   void removeTransferedChannel(Channel channel, Extension to) {
      // Listeners are told while the channel is still held, and only after that is it detached
      // from this extension.
      for (ExtensionListener el : this.extensionListeners) {
         el.onTransfer(channel.getUniqueId(), this, to);
      }
      this.channels.remove(channel.getUniqueId());
      channel.removeChannelListener(this);
   }

   @Override
   public void onOutDial() {
   }

   @Override
   public void onDial() {
   }
}
