/*
 * Tracks one telephony channel on a TopConnection: its state, caller id, link partner, queue data
 * and hangup cause. Event listeners, registered under the channel's unique id, keep these fields
 * current and pass each change on to ChannelListener callbacks. The constructor fills the fields,
 * then registers Rename and Hangup listeners, plus call-specific listeners unless the connection
 * is raw. A Hangup event unregisters every handler, so the object stops updating after it;
 * masquerade re-registers them under a new unique id. Action methods build Redirect, Park, Bridge,
 * Hangup and CallPickup messages from the tracked names and send them on the same connection.
 */
package se.valtatix.topclient;

import java.util.concurrent.CopyOnWriteArrayList;

public class Channel
{
    /**
     * Connection that delivers this channel's events and carries every outgoing action; the
     * handlers and action methods all use it.
     */
    private TopConnection tc = null;
    /**
     * CopyOnWriteArrayList lets the notify loops iterate a snapshot, so a listener added or
     * removed during a callback does not disturb the loop in progress.
     */
    private CopyOnWriteArrayList<ChannelListener> listeners = new CopyOnWriteArrayList<ChannelListener>();
    /**
     * Holds one of the STATE_ constants below, or any int passed to setState.
     */
    private int state;
    private String context;
    private String extension;
    private int priority;
    private String application;
    private String data;
    private String uniqueid;
    /**
     * Name of the linked channel as text; link below holds a Channel object and is only cleared
     * here, on Unlink.
     */
    private String strlink;
    private Channel link;
    private String callerid;
    private String calleridname;
    private String destination;
    private String name;
    /**
     * Name of the peer channel taken from a Dial (Source) or OutDial (Destination) event; a Link
     * event or a hangup clears it.
     */
    private String strPreLink;
    /**
     * Set only from a non-null LocalChannelRequester header in an OutDial event; a later event
     * without the header keeps the old value.
     */
    private String localChannelRequester = null;
    private String requestedChannel;  //channel requested by a Dial event from this channel
    private String strPreUniqueID;
    private String proxy;
    private String callid;
    private String ocn;
    private String rdnis;
    private String rdnisreason;
    /**
     * Milliseconds since the epoch at construction, unless changed later through setStarttime.
     */
    private long starttime = 0;
    /**
     * Each tel_ field keeps the handler object so that unregistertels can remove it from the
     * connection; null means not registered.
     */
    private TopEventListener tel_numberInfo;

    public enum Direction
    {
        /**
         * The constructor accepts exactly the lowercase strings "in" and "out"; any other text,
         * including "IN", maps to UNKNOWN.
         */
        UNKNOWN("unknown"), IN("in"), OUT("out");

        private String value = null;

        Direction(String string)
        {
            this.value = string;
        }

        @Override
        public String toString()
        {
            // Returns the lowercase wire form, so Direction.OUT prints as "out", which the
            // constructor reads back as OUT.
            return value;
        }
    }

    private Direction direction = Direction.UNKNOWN;

    private String queuename = null;
    private String queueDescription;
    private String queueAnumber;
    private String originalCallerId;
    private String originalRdnis;

    /**
     * STATE_UNKNOWN is the value setStringState stores for text it does not recognise.
     */
    public final static int STATE_UNKNOWN = -1;
    public final static int STATE_DOWN = 0;
    public final static int STATE_RESERVED = 1;
    public final static int STATE_RING = 4;
    public final static int STATE_RINGING = 5;
    public final static int STATE_UP = 6;
    public final static int STATE_BUSY = 7;
    /**
     * Stays 0 until a Hangup event carries a Cause header that parses as an int.
     */
    private int hangupcausenumber = 0;
    private String hanguptext = null;
    private Cause hangupcause = null;

    private TopEventListener tel_newcallerid;
    private TopEventListener tel_newexten;
    private TopEventListener tel_newstate;
    private TopEventListener tel_rename;
    private TopEventListener tel_link;
    private TopEventListener tel_unlink;
    private TopEventListener tel_dial;
    private TopEventListener tel_outdial;
    private TopEventListener tel_requestedchannel;
    private TopEventListener tel_hangup;
    private TopEventListener tel_callid;
    private TopEventListener tel_queuecallinfo;

    /**
     * @param connection TopConnection to use
     * @param uniqueid The unique id of this channel
     * @param channelname The name of this channel
     * @param callerid The caller id of this channel
     * @param state The state of this channel as string
     * @param direction In/out
     * @param queuename
     * @param queueAnumber
     * @param queueDescription
     * @param originalCallerId
     * @param sipcallid Sip call id of this channel
     */
    public Channel(TopConnection connection,
            String uniqueid,
            String channelname,
            String callerid,
            String state,
            String direction,
            String queuename,
            String queueAnumber,
            String queueDescription,
            String originalCallerId,
            String sipcallid)
    {
        // Delegates with a null proxy, so getProxy returns null for channels built this way.
        this(connection, uniqueid, channelname, callerid, state, null,
             direction, queuename, queueAnumber, queueDescription, originalCallerId, sipcallid);
    }

    /**
     * @param connection TopConnection to use
     * @param uniqueid The unique id of this channel
     * @param channelname The name of this channel
     * @param callerid The caller id of this channel
     * @param state The state of this channel as string
     * @param strp The proxy this channel is on
     * @param direction
     * @param queuename
     * @param queueAnumber
     * @param queueDescription
     * @param originalCallerId
     * @param sipcallid
     */
    public Channel(TopConnection connection,
            String uniqueid,
            String channelname,
            String callerid,
            String state,
            String strp,
            String direction,
            String queuename,
            String queueAnumber,
            String queueDescription,
            String originalCallerId,
            String sipcallid)
    {
        // The connection must be set first: setStringState logs through it on an unknown state,
        // and registerListeners needs it.
        this.tc = connection;
        setUniqueId(uniqueid);
        setName(channelname);
        setCallerId(callerid);
        // state must not be null; equalsIgnoreCase is called on it, so null would throw
        // NullPointerException.
        setStringState(state);
        setProxy(strp);

        // The comparison is case-sensitive, so "Out" or "IN" end up UNKNOWN just as null does.
        if (direction != null)
        {
            if (direction.equals("in"))
            {
                this.direction = Direction.IN;
            }
            else if (direction.equals("out"))
            {
                this.direction = Direction.OUT;
            }
            else
            {
                this.direction = Direction.UNKNOWN;
            }
        }
        else
        {
            this.direction = Direction.UNKNOWN;
        }

        // An empty queue name keeps the field null, so getQueuename gives null for "" as well as
        // for a missing name.
        if (queuename != null && queuename.length() > 0)
        {
            this.queuename = queuename;
        }

        this.queueAnumber = queueAnumber;
        this.queueDescription = queueDescription;
        this.originalCallerId = originalCallerId;

        this.callid = sipcallid;

        this.setStarttime(System.currentTimeMillis());

        // Registration comes last, so a handler that fires right away finds every field above
        // already set.
        registerListeners(uniqueid);
    }

    private void registerListeners(String uniqueid)
    {
        // Rename and Hangup handlers are registered on every connection; the other handlers depend
        // on the raw flag.
        registerRenameListener(uniqueid);
        registerHangupListener(uniqueid);

        // On a raw connection only the rename and hangup handlers exist, so caller id, state,
        // link, dial and queue fields keep their constructor values.
        if (!tc.isRaw())
        {
            registerCallSpecificListeners(uniqueid);
        }
    }

    private void registerRenameListener(String uniqueid)
    {
        // The handler updates the name, notifies onRename, then checks whether the device part of
        // the name changed, which it reports as a transfer.
        tel_rename = new TopEventListener()
        {
            @Override
            public void trigger(Message msg)
            {
                // Newname and Oldname must both be present; the replaceFirst calls below throw
                // NullPointerException if either is null.
                String newname = msg.getHeader("Newname");
                String oldname = msg.getHeader("Oldname");

                Channel.this.setName(msg.getHeader("Newname"));

                Channel.this.onRename();

                // Strips the last hyphen and everything after it: "SIP/100-0001" becomes
                // "SIP/100"; a name with no hyphen is left unchanged.
                String new_down = newname.replaceFirst("-[^-]*$", "");
                String old_down = oldname.replaceFirst("-[^-]*$", "");

                // Example: old "SIP/100-0001" and new "SIP/200-0005" reduce to different devices,
                // so a transfer is reported; a new name ending in "<ZOMBIE>", or an old name that
                // ends with the new one, is not.
                if (!new_down.equals(old_down)
                        && !newname.endsWith("<ZOMBIE>") && !oldname.endsWith(newname))
                {
                    tc.getLogger().info("Detected attended transfer, " + old_down
                                        + " becomes " + new_down);

                    // onTransfer gets the current unique id and both full names, after the name
                    // field already holds the new value.
                    for (ChannelListener cl : listeners)
                    {
                        cl.onTransfer(Channel.this.uniqueid, oldname, newname);
                    }
                }
            }
        };
        // The filter pairs are header name then value: only Rename events whose UniqueID equals
        // this channel's id at registration time reach this handler.
        tc.registerEventListener(new String[]
                                 {"Event", "Rename",
                                  "UniqueID", uniqueid}, tel_rename);
    }

    private void registerHangupListener(final String uniqueid)
    {
        tel_hangup = new TopEventListener()
        {
            @Override
            public void trigger(Message msg)
            {
                // Unregistering first, this handler included, means no later event for this unique
                // id updates or notifies this object again.
                Channel.this.unregistertels();

                // Caller id, name and both link fields are cleared before onHangup, so listeners
                // see a channel with no caller and no link.
                Channel.this.setCallerId(null);
                Channel.this.setCallerIdName(null);

                Channel.this.setStrPreLink(null);
                Channel.this.setStrPreUniqueID(null);
                Channel.this.setStringLink(null);

                if (msg.getHeader("Cause") != null)
                {
                    try
                    {
                        // If parsing fails the number stays at its previous value (0 by default)
                        // and no Cause is looked up; an exception from Cause.valueOf leaves the
                        // number set and the Cause unchanged.
                        Channel.this.hangupcausenumber = Integer.parseInt(msg.getHeader("Cause"));
                        Channel.this.hangupcause = Cause.valueOf(hangupcausenumber);
                    }
                    catch (Exception e)
                    {
                        // malformed cause header, ignored
                    }
                }

                // The text is kept only when present, so a Hangup without CauseTxt leaves
                // getHangupCauseText as before, null by default.
                if (msg.getHeader("CauseTxt") != null)
                {
                    Channel.this.hanguptext = msg.getHeader("CauseTxt");
                }

                Channel.this.onHangup();
            }
        };
        // Registered through the four-argument form with two false flags, as are the link, dial,
        // callid and queue handlers below; the rename, caller id, number info, exten and state
        // handlers use the two-argument form.
        tc.registerEventListener(new String[]{"Event", "Hangup", "UniqueID", uniqueid}, tel_hangup, false, false);
    }

    private void registerCallSpecificListeners(final String uniqueid)
    {
        // Fills caller id and name only when absent or a placeholder, so a real value from an
        // earlier event is not overwritten here.
        tel_newcallerid = new TopEventListener()
        {
            @Override
            public void trigger(Message msg)
            {
                if (Channel.this.getCallerId() == null)
                {
                    Channel.this.setCallerId(msg.getHeader("CallerID"));
                }
                else if (Channel.this.getCallerId().toLowerCase().contains("unknown"))
                {
                    if (Utils.isNumeric(msg.getHeader("CallerID")))
                    {
                        Channel.this.setCallerId(msg.getHeader("CallerID"));
                    }
                }

                if (Channel.this.getCallerIdName() == null)
                {
                    Channel.this.setCallerIdName(msg.getHeader("CallerIDName"));
                }
                else if (Channel.this.getCallerIdName().toLowerCase().contains("nknown"))
                {
                    Channel.this.setCallerIdName(msg.getHeader("CallerIDName"));
                }

                // Ocn, Rdnis and Reason are always overwritten; a missing header or one holding
                // only whitespace becomes null.
                String cid = msg.getHeader("Ocn");
                if (cid != null && cid.trim().length() == 0)
                {
                    cid = null;
                }
                Channel.this.setOCN(cid);

                cid = msg.getHeader("Rdnis");
                if (cid != null && cid.trim().length() == 0)
                {
                    cid = null;
                }

                Channel.this.setRDNIS(cid);

                cid = msg.getHeader("Reason");
                if (cid != null && cid.trim().length() == 0)
                {
                    cid = null;
                }

                Channel.this.setRDNISReason(cid);

                // Destination, unlike the three fields above, keeps its old value when the header
                // is missing.
                if (msg.getHeader("Destination") != null)
                {
                    Channel.this.destination = msg.getHeader("Destination");
                }

                Channel.this.onNewCallerId();
            }
        };
        tc.registerEventListener(new String[]
                                 {"Event", "NewCallerID", "UniqueID", uniqueid}, tel_newcallerid);

        tel_numberInfo = new TopEventListener()
        {
            @Override
            public synchronized void trigger(Message msg)
            {
                // Number info is not stored on the channel; the six header values go straight to
                // the listeners and may each be null.
                Channel.this.onNumberInfo(msg.getHeader("Direction"), msg.getHeader("Source"), msg.getHeader("Destination"),
                                          msg.getHeader("Queue"), msg.getHeader("Callgroup"), msg.getHeader("Rdnis"));
            }
        };
        tc.registerEventListener(new String[]{"Event", "NumberInfo", "UniqueID", uniqueid}, tel_numberInfo);

        tel_newexten = new TopEventListener()
        {
            @Override
            public void trigger(Message msg)
            {
                // All four fields are replaced by the header values, with null for any missing
                // header.
                Channel.this.setExtension(msg.getHeader("Extension"));
                Channel.this.setContext(msg.getHeader("Context"));
                Channel.this.setApplication(msg.getHeader("Application"));
                Channel.this.setData(msg.getHeader("Data"));

                // Extensions longer than two characters also become the caller id: "1234" sets it,
                // "s" or "10" do not.
                if (Channel.this.getExtension() != null
                    && Channel.this.getExtension().length() > 2)
                {
                    Channel.this.setCallerId(Channel.this.getExtension());
                }

                Channel.this.onNewExten();
            }
        };
        tc.registerEventListener(new String[]
                                 {"Event", "NewExten", "UniqueID", uniqueid}, tel_newexten);

        tel_newstate = new TopEventListener()
        {
            @Override
            public void trigger(Message msg)
            {
                // The State header must be present; setStringState throws NullPointerException on
                // null and logs an error for unrecognised text.
                Channel.this.setStringState(msg.getHeader("State"));
                Channel.this.onNewState();
            }
        };
        tc.registerEventListener(new String[]
                                 {"Event", "NewState", "UniqueID", uniqueid}, tel_newstate);

        tel_link = new TopEventListener()
        {
            @Override
            public void trigger(Message msg)
            {
                // Linking clears the pre-link fields, so bridgeRemote and redirectRinger then no
                // longer see the Dial or OutDial peer.
                Channel.this.setStringLink(msg.getHeader("LinkName"));

                Channel.this.setStrPreLink(null);
                Channel.this.setStrPreUniqueID(null);

                Channel.this.onLink();
            }
        };
        tc.registerEventListener(new String[]
                                 {"Event", "Link", "UniqueID", uniqueid}, tel_link, false, false);

        tel_unlink = new TopEventListener()
        {
            @Override
            public void trigger(Message msg)
            {
                // Clears both the name and the Channel object of the link, so park and
                // redirectFull with redirect_link return false until the next Link.
                Channel.this.setStringLink(null);
                Channel.this.setLink(null);

                Channel.this.onUnlink();
            }
        };
        tc.registerEventListener(new String[]
                                 {"Event", "Unlink", "UniqueID", uniqueid}, tel_unlink, false, false);

        tel_dial = new TopEventListener()
        {
            @Override
            public void trigger(Message msg)
            {
                // Caller id is taken from the Dial event unconditionally, even if that leaves it
                // null, and listeners hear onNewCallerId before onDial.
                Channel.this.setCallerId(msg.getHeader("CallerID"));

                // Source and SrcUniqueID identify the other side of the Dial event; redirectRinger
                // and bridgeRemote act on this peer name.
                Channel.this.setStrPreLink(msg.getHeader("Source"));
                Channel.this.setStrPreUniqueID(msg.getHeader("SrcUniqueID"));

                Channel.this.onNewCallerId();
                Channel.this.onDial();
            }
        };
        tc.registerEventListener(new String[]{"Event", "Dial", "UniqueID", uniqueid}, tel_dial, false, false);

        tel_requestedchannel = new TopEventListener()
        {
            @Override
            public void trigger(Message msg)
            {
                // Fires for Dial events where this channel is the source (SrcUniqueID matches),
                // recording the channel it asked for; bridgeRemote uses this as its last fallback.
                Channel.this.setRequestedChannel(msg.getHeader("Channel"));
            }
        };
        tc.registerEventListener(new String[]{"Event", "Dial", "SrcUniqueID", uniqueid}, tel_requestedchannel, false, false);

        tel_outdial = new TopEventListener()
        {
            @Override
            public synchronized void trigger(Message msg)
            {
                // An OutDial from this channel records the called side as its pre-link,
                // overwriting any value set by an earlier Dial event.
                Channel.this.setStrPreLink(msg.getHeader("Destination"));
                Channel.this.setStrPreUniqueID(msg.getHeader("DestUniqueID"));

                String localChannelRequester = msg.getHeader("LocalChannelRequester");
                if (localChannelRequester != null)
                {
                    Channel.this.setLocalChannelRequester(localChannelRequester);
                }

                Channel.this.onOutDial();
            }
        };
        tc.registerEventListener(new String[]{"Event", "OutDial", "UniqueID", uniqueid}, tel_outdial, false, false);

        tel_callid = new TopEventListener()
        {
            @Override
            public void trigger(Message msg)
            {
                // Replaces the SIP call id given to the constructor, even with null when the event
                // lacks the header.
                Channel.this.callid = msg.getHeader("CallID");
            }
        };
        tc.registerEventListener(new String[]{"Event", "CallID", "UniqueID", uniqueid}, tel_callid, false, false);

        tel_queuecallinfo = new TopEventListener()
        {
            @Override
            public void trigger(Message msg)
            {
                // All four queue fields are overwritten, null included, and unlike the constructor
                // an empty queue name is stored as given; OriginalRdnis changes only when present.
                Channel.this.queuename = msg.getHeader("Queuename");
                Channel.this.queueAnumber = msg.getHeader("QueueAnumber");
                Channel.this.queueDescription = msg.getHeader("Description");
                Channel.this.originalCallerId = msg.getHeader("OriginalCallerID");
                if (msg.getHeader("OriginalRdnis") != null)
                {
                    Channel.this.originalRdnis = msg.getHeader("OriginalRdnis");
                }

                Channel.this.onQueueCallInfo();
            }
        };
        tc.registerEventListener(new String[]{"Event", "QueueCallInfo", "UniqueID", uniqueid}, tel_queuecallinfo, false, false);
    }
    
    /**
     * Unregisters all TopEventListeners of this channel
     */

    public final void unregistertels()
    {
        // Each handler is removed only if set and its field is then nulled, so repeated calls, as
        // from the hangup handler and masquerade, do no double removal.
        if (this.tel_newcallerid != null)
        {
            this.tc.unregisterEventListener(this.tel_newcallerid);
            this.tel_newcallerid = null;
        }
        if (this.tel_numberInfo != null)
        {
            this.tc.unregisterEventListener(this.tel_numberInfo);
            this.tel_numberInfo = null;
        }
        if (this.tel_newexten != null)
        {
            this.tc.unregisterEventListener(this.tel_newexten);
            this.tel_newexten = null;
        }
        if (this.tel_newstate != null)
        {
            this.tc.unregisterEventListener(this.tel_newstate);
            this.tel_newstate = null;
        }
        if (this.tel_rename != null)
        {
            this.tc.unregisterEventListener(this.tel_rename);
            this.tel_rename = null;
        }
        if (this.tel_link != null)
        {
            this.tc.unregisterEventListener(this.tel_link);
            this.tel_link = null;
        }
        if (this.tel_unlink != null)
        {
            this.tc.unregisterEventListener(this.tel_unlink);
            this.tel_unlink = null;
        }
        if (this.tel_dial != null)
        {
            this.tc.unregisterEventListener(this.tel_dial);
            this.tel_dial = null;
        }
        if (this.tel_requestedchannel != null)
        {
            this.tc.unregisterEventListener(this.tel_requestedchannel);
            this.tel_requestedchannel = null;
        }
        if (this.tel_hangup != null)
        {
            this.tc.unregisterEventListener(this.tel_hangup);
            this.tel_hangup = null;
        }
        if (this.tel_callid != null)
        {
            this.tc.unregisterEventListener(this.tel_callid);
            this.tel_callid = null;
        }
        if (this.tel_queuecallinfo != null)
        {
            this.tc.unregisterEventListener(this.tel_queuecallinfo);
            this.tel_queuecallinfo = null;
        }
        if (this.tel_outdial != null)
        {
            this.tc.unregisterEventListener(this.tel_outdial);
            this.tel_outdial = null;
        }
    }

    // Renames this channel and re-registers its listeners under the new unique id
    protected void masquerade(String new_name, String new_uniqueid)
    {
        // Logged at info level although worded as a warning; it records both ids and both names
        // before they change.
        this.tc.getLogger().info("Warning: Changing UniqueID of channel " + this + " from "
                                 + this.getUniqueId() + " to " + new_uniqueid
                                 + ", new channel name is " + new_name + ", old is " + this.getName());

        // Handlers were registered with the old unique id as a filter, so they must be removed
        // before the id changes and registered again under the new one.
        this.unregistertels();
        this.setName(new_name);
        this.setUniqueId(new_uniqueid);
        // On a raw connection this re-registers only rename and hangup handlers, as in the
        // constructor.
        this.registerListeners(new_uniqueid);
    }

    /** Removes all previously registered listeners and adds the given one */
    public final void setChannelListener(ChannelListener listener)
    {
        // Between clear and add a notify loop running at the same time may see an empty list and
        // reach no listener.
        listeners.clear();
        addChannelListener(listener);
    }

    /** Adds a listener to the end of this channels listener list */
    public final void addChannelListener(ChannelListener listener)
    {
        // Duplicates are not checked; a listener added twice is notified twice per event.
        this.listeners.add(listener);
    }

    /** Removes the listener from this channels listener list */
    public final void removeChannelListener(ChannelListener listener)
    {
        // Removes the first equal entry only, so a listener added twice stays registered once.
        this.listeners.remove(listener);
    }

    private void onNewCallerId()
    {
        for (ChannelListener cl : this.listeners)
        {
            // Every notify method passes the unique id current at call time; after masquerade that
            // is the new id.
            cl.onNewCallerId(uniqueid);
        }
    }

    private void onNumberInfo(String direction, String source, String destination,
                String queue, String callgroup, String rdnis)
    {
        // Same dispatch as the loops, written with forEach; the order is the list order.
        this.listeners.forEach(listener -> listener.onNumberInfo(uniqueid, direction, source,
                                                                 destination, queue, callgroup, rdnis));
    }

    private void onNewExten()
    {
        for (ChannelListener cl : this.listeners)
        {
            cl.onNewExten(uniqueid);
        }
    }

    private void onRename()
    {
        for (ChannelListener cl : this.listeners)
        {
            cl.onRename(uniqueid);
        }
    }

    private void onNewState()
    {
        for (ChannelListener cl : this.listeners)
        {
            cl.onNewState(uniqueid);
        }
    }

    private void onLink()
    {
        for (ChannelListener cl : this.listeners)
        {
            cl.onLink(uniqueid);
        }
    }

    private void onUnlink()
    {
        for (ChannelListener cl : this.listeners)
        {
            cl.onUnlink(uniqueid);
        }
    }

    protected void onHangup()
    {
        for (ChannelListener cl : this.listeners)
        {
            // Called from the hangup handler after the handlers are unregistered and the caller
            // and link fields are cleared.
            cl.onHangup(uniqueid);
        }
    }

    protected void onQueueCallInfo()
    {
        for (ChannelListener cl : this.listeners)
        {
            cl.onQueueCallInfo(uniqueid);
        }
    }

    protected void onDial()
    {
        for (ChannelListener cl : this.listeners)
        {
            // onDial and onOutDial pass no unique id, unlike the other callbacks.
            cl.onDial();
        }
    }

    protected void onOutDial()
    {
        for (ChannelListener cl : this.listeners)
        {
            cl.onOutDial();
        }
    }

    /** Redirects ringing channel */
    public final boolean redirectRinger(String destination)
    {
        // Same as the two-argument form with autoanswer false.
        return redirectRinger(destination, false);
    }

    /** Redirects ringing channel */
    public final boolean redirectRinger(String destination_number, boolean autoanswer)
    {
        Message msg = new Message();
        // The Redirect moves the pre-link peer (the ringing side found by Dial or OutDial), not
        // this channel; with no peer nothing is sent and false is returned.
        if (this.getStrPreLink() == null)
        {
            return false;
        }
        msg.addHeader("Action", "Redirect");
        msg.addHeader("Channel", this.getStrPreLink());
        msg.addHeader("Extension", destination_number);
        // Target is always priority 1 of context "dialplan" with the given number as extension.
        msg.addHeader("Context", "dialplan");
        msg.addHeader("Priority", "1");
        if (autoanswer)
        {
            msg.addHeader("AutoAnswer", "true");
        }
        // true means only that the message was sent, not that the redirect took effect.
        tc.send(msg);
        return true;
    }

    /**
     * Redirects this channel, or its link, to the given destination
     */
    public final boolean redirectFull(String destination, boolean redirect_link)
    {
        // Each shorter overload delegates with the next flag set to false, ending in the
        // seven-argument form.
        return redirectFull(destination, redirect_link, false);
    }

    /**
     * Redirects this channel, or its link, to the given destination
     */
    public final boolean redirectFull(String destination, boolean redirect_link, boolean autoanswer)
    {
        return redirectFull(destination, redirect_link, autoanswer, false);
    }

    /**
     * Redirects this channel, or its link, to the given destination
     */
    public final boolean redirectFull(String destination, boolean redirect_link, boolean autoanswer, boolean onlycallmex)
    {
        return redirectFull(destination, redirect_link, autoanswer, onlycallmex, false);
    }

    /**
     * Redirects this channel, or its link, to the given destination
     */
    public final boolean redirectFull(String destination, boolean redirect_link, boolean autoanswer, boolean onlycallmex, boolean requeue)
    {
        return redirectFull(destination, redirect_link, autoanswer, onlycallmex, requeue, false);
    }

    /**
     * Redirects this channel, or its link, to the given destination
     */
    public final boolean redirectFull(String destination, boolean redirect_link, boolean autoanswer,
                                      boolean onlycallmex, boolean requeue, boolean noDelayedRedirect)
    {
        return redirectFull(destination, redirect_link, autoanswer, onlycallmex, requeue, noDelayedRedirect, false);
    }

    /**
     * Redirects this channel, or its link, to the given destination
     */
    public final boolean redirectFull(String destination, boolean redirect_link, boolean autoanswer,
                                      boolean onlycallmex, boolean requeue, boolean noDelayedRedirect, boolean putOnHold)
    {
        Message msg = new Message();
        msg.addHeader("Action", "Redirect");

        // With redirect_link the linked channel is moved instead of this one; a null or blank link
        // logs an error and returns false without sending.
        if (redirect_link)
        {
            if (this.getStringLink() == null)
            {
                this.tc.getLogger().error("Link's name is null");
                return false;
            }
            msg.addHeader("Channel", this.getStringLink());
        }
        else
        {
            msg.addHeader("Channel", this.getName());
        }

        msg.addHeader("Extension", destination);
        msg.addHeader("Context", "dialplan");
        msg.addHeader("Priority", "1");
        // Optional flags are added only when true; a false flag leaves the header out rather than
        // sending "false".
        if (autoanswer)
        {
            msg.addHeader("AutoAnswer", "true");
        }
        if (onlycallmex)
        {
            msg.addHeader("OnlyCallMEX", "true");
        }
        if (requeue)
        {
            msg.addHeader("ResetQueueCall", "true");
        }
        if (noDelayedRedirect)
        {
            msg.addHeader("NoDelayedRedirect", "true");
        }
        if (putOnHold)
        {
            msg.addHeader("PutOnHold", "true");
        }
        this.tc.send(msg);
        // Returns true once the message is handed to the connection, whatever the outcome.
        return true;
    }

    public final void pickup(String destination, boolean barge, boolean autoanswer)
    {
        Message message = new Message();
        message.addHeader("Action", "CallPickup");
        // Unlike the other actions this one names the channel by unique id, and sends both flags
        // as "true" or "false".
        message.addHeader("UniqueID", this.getUniqueId());
        message.addHeader("Extension", destination);
        message.addHeader("Barge", Boolean.toString(barge));
        message.addHeader("AutoAnswer", Boolean.toString(autoanswer));
        this.tc.send(message);
    }

    public final boolean hangup()
    {
        // Without a name nothing is sent and false is returned; true means only that the request
        // was sent.
        if (this.getName() != null)
        {
            Message msg = new Message();
            msg.addHeader("Action", "Hangup");
            msg.addHeader("Channel", this.getName());
            msg.addHeader("UniqueID", this.getUniqueId());
            this.tc.send(msg);
            return true;
        }
        return false;
    }

    public final boolean park()
    {
        // The linked channel is the one parked, with this channel named as the parker; with no
        // link nothing is sent.
        if (this.getStringLink() == null)
        {
            return false;
        }
        Message msg = new Message();
        msg.addHeader("Action", "Park");
        msg.addHeader("Channel", this.getStringLink());
        msg.addHeader("Parker", this.getName());
        tc.send(msg);
        return true;
    }

    /** Bridges this channel with another channel. */
    public final void bridge(Channel other_channel, boolean allow_this_channel_to_transfer)
    {
        // A null other channel is a caller error and throws IllegalArgumentException instead of
        // returning false.
        if (other_channel == null)
        {
            throw new IllegalArgumentException("Other channel must be specified");
        }
        Message msg = new Message();
        msg.addHeader("Action", "Bridge");
        msg.addHeader("Channel1", this.getName());
        msg.addHeader("Channel2", other_channel.getName());
        // Only Channel1, this channel, gets a transfer setting, sent as "true" or "false".
        msg.addHeader("Channel1Transfer", allow_this_channel_to_transfer ? "true" : "false");
        tc.send(msg);
    }

    /** Bridges channel to parked call */
    public final boolean bridgeRemote(ParkedCall other_channel)
    {
        if (other_channel == null)
        {
            throw new IllegalArgumentException("Other channel must be specified");
        }

        // Fallback order is link, then pre-link peer, then requested channel; blanks read as null
        // through the getters, so a blank name falls through to the next choice.
        String link = this.getStringLink();
        if (link == null)
        {
            link = this.getStrPreLink();
        }
        if (link == null)
        {
            link = this.getRequestedChannel();
        }
        if (link == null)
        {
            tc.getLogger().debug("bridgeRemote failed, no link");
            return false;
        }

        Message msg = new Message();
        msg.addHeader("Action", "Bridge");
        msg.addHeader("Channel1", link);
        // The parked call's channel name is bridged with the chosen peer, not with this channel.
        msg.addHeader("Channel2", other_channel.getChannel());
        tc.send(msg);
        return true;
    }

    /** Gets state as readable string */
    public final String getStringState()
    {
        // Inverse of setStringState: e.g. STATE_RESERVED gives "Rsrvd"; -1 and any int without a
        // constant, such as 2 or 3 set through setState, give "Unknown".
        if (state == STATE_DOWN)
        {
            return "Down";
        }
        else if (state == STATE_RESERVED)
        {
            return "Rsrvd";
        }
        else if (state == STATE_RING)
        {
            return "Ring";
        }
        else if (state == STATE_RINGING)
        {
            return "Ringing";
        }
        else if (state == STATE_UP)
        {
            return "Up";
        }
        else if (state == STATE_BUSY)
        {
            return "Busy";
        }
        else
        {
            return "Unknown";
        }

    }

    public final void setStringState(String strs)
    {
        // Case-insensitive match, so "UP" and "up" both give STATE_UP; text such as "Dialing" logs
        // an error and stores STATE_UNKNOWN.
        if (strs.equalsIgnoreCase("down"))
        {
            this.state = STATE_DOWN;
        }
        else if (strs.equalsIgnoreCase("rsrvd"))
        {
            this.state = STATE_RESERVED;
        }
        else if (strs.equalsIgnoreCase("ring"))
        {
            this.state = STATE_RING;
        }
        else if (strs.equalsIgnoreCase("ringing"))
        {
            this.state = STATE_RINGING;
        }
        else if (strs.equalsIgnoreCase("up"))
        {
            this.state = STATE_UP;
        }
        else if (strs.equalsIgnoreCase("busy"))
        {
            this.state = STATE_BUSY;
        }
        else
        {
            this.tc.getLogger().error("Unknown state '" + strs + "'");
            this.state = STATE_UNKNOWN;
        }
    }

    /** Gets state as integer */
    public final int getState()
    {
        return state;
    }

    /** Sets state by integer */
    public final void setState(int s)
    {
        // No range check: any int is stored, and getStringState reports values without a constant
        // as "Unknown".
        this.state = s;
    }

    public final Direction getDirection()
    {
        return this.direction;
    }

    public final String getQueuename()
    {
        return queuename;
    }

    /** Returns context of this channel */
    public final String getContext()
    {
        return context;
    }

    /** Sets context of this channel */
    public final void setContext(String strc)
    {
        this.context = strc;
    }

    /** Gets application of the latest dialplan-application this channel executed */
    public final String getApplication()
    {
        return application;
    }

    /** Sets application of this channel */
    public final void setApplication(String app)
    {
        this.application = app;
    }

    /** Gets data of this channel */
    public final String getData()
    {
        return this.data;
    }

    public final void setData(String d)
    {
        this.data = d;
    }

    /**
     * Gets extension of this channel.
     */
    public final String getExtension()
    {
        return extension;
    }

    public final void setExtension(String ext)
    {
        this.extension = ext;
    }

    /**
     * Returns unique id for this channel.
     */
    public final String getUniqueId()
    {
        return uniqueid;
    }

    /**
     * Sets unique id of this channel. You don't normally use this function.
     */
    public final void setUniqueId(String uid)
    {
        this.uniqueid = uid;
    }

    /**
     * Gets the name of the linked channel, null if none.
     */
    public final String getStringLink()
    {
        // A name of only whitespace is treated as no link: "  " returns null, so callers only need
        // a null check.
        if (this.strlink == null)
        {
            return null;
        }
        else if (this.strlink.trim().equals(""))
        {
            return null;
        }
        return this.strlink;
    }

    public final void setStringLink(String strl)
    {
        this.strlink = strl;
    }

    public final Channel getLink()
    {
        return this.link;
    }

    /**
     * Internal use only
     */
    public final void setLink(Channel l)
    {
        // Only the Unlink handler in this class changes it, to null; any other value comes from
        // outside callers.
        this.link = l;
    }

    /**
     * Gets the callerid of this channel
     */
    public final String getCallerId()
    {
        return this.callerid;
    }

    public final void setCallerId(String cid)
    {
        this.callerid = cid;
    }

    /**
     * Gets the callerid name of this channel
     */
    public final String getCallerIdName()
    {
        return this.calleridname;
    }

    public final void setCallerIdName(String cidname)
    {
        this.calleridname = cidname;
    }

    /** Getter */
    public final String getDestination()
    {
        return this.destination;
    }

    /**
     * Gets the name of this channel.
     */
    public final String getName()
    {
        return this.name;
    }

    public final void setName(String strname)
    {
        this.name = strname;
    }

    /**
     * Sets the name of the proxy this channel is on
     */
    public final void setProxy(String strp)
    {
        this.proxy = strp;
    }

    /**
     * Returns the name of the proxy this channel is on or null if unknown
     */
    public final String getProxy()
    {
        return this.proxy;
    }

    public final int getPriority()
    {
        return priority;
    }

    public final void setPriority(int p)
    {
        this.priority = p;
    }

    /** Returns SIP call id */
    public final String getCallID()
    {
        return this.callid;
    }

    /** Sets SIP call id */
    public final void setCallID(String sipcallid)
    {
        this.callid = sipcallid;
    }

    /** Gets strPreLink */
    public final String getStrPreLink()
    {
        // Same blank-as-null rule as getStringLink; the setter stores the raw value.
        if (this.strPreLink == null)
        {
            return null;
        }
        else if (this.strPreLink.trim().equals(""))
        {
            return null;
        }
        return this.strPreLink;
    }
    
    public final void setRequestedChannel(String rc)
    {    	
    	this.requestedChannel = rc;
    }
    
    /** Gets requested Channel */
    public final String getRequestedChannel()
    {
        // Same blank-as-null rule; setRequestedChannel stores whatever the Dial event carried.
        if (this.requestedChannel == null)
        {
            return null;
        }
        else if (this.requestedChannel.trim().equals(""))
        {
            return null;
        }
        return this.requestedChannel;
    }

    /**
     * Setter
     */
    public final void setStrPreLink(String strpl)
    {
        this.strPreLink = strpl;
    }

    /** Gets strPreUniqueID */
    public final String getStrPreUniqueID()
    {
        // Same blank-as-null rule as the other link getters.
        if (this.strPreUniqueID == null)
        {
            return null;
        }
        else if (this.strPreUniqueID.trim().equals(""))
        {
            return null;
        }
        return this.strPreUniqueID;
    }

    /**
     * Setter
     */
    public final void setStrPreUniqueID(String strpreuid)
    {
        this.strPreUniqueID = strpreuid;
    }
    
    /**
     * Returns the numeric value set in the hangup cause-header in the Hangup-event.
     */
    public final int getHangupCauseNumber()
    {
        return hangupcausenumber;
    }
    
    /**
     * Returns the textual value in the hangup cause-header in the Hangup-event.
     */
    public final String getHangupCauseText()
    {
        return hanguptext;
    }
    
    /**
     * Returns either null, or an object of the Cause class with info about this channel's hangupcause.
     */
    public final Cause getHangupCause()
    {
        // Null until a Hangup event's Cause header parses and Cause.valueOf returns for that
        // number.
        return hangupcause;
    }

    public final String getOCN()
    {
        return this.ocn;
    }

    public final void setOCN(String ocn)
    {
        this.ocn = ocn;
    }

    /**
     * Returns the RDNIS set on this channel, null if no RDNIS set
     */
    public final String getRDNIS()
    {
        return this.rdnis;
    }

    public final void setRDNIS(String rdnis)
    {
        this.rdnis = rdnis;
    }

    /**
     * Returns the redirect reason of this channel, null if none
     */
    public final String getRDNISReason()
    {
        return this.rdnisreason;
    }

    /**
     * Unlike most setters here it is not final, so subclasses may override it.
     */
    public void setRDNISReason(String rdnisreason)
    {
        this.rdnisreason = rdnisreason;
    }

    public long getStarttime()
    {
        return starttime;
    }

    public void setStarttime(long starttime)
    {
        this.starttime = starttime;
    }
    
    public boolean isIncomingMex()
    {
        // matches needs the whole name to fit: "Local/100@mexin-abc" is true, "SIP/100" false, and
        // a null name gives false.
        if (getName() != null)
        {
            return getName().matches("^Local/.*@mexin-.*$");
        }
        return false;
    }

    public String getQueueDescription()
    {
        return queueDescription;
    }

    public String getQueueAnumber()
    {
        return queueAnumber;
    }

    public String getOriginalCallerId()
    {
        return originalCallerId;
    }

    public String getOriginalRdnis()
    {
        return originalRdnis;
    }

    /**
     * Returns localchannelrequester of this channel, if set by an OutDial event
     */
    public String getLocalChannelRequester()
    {
        return localChannelRequester;
    }

    /**
     * Private: only the OutDial handler sets it, and only with a non-null header.
     */
    private void setLocalChannelRequester(String localChannelRequester)
    {
        this.localChannelRequester = localChannelRequester;
    }
}
