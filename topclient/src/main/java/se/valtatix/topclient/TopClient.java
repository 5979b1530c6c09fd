/*
 * Keeps a local mirror of the extensions, queues, refers and callgroups that a Top server reports,
 * and passes changes to a subclass through abstract callbacks. init builds a TopConnection from a
 * settings callback and registers one listener per message type; start then opens the connection,
 * and stop tears it down and empties the collections. Synchronization works by marking: SyncStart
 * clears each object's found flag, the per-object events create or re-mark objects, and SyncStop
 * destroys and removes whatever stayed unmarked. Queue and callgroup members follow the same
 * mark-and-sweep pattern between their own start and stop messages, and a timer asks for callgroup
 * members every minute while any callgroups exist.
 */
package se.valtatix.topclient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Subclasses supply setSetting and the abstract on-callbacks; onConnectionError, onDisconnect,
 * onPush and onGoAway have default bodies that may be overridden.
 */
public abstract class TopClient {

    /**
     * Created only by init or replaced through setTopConnection; it is null before that, so start
     * fails before init while stop checks for null.
     */
    private TopConnection tc;
    /**
     * Lookup by anumber; addExtension and removeExtension keep it in step with extensionsList, and
     * destroyAllExtensions replaces it with a new empty map.
     */
    private ConcurrentHashMap<String,Extension> extensions = new ConcurrentHashMap<String,Extension>();
    /**
     * Holds the same extensions as the map, ordered by position; callers iterating it must hold
     * its lock, as Collections.synchronizedList requires.
     */
    private List<Extension> extensionsList = Collections.synchronizedList(new LinkedList<Extension>());
    /**
     * Vectors synchronize single adds and removes; the sweep handlers collect removals into
     * separate lists rather than removing while iterating.
     */
    private Vector<Queue> queues = new Vector<Queue>();
    private Vector<Callgroup> callgroups = new Vector<Callgroup>();
    private Vector<Refer> refers = new Vector<Refer>();
    /**
     * True between SyncStart and SyncStop; isSynching reads it.
     */
    private boolean synching = false;
    /**
     * Lets init detect a second call.
     */
    private boolean initcalled = false;

    /** Set true or false to determine if debug output should be posted*/
    private boolean debug = false;

    /** You must set this if you want your TopExtensions to be handled in a special way on creation*/
    private ExtensionFactory extensionfactory = null;

    /**
     * Passed to the TopConnection only inside init, so changing it after init does not affect a
     * connection that already exists.
     */
    private TopAdaptorFactory adapterfactory = null;

    /** Define what log to use */
    private Logger log;

    /** True while getting queuemembers in */
    private boolean updating_queuemembers = false;
    /** True while getting callgroupmembers in */
    private boolean updating_callgroupmembers = false;
    /** callgroup_updater will have a timer that will (while callgroup_autoupdate is true)
     *  every 60th second ask for an update on which extensions are members in a specific callgroup
     */
    private Timer callgroup_updater;
    /**
     * Last requested state of the callgroup timer; setRefreshCallgroupMembers compares it with
     * whether callgroup_updater currently exists.
     */
    private boolean callgroup_autoupdate = true;
    /**
     * Set at SyncStart and subtracted from the current time at SyncStop to log how long the sync
     * took.
     */
    private long synchStartTime;

    /**
     * May be null; isExtensionProfilesSkippedDuringSynch treats null as no parameters given.
     */
    private ClientParams mClientParams;

    /**
     * Set on the first SyncStop only; once it is non-null, later syncs do not register a second
     * reconnect listener.
     */
    private TopEventListener reconnectTEL = null;

    {
        // initialize default variables
        setExtensionFactory(new ExtensionFactoryImpl());
        // The instance initializer runs before any constructor body, so a logger and both
        // factories exist before init uses them; the setters can replace them before init is
        // called.
        setLog(new DefaultLogger());
        setAdaptorFactory(new SocketTopAdaptorFactory());
    }


    /**
     * Leaves the client uninitialized; init must be called before start.
     */
    public TopClient() {
    }

    /**
     * Wraps the fixed connection values in a settings callback and initializes with no
     * ClientParams.
     */
    public TopClient(String host, int port, String username, String password, String anumber) {
        this(createDummyCallback(host, port, username, password, anumber));
    }

    /**
     * Calls init right away, so an instance built this way must not have init called on it again.
     */
    public TopClient(TopConnection.ServerSettingsCallback cb) {
        this();
        init(cb, null);
    }

    /**
     * Reads Implementation-Version from the package manifest; when the class is not loaded from a
     * jar that carries that entry, the value is null and SNAPSHOT is returned instead.
     */
    public static String getVersion(){
        String v = TopClient.class.getPackage().getImplementationVersion();
        if(v == null) v = "SNAPSHOT";
        return v;
    }

    /**
     * Returns the manifest's Implementation-Title, which can be null under the same conditions as
     * the version.
     */
    public static String getImplementationTitle(){
        return TopClient.class.getPackage().getImplementationTitle();
    }

    public final void setExtensionFactory(ExtensionFactory ef) {
        this.extensionfactory = ef;
    }

    public final ExtensionFactory getExtensionFactory() {
        return this.extensionfactory;
    }

    public final void setAdaptorFactory(TopAdaptorFactory taf) {
        this.adapterfactory = taf;
    }

    public final TopAdaptorFactory getAdaptorFactory() {
        return this.adapterfactory;
    }


    /**
     * Also hands the logger to an existing connection; before init only the field changes, and
     * init passes it on.
     */
    public void setLog(Logger logger) {
        this.log = logger;
        if (tc != null) {
            tc.setLogger(logger);
        }
    }

    /**
     * The first request comes 60 to 70 seconds after scheduling and then every 60 seconds. For
     * example, a random draw of 4321 gives an initial delay of 60000 + 4321 = 64321 ms. The random
     * offset spreads the first request of clients started at the same moment.
     */
    private void setupCallgroupUpdater(){
        log.debug("Setting up callgroupupdater");
        // Timer(String) starts a non-daemon background thread with this name; it keeps running
        // until cancel is called in setRefreshCallgroupMembers.
        callgroup_updater = new Timer("callgroup-redirects");
        int ms = 1000;
        callgroup_updater.schedule(new TimerTask() {
            public void run(){
                refreshCallgroupMembers();
            }
        }, 60*ms + new Random().nextInt(10*ms), 60L*ms);
    }

    /**
     * Starts a timer when enabling and none exists, cancels and clears it when disabling and one
     * exists, and otherwise only logs. Repeated calls with the same value therefore never create a
     * second timer or cancel twice.
     */
    private void setRefreshCallgroupMembers(boolean val){
        this.callgroup_autoupdate = val;
        if(!this.callgroup_autoupdate && this.callgroup_updater != null){
            this.callgroup_updater.cancel();
            this.callgroup_updater = null;
            log.debug("Cancelling callgroupupdater");
        }
        else if(this.callgroup_autoupdate && this.callgroup_updater == null){
            setupCallgroupUpdater();
        }
        else {
            log.info("Requested state for callgroupupdater already set");
        }
    }

    public Logger getLog() {
        return log;
    }

    public final void setDebug(boolean dodebug) {
        this.debug = dodebug;
    }

    public final boolean isDebug() {
        return this.debug;
    }

    /**
     * Convenience forms that build a settings callback from fixed values, without or with
     * ClientParams.
     */
    public void init(final String host, final int port, final String username, final String password, final String anumber) {
        init(createDummyCallback(host, port, username, password, anumber), null);
    }

    public void init(final String host, final int port, final String username, final String password, final String anumber, final ClientParams clientParams) {
        init(createDummyCallback(host, port, username, password, anumber), clientParams);
    }

    /**
     * Each call to requestSettings returns a new settings object that reports the captured values
     * unchanged.
     */
    private static TopConnection.ServerSettingsCallback createDummyCallback(final String host, final int port, final String username, final String password, final String anumber) {
        return new TopConnection.ServerSettingsCallback() {

            public TopConnection.TopConnectionSettings requestSettings() {
                return new TopConnection.TopConnectionSettings() {

                    public String getUsername() {
                        return username;
                    }

                    public int getPort() {
                        return port;
                    }

                    public String getPassword() {
                        return password;
                    }

                    public String getHost() {
                        return host;
                    }

                    public String getAnumber() {
                        return anumber;
                    }
                };
            }

        };
    }

    /**
     * Must run once, before start: it creates the connection and registers every message listener
     * on it. A second call throws IllegalStateException before any state changes.
     */
    public void init(final TopConnection.ServerSettingsCallback cb, final ClientParams clientParams) {
        if (initcalled) throw new IllegalStateException("init already called");
        initcalled = true;

        mClientParams = clientParams;

        tc = new TopConnection(cb, clientParams);
        tc.setLogger(getLog());
        // The connection gets the adaptor factory that is set at this moment.
        tc.setAdaptorFactory(this.adapterfactory);

        // Connection specific eventlisteners
        tc.registerEventListener(new String[]{"Event", "TopConnectionError"}, new TopEventListener(){
            // A synchronized trigger locks only its own anonymous listener object, so it
            // serializes repeated deliveries to this handler but not different handlers against
            // each other.
            public synchronized void trigger(Message msg){
                // Passes the Reason and Message headers as they are; either is null when the
                // message lacks it.
                onConnectionError(msg.getHeader("Reason"), msg.getHeader("Message"));
            }
        });

        tc.registerEventListener(new String[]{"Event", "TopDisconnect"}, new TopEventListener(){
            public synchronized void trigger(Message msg){
                onDisconnect();
            }
        });

        tc.registerEventListener(new String[]{"Action", "Ping"}, new TopEventListener() {
            // Replies with a Pong response and copies ActionID only when the Ping carried one.
            public void trigger(Message msg) {
                log.info("Pinged by Top");
                Message pong = new Message();
                pong.addHeader("Response", "Pong");
                if (msg.getHeader("ActionID") != null) {
                    pong.addHeader("ActionID", msg.getHeader("ActionID"));
                }
                tc.send(pong);
            }
        });

        tc.registerEventListener(new String[]{"Event", "Refer"}, new TopEventListener(){
            public synchronized void trigger(Message msg){

                // A refer already known by anumber is only re-marked as found for the running
                // sync; its redirects and position are not refreshed from this message.
                for(Refer r : refers){
                    if(r.getAnumber().equals(msg.getHeader("Anumber"))){
                        r.setFound(true);
                        return;
                    }
                }
                Refer refer = new Refer(tc, msg.getHeader("Anumber"), msg.getHeader("Description"));
                refer.parseRedirects(msg);
                try{
                    // Integer.valueOf throws NumberFormatException for a missing or non-numeric
                    // Position; that is logged, and the position is simply not set here.
                    refer.setPosition(Integer.valueOf(msg.getHeader("Position")));
                }
                catch(NumberFormatException nfe){
                    log.error("Could not parse position of refer");
                }
                // Marked found so the SyncStop sweep keeps it, and added to the list before the
                // subclass is told about it.
                refer.setFound(true);
                refers.add(refer);
                onNewRefer(refer);
            }
        });

        tc.registerEventListener(new String[]{"Event", "Callgroup"}, new TopEventListener(){
            public synchronized void trigger(Message msg){

                // Existing callgroups are matched by anumber and only re-marked; redirect, busy
                // redirect, delayed redirect and delay are read only when a callgroup is first
                // created.
                for(Callgroup cg : callgroups){
                    if(cg.getAnumber().equals(msg.getHeader("Anumber"))){
                        cg.setFound(true);
                        return;
                    }
                }
                Callgroup cg = new Callgroup(msg.getHeader("Anumber"), msg.getHeader("Description"));
                cg.setRedirect(msg.getHeader("Redirect"));
                cg.setBusyRedirect(msg.getHeader("BusyRedirect"));
                cg.setDelayedRedirect(msg.getHeader("DelayedRedirect"));
                if (msg.getHeader("Delay") != null){
                    // Delay is optional and is parsed only when the header is present.
                    cg.setDelay(Integer.parseInt(msg.getHeader("Delay")));
                }
                cg.setFound(true);
                callgroups.add(cg);
                onNewCallgroup(cg);
            }
        });

        tc.registerEventListener(new String[]{"Event", "Queue"}, new TopEventListener(){
            // Queue events match known queues by anumber, while the member handlers below look
            // queues up by name through getQueue.
            public void trigger(Message msg){

                for (Queue q: queues){
                    if (q.getAnumber().equals(msg.getHeader("Anumber"))){
                        q.setFound(true);
                        return;
                    }
                }
                if (isDebug()){
                    log.debug("Didn't find the queue, adding it: "+msg.getHeader("Name"));
                }
                // A new queue takes name, description, strategy and anumber from the message, then
                // its redirects and position.
                Queue q = new Queue(tc, msg.getHeader("Name"), msg.getHeader("Description"), msg.getHeader("Strategy"), msg.getHeader("Anumber"));
                q.setFound(true);
                q.parseRedirects(msg);
                try{
                    q.setPosition(Integer.valueOf(msg.getHeader("Position")));
                }
                catch(NumberFormatException nfe){
                    log.error("Could not parse position of queue");
                }
                queues.add(q);
                onNewQueue(q);
            }
        });

        /*
         * This event will tell us which queuemembers are members of which queue,
         * whether they are logged in and whether "Dial recursive" is set for them.
         */
        tc.registerEventListener(new String[]{"Event","QueueAgent"}, new TopEventListener(){
            // Updates or creates one member of the queue named by the Queue header. A known
            // member, matched by anumber, is re-marked, and its queue's listeners are told only
            // when the logged-in or recursive state actually changed. An unknown member is created
            // with getExtension(anumber), which is null when that extension is not monitored, and
            // is added to the queue.
            public synchronized void trigger(Message msg){
                String  anumber = msg.getHeader("Anumber");
                Queue queue = getQueue(msg.getHeader("Queue"));
                if (queue == null){
                    log.error("We're not monitoring queue '"+msg.getHeader("Queue")+"', skipping its queuemember, this shouldn't happen!");
                    return;
                }
                // Boolean.parseBoolean gives false for a missing header or any value other than
                // true in any letter case, so absent flags read as false.
                boolean loggedin = Boolean.parseBoolean(msg.getHeader("LoggedIn"));
                boolean recursive = Boolean.parseBoolean(msg.getHeader("Recursive"));

                // Trying to find a matching queuemember
                for (QueueMember qm:queue.getMembers()){
                    if (qm.getAnumber().equals(anumber)){
                        qm.setFound(true);
                        boolean state_change = false;

                        if (loggedin != qm.isLoggedin()){
                            // This queues queuemember loggedin status have changed
                            qm.setIsLoggedin(loggedin);
                            state_change = true;
                        }
                        if (recursive != qm.isRecursive()){
                            // This queuemembers recursive status has changed
                            qm.setIsRecursive(recursive);
                            state_change = true;
                        }

                        // Both flags are compared before listeners are notified, so a change to
                        // both produces one update call, not two.
                        if (state_change){
                            for(QueueListener ql : queue.getQueueListeners()){
                                ql.onQueueMemberUpdate(qm);
                            }
                        }
                        return;
                    }
                }
                // Queuemember not found, create it then
                QueueMember qm = new QueueMember(queue, anumber, getExtension(anumber), loggedin, recursive);
                queue.addMember(qm);
                qm.setFound(true);
            }
        });

        /* Fires before (if there are any) QueueAgent events
         * This event will mark every queuemember as not found until we get a QueueAgent for it
         */
        tc.registerEventListener(new String[]{"Response", "QueueAgents"}, new TopEventListener(){
            // Registered as a Response, which is the reply to the QueueAgents action that
            // refreshQueueMembers sends.
            public synchronized void trigger(Message msg){
                for (Queue q:getQueues()){
                    for (QueueMember qm:q.getMembers()){
                        qm.setFound(false);
                    }
                }
            }
        });

        /* Fires after (if there are any) QueueAgent events
         * This event will tell us to remove queuemembers that we havent gotten a QueueAgent event to "set"
         */
        tc.registerEventListener(new String[]{"Event", "QueueAgentsStop"}, new TopEventListener(){
            public synchronized void trigger(Message msg){
                // Removals are collected first and applied after both loops, so no queue's member
                // collection changes while it is being iterated.
                ArrayList<QueueMember> toremove = new ArrayList<QueueMember>();

                for (Queue q:getQueues()){
                    for (QueueMember qm:q.getMembers()){
                        if (!qm.isFound()){
                            toremove.add(qm);
                        }
                    }
                }

                for(QueueMember qm: toremove){
                    qm.getQueue().removeQueueMember(qm);
                }
            }
        });

        // Ignored when the queue name is unknown or the Anumber header is missing; otherwise the
        // queue performs the removal itself.
        tc.registerEventListener(new String[]{"Event", "QueueAgentRemoved"}, new TopEventListener(){
            public synchronized void trigger(Message msg) {
                Queue q = getQueue(msg.getHeader("Queue"));
                String anumber = msg.getHeader("Anumber");
                if (q != null && anumber != null) {
                    q.onQueueMemberRemoved(anumber);
                }
            }
        });

        // The added member's extension comes from getExtension and is null when that extension is
        // not monitored; login and recursive flags that are missing from the message read as
        // false.
        tc.registerEventListener(new String[]{"Event", "QueueAgentAdded"}, new TopEventListener(){
            public synchronized void trigger(Message msg) {
                Queue queue = getQueue(msg.getHeader("Queue"));
                String anumber = msg.getHeader("Anumber");
                if (queue != null && anumber != null) {
                    queue.onQueueMemberAdded(anumber, getExtension(anumber),
                        Boolean.parseBoolean(msg.getHeader("LoggedIn")),
                        Boolean.parseBoolean(msg.getHeader("Recursive")));
                }
            }
        });

        tc.registerEventListener(new String[]{"Event", "QueueAgentLoggedIn"}, new TopEventListener(){
            public synchronized void trigger(Message msg){
                Queue queue = getQueue(msg.getHeader("Queue"));
                if (queue != null) {
                    queue.onQueueMemberLogin(msg.getHeader("Anumber"));
                }
            }
        });

        tc.registerEventListener(new String[]{"Event", "QueueAgentLoggedOut"}, new TopEventListener(){
            public synchronized void trigger(Message msg){
                Queue queue = getQueue(msg.getHeader("Queue"));
                String anumber = msg.getHeader("Anumber");
                if (queue != null && anumber != null) {
                    queue.onQueueMemberLogout(anumber);
                }
            }
        });

        /*
         * This event will tell us which callgroupmembers are members of what callgroup(s)
         */
        tc.registerEventListener(new String[]{"Event","CallgroupMember"}, new TopEventListener(){
            // Members are built only for monitored extensions and for callgroups found by the
            // Callgroup header, matched against callgroup anumbers. Existing members are searched
            // only while updating_callgroupmembers is true, which lasts from CallgroupMembers to
            // CallgroupMembersStop. Outside that window each CallgroupMember message adds a new
            // member object.
            public synchronized void trigger(Message msg){
                Extension extension = getExtension(msg.getHeader("Anumber"));
                if (extension == null){
                    log.info("We're not monitoring extension '"+msg.getHeader("Anumber")+"', skipping its callgroupmember in "+msg.getHeader("Callgroup"));
                    return;
                }
                Callgroup callgroup = getCallgroup(msg.getHeader("Callgroup"));
                if (callgroup == null){
                    log.error("We're not monitoring callgroup '"+msg.getHeader("Callgroup")+"', skipping its callgroupmember, this shouldn't happen!");
                    return;
                }
                boolean loggedin = Boolean.parseBoolean(msg.getHeader("LoggedIn"));

                if(updating_callgroupmembers){
                    for (CallgroupMember cgm:callgroup.getMembers()){
                        if (!cgm.getExtension().getAnumber().equals(extension.getAnumber())){
                            continue;
                        }
                        cgm.setFound(true);
                        // Listeners hear only about a changed logged-in state; a matching member
                        // whose state is unchanged is just re-marked.
                        if(loggedin != cgm.isLoggedin()){
                            // this callgroupmembers loggedin status has changed
                            cgm.setIsLoggedin(loggedin);
                            for(CallgroupListener cgl :  callgroup.getCallgroupListeners()){
                                cgl.onCallgroupMemberUpdate(cgm);
                            }
                        }
                        return;
                    }
                }
                CallgroupMember cgm = new CallgroupMember(callgroup, extension, loggedin);
                cgm.setFound(true);
                callgroup.addMember(cgm);
            }
        });

        /* Fires before CallgroupMember event(s)
         * This event will get all callgroupmembers to "update"
         */
        tc.registerEventListener(new String[]{"Event", "CallgroupMembers"}, new TopEventListener(){
            // Opens the member refresh window: all callgroup members are unmarked, and the flag
            // lets CallgroupMember match existing members until CallgroupMembersStop.
            public synchronized void trigger(Message msg){
                for (Callgroup cg:callgroups){
                    for (CallgroupMember cgm:cg.getMembers()){
                        cgm.setFound(false);
                    }
                }
                updating_callgroupmembers = true;
            }
        });

        tc.registerEventListener(new String[]{"Event", "CallgroupMembersStop"}, new TopEventListener(){
            public synchronized void trigger(Message msg){
            	// Clearing the flag closes the matching window. Members left unmarked since
            	// CallgroupMembers are then removed from their callgroup, gathered first so no
            	// member list changes while it is being iterated.
            	updating_callgroupmembers = false;
                List<CallgroupMember> toremove = new ArrayList<CallgroupMember>();
                for (Callgroup cg:callgroups){
                    for (CallgroupMember cgm:cg.getMembers()){
                        if (!cgm.isFound()){
                            toremove.add(cgm);
                        }
                    }
                }
                for (CallgroupMember cgm:toremove){
                    cgm.getCallgroup().removeMember(cgm);
                }
            }
        });

        tc.registerEventListener(new String[]{"Event", "Extension"}, new TopEventListener(){
            // Creates or refreshes one extension from a full state message: redirects, mobile,
            // voicemail, group, position, transfer mode, active channels and parked calls.
            // Channels are reconciled against a copy of the current ones, and whatever the message
            // no longer lists is hung up at the end.
            public void trigger(Message msg){
                Extension ext = null;
                // Scans every value instead of using the map key and marks the match as found; ext
                // stays null when the anumber is unknown.
                for (Extension e: extensions.values()){
                    if (e.getAnumber().equals(msg.getHeader("Anumber"))){
                        e.setFound(true);
                        ext = e;
                    }
                }
                if (ext == null){
                    if (isDebug()){
                        log.debug("Didn't find the extension, adding it: "+msg.getHeader("Anumber"));
                    }
                    // The configured factory builds the extension from the message, and it is
                    // entered in both the map and the ordered list before the rest of the message
                    // is applied.
                    ext = extensionfactory.createExtension(TopClient.this, msg);
                    ext.parseRedirects(msg);
                    addExtension(ext);
                }

                ext.parseRedirects(msg);

                if(msg.getHeader("Mobile") != null){
                    ext.setMobile(msg.getHeader("Mobile"));
                }
                // Voicemail is switched on only by the exact value true and is never switched off
                // here. When VoicemailNewCount is present, VoicemailOldCount is parsed with it, so
                // the two are expected together.
                if(msg.getHeader("HasVoicemail") != null && msg.getHeader("HasVoicemail").equals("true")){
                    ext.setHasVoicemail(true);
                    if(msg.getHeader("VoicemailNewCount") != null){
                        ext.setVoicemailNewCount(Integer.parseInt(msg.getHeader("VoicemailNewCount")));
                        ext.setVoicemailOldCount(Integer.parseInt(msg.getHeader("VoicemailOldCount")));
                    } else {
                        log.debug("Didn't get voicemail counts for " + ext.getAnumber());
                    }

                }
                if (msg.getHeader("Group") != null){
                    ext.setGroup(msg.getHeader("Group"));
                }

                // A missing or non-numeric Position throws NumberFormatException, which is logged;
                // the extension then keeps its previous position.
                try{
                    ext.setPosition(Integer.valueOf(msg.getHeader("Position")));
                }
                catch(NumberFormatException nfe){
                    log.error("Could not parse position of extension");
                }

                // Only an explicit false changes attended transfer; a missing header or any other
                // value leaves the current setting alone.
                if (msg.getHeader("AttendedTransfer") != null && msg.getHeader("AttendedTransfer").equals("false")){
                    ext.setAttendedTransfer(false);
                }
                // Snapshot of the channels before this message. Each channel the message reports
                // is either created, when its unique id is not in the snapshot, or taken out of
                // the snapshot. For example, with known channels A and B and a message listing
                // only B, B is removed from the snapshot and A stays there to be hung up below.
                Collection<Channel> old_channels = new ArrayList<Channel>(ext.getChannels());

                // Mobile-extension channels are handled first, indexed 0 to MexChannels minus 1
                // under MexUniqueID_i and related headers, and are created with a final newCall
                // argument of true.
                if (msg.getHeader("MexUser") != null){
                    ext.setMexAnumber(msg.getHeader("MexUser"));
                    int chancount = Integer.parseInt(msg.getHeader("MexChannels"));
                    for (int i = 0; i < chancount; i++){
                        String uid = msg.getHeader("MexUniqueID_"+i);
                        boolean found = false;
                        for (Channel oc:old_channels){
                            if (oc.getUniqueId().equals(uid)){
                                found = true;
                            }
                        }
                        if(!found){
                            Channel c = ext.newCall(uid, msg, i, true);
                            if(msg.getHeader("MexStarttime_"+i) != null){
                                c.setStarttime(Long.parseLong(msg.getHeader("MexStarttime_"+i)));
                            }
                        } else {
                            Iterator<Channel> it = old_channels.iterator();
                            while (it.hasNext()){
                                Channel oc = it.next();
                                if (oc.getUniqueId().equals(uid)){
                                    it.remove();
                                }
                            }
                        }

                        // After it is matched or created, the channel is fetched again by unique
                        // id so its context, and when present its link name, source and source
                        // unique id, are refreshed.
                        ext.getChannel(uid).setContext(msg.getHeader("MexContext_"+i));
                        if(msg.getHeader("MexLinkName_"+i) != null) ext.getChannel(uid).setStringLink(msg.getHeader("MexLinkName_"+i));
                        if(msg.getHeader("MexSource_"+i) != null) ext.getChannel(uid).setStrPreLink(msg.getHeader("MexSource_"+i));
                        if(msg.getHeader("MexSrcUniqueID_"+i) != null) ext.getChannel(uid).setStrPreUniqueID(msg.getHeader("MexSrcUniqueID_"+i));
                    }

                }

                // The indexed form, with ChannelCount and suffixes _0, _1 and so on, takes
                // precedence; the unsuffixed Channel form is read only when ChannelCount is
                // absent.
                if (msg.getHeader("ChannelCount") != null){
                    int chancount = Integer.parseInt(msg.getHeader("ChannelCount"));
                    for (int i = 0; i < chancount; i++){
                        boolean found = false;
                        for (Channel oc:old_channels){
                            if (oc.getUniqueId().equals(msg.getHeader("UniqueID_"+i))){
                                found = true;
                            }
                        }
                        if (!found){
                            Channel c = ext.newCall(msg, i, false);
                            if(msg.getHeader("Starttime_"+i) != null){
                                c.setStarttime(Long.parseLong(msg.getHeader("Starttime_"+i)));
                            }
                        } else {
                            Iterator<Channel> it = old_channels.iterator();
                            while (it.hasNext()){
                                Channel oc = it.next();
                                if (oc.getUniqueId().equals(msg.getHeader("UniqueID_"+i))){
                                    it.remove();
                                }
                            }
                        }

                        ext.getChannel(msg.getHeader("UniqueID_"+i)).setContext(msg.getHeader("Context_"+i));
                        if(msg.getHeader("LinkName_"+i) != null) ext.getChannel(msg.getHeader("UniqueID_"+i)).setStringLink(msg.getHeader("LinkName_"+i));
                        if(msg.getHeader("Source_"+i) != null) ext.getChannel(msg.getHeader("UniqueID_"+i)).setStrPreLink(msg.getHeader("Source_"+i));
                        if(msg.getHeader("SrcUniqueID_"+i) != null) ext.getChannel(msg.getHeader("UniqueID_"+i)).setStrPreUniqueID(msg.getHeader("SrcUniqueID_"+i));

                        // Blank or whitespace-only caller values are stored as null, so a header
                        // holding a single space ends up the same as a missing header.
                        String cid = msg.getHeader("Ocn_"+i);
                        if(cid != null && cid.trim().length() == 0) cid = null;
                        ext.getChannel(msg.getHeader("UniqueID_"+i)).setOCN(cid);

                        cid = msg.getHeader("Rdnis_"+i);
                        if(cid != null && cid.trim().length() == 0) cid = null;
                        ext.getChannel(msg.getHeader("UniqueID_"+i)).setRDNIS(cid);

                        cid = msg.getHeader("Reason_"+i);
                        if(cid != null && cid.trim().length() == 0) cid = null;
                        ext.getChannel(msg.getHeader("UniqueID_"+i)).setRDNISReason(cid);
                    }

                } else if (msg.getHeader("Channel") != null){
                    // The single-channel form is keyed by the UniqueID header and is handled the
                    // same way as one indexed entry.
                    boolean found = false;
                    for (Channel oc:old_channels){
                        if (oc.getUniqueId().equals(msg.getHeader("UniqueID"))){
                            found = true;
                        }
                    }
                    if (!found){
                        Channel c = ext.newCall(msg);
                        if(msg.getHeader("Starttime") != null){
                            c.setStarttime(Long.parseLong(msg.getHeader("Starttime")));
                        }
                    } else {
                        Iterator<Channel> it = old_channels.iterator();
                        while (it.hasNext()){
                            Channel oc = it.next();
                            if (oc.getUniqueId().equals(msg.getHeader("UniqueID"))){
                                it.remove();
                            }
                        }
                    }

                    ext.getChannel(msg.getHeader("UniqueID")).setContext(msg.getHeader("Context"));
                    if(msg.getHeader("LinkName") != null) ext.getChannel(msg.getHeader("UniqueID")).setStringLink(msg.getHeader("LinkName"));
                    if(msg.getHeader("Source") != null) ext.getChannel(msg.getHeader("UniqueID")).setStrPreLink(msg.getHeader("Source"));
                    if(msg.getHeader("SrcUniqueID") != null) ext.getChannel(msg.getHeader("UniqueID")).setStrPreUniqueID(msg.getHeader("SrcUniqueID"));

                    String cid = msg.getHeader("Ocn");
                    if(cid != null && cid.trim().length() == 0) cid = null;
                    ext.getChannel(msg.getHeader("UniqueID")).setOCN(cid);

                    cid = msg.getHeader("Rdnis");
                    if(cid != null && cid.trim().length() == 0) cid = null;
                    ext.getChannel(msg.getHeader("UniqueID")).setRDNIS(cid);

                    cid = msg.getHeader("Reason");
                    if(cid != null && cid.trim().length() == 0) cid = null;
                    ext.getChannel(msg.getHeader("UniqueID")).setRDNISReason(cid);
                }

                // Anything still in the snapshot was not mentioned in this message and gets
                // onHangup.
                if (old_channels.size() > 0){
                    for (Channel oc:old_channels){
                        oc.onHangup();
                    }
                }

                // Update parked calls
                if (msg.getHeader("ParkCount") != null){
                    // ParkCount is parsed on every loop test. Each parked call reads headers with
                    // the prefix Park_i_, so the first uses Park_0_Channel, Park_0_UniqueID and so
                    // on, and its ParkTime must parse as a long.
                    for (int i=0; i<Integer.parseInt(msg.getHeader("ParkCount")); i++){
                        String prefix = "Park_"+i+"_";
                        ParkedCall pc = new ParkedCall(
                            tc, ext,
                            msg.getHeader(prefix+"Channel"),
                            msg.getHeader(prefix+"UniqueID"),
                            Long.parseLong(msg.getHeader(prefix+"ParkTime")),
                            msg.getHeader(prefix+"CallerID"),
                            msg.getHeader(prefix+"CallerIDName"),
                            msg.getHeader(prefix+"From")
                        );
                        ext.newPark(pc);
                    }
                }

                // An extension matched by the scan above already has found set, so onNewExtension
                // fires only when the flag is still false here, and the flag is then set so the
                // check does not pass again.
                if (!ext.getFound()){
                    onNewExtension(ext);
                    ext.setFound(true);
                }

            }
        });

        tc.registerEventListener(new String[]{"Event", "Setting"}, new TopEventListener(){
            public void trigger(Message msg){
                // Each Setting event goes straight to the subclass as a name and value; either can
                // be null when its header is missing.
                setSetting(msg.getHeader("Name"), msg.getHeader("Value"));
            }
        });

        tc.registerEventListener(new String[]{"Event", "SyncStart"}, new TopEventListener(){
            // Unmarks extensions, queues with their entries, refers and callgroups so the events
            // of this sync can re-mark what still exists. Queue and callgroup members are left
            // alone because they have their own cycles. The start time is recorded for the
            // SyncStop log.
            public void trigger(Message msg){
                synching = true;
                for (Extension e:extensions.values()){
                    e.setFound(false);
                }
                for (Queue q:queues){
                    q.setFound(false);
                    for (QueueEntry qe:q.getQueueEntries().values()){
                        qe.setFound(false);
                    }
                }
                for (Refer r:refers){
                    r.setFound(false);
                }
                for (Callgroup cg:callgroups){
                    cg.setFound(false);
                }
                if (isDebug()){
                    log.debug("Starting sync in lower layers");
                }
                synchStartTime = System.currentTimeMillis();
                onSyncStart();
            }
        });

        tc.registerEventListener(new String[]{"Event", "Push"}, new TopEventListener() {
            // The payload is decoded as standard Base64 and read as UTF-8. A malformed payload
            // raises IllegalArgumentException, which is logged and onPush is skipped; a missing
            // payload is ignored after logging.
            public synchronized void trigger(Message msg) {
                String payload64 = msg.getHeader("Payload");
                log.info("Got push: " + payload64);
                if (payload64 != null) {
                    Base64.Decoder decoder = Base64.getDecoder();
                    try {
                        byte[] bytes = decoder.decode(payload64);
                        onPush(new String(bytes, Charset.forName("utf-8")));
                    }catch (IllegalArgumentException e){
                        log.error("Failed to decode Push payload", e);
                    }
                }
            }
        });

        tc.registerEventListener(new String[]{"Event", "SyncStop"}, new TopEventListener(){
            // Sweeps extensions, then queue entries, queues, refers and callgroups, telling the
            // subclass about each removed item before destroying it. Removing from the concurrent
            // map while iterating its values is allowed because that iterator is weakly
            // consistent.
            public void trigger(Message msg){
                synching = false;
                for (Extension e:extensions.values()){
                    if (!e.getFound()){
                        if (isDebug()){
                            log.debug("Removing extension "+e.getAnumber());
                        }
                        onRemovedExtension(e);
                        e.destroy();
                        removeExtension(e);
                    }
                }
                for (Queue q:queues){
                    for (QueueEntry qe:q.getQueueEntries().values()){
                        if (!qe.getFound()){
                            q.onQueueLeave(qe.getQueueId());
                            q.delEntry(qe.getQueueId());
                        }
                    }
                }
                // Queues, refers and callgroups are gathered into separate Vectors and removed
                // with removeAll after each loop, because removing from a Vector during its
                // for-each would throw ConcurrentModificationException.
                Vector<Queue> qtoremove = new Vector<Queue>();
                for (Queue q:queues){
                    if (!q.isFound()){
                        if (isDebug()){
                            log.debug("Removing queue "+q.getName());
                        }
                        onRemovedQueue(q);
                        q.destroy();
                        qtoremove.add(q);
                    }
                }
                queues.removeAll(qtoremove);
                Vector<Refer> rtoremove = new Vector<Refer>();
                for (Refer r:refers){
                    if (!r.isFound()){
                        if (isDebug()){
                            log.debug("Removing refer "+r.getDescription());
                        }
                        onRemovedRefer(r);
                        r.destroy();
                        rtoremove.add(r);
                    }
                }
                refers.removeAll(rtoremove);
                Vector<Callgroup> cgtoremove = new Vector<Callgroup>();
                for (Callgroup cg:callgroups){
                    if (!cg.isFound()){
                        if (isDebug()){
                            log.debug("Removing callgroup "+cg.getDescription());
                        }
                        onRemovedCallgroup(cg);
                        cg.destroy();
                        cgtoremove.add(cg);
                    }
                }
                callgroups.removeAll(cgtoremove);

                if (isDebug()){
                    log.debug("Stopping sync in lower layers");
                    log.debug("We now have "+extensions.size()+" extensions");
                }

                // The reconnect listener is added once, after the first complete sync; a
                // TopConnectionReconnect event that arrives earlier has no listener here and does
                // not reach onReconnect.
                if(reconnectTEL == null){
                    reconnectTEL = new TopEventListener(){
                        public void trigger(Message msg){
                            onReconnect();
                        }
                    };
                    tc.registerEventListener(new String[]{"Event", "TopConnectionReconnect"}, reconnectTEL);
                }
                // The periodic member refresh runs only while at least one callgroup exists; with
                // none, the timer is cancelled.
                if(callgroups.size() > 0){
                    setRefreshCallgroupMembers(true);
                } else {
                    setRefreshCallgroupMembers(false);
                }
                // Elapsed time is measured from the timestamp recorded at SyncStart.
                log.info(String.format("Time spent synchronizing with Top: %s ms",(System.currentTimeMillis() - synchStartTime)));
                onSyncStop();
            }
        });

        tc.registerEventListener(new String[]{"Event", "GoAway"}, new TopEventListener(){
            // Delegates to onGoAway, whose default drops the connection.
            public synchronized void trigger(Message msg){
                onGoAway();
            }
        });
    }

    public final boolean isSynching(){
        return this.synching;
    }

    /**
     * Only sends a Resync action; any sync that follows is handled by the SyncStart and SyncStop
     * listeners.
     */
    public final void resync(){
        Message msg = new Message();
        msg.addHeader("Action", "Resync");
        getTopConnection().send(msg);
    }

    @Deprecated
    public final void refreshQueueMembers(){
        // The server's QueueAgents response reaches the listener that unmarks all queue members,
        // which starts a queue member refresh.
        Message msg = new Message();
        msg.addHeader("Action", "QueueAgents");
        this.getTopConnection().send(msg);
    }

    /**
     * Run by the timer thread every 60 seconds; it only sends the request, and members are updated
     * by the CallgroupMembers listeners.
     */
    private final void refreshCallgroupMembers(){
        Message msg = new Message();
        msg.addHeader("Action", "CallgroupMembers");
        this.getTopConnection().send(msg);
    }

    public final void call(Extension ext, String dest){
        ext.call(dest);
    }

    /** Send a SMS using Top
     * @param destination Destination for the SMS, must be numeric
     * @return boolean true if succeed, false if not
     */
    public final boolean sendSMS(String destination, String message, String actionid, String sender){
        // A destination that Utils.isNumeric rejects returns false and sends nothing. True means
        // the message was handed to the connection, not that it was delivered.
        if (Utils.isNumeric(destination)){
            try{
                Message msg = new Message();
                msg.addHeader("Action", "SendSMS");
                msg.addHeader("Destination", destination);
                // The text is URL-encoded as UTF-8, so spaces become plus signs and non-ASCII
                // characters become percent escapes. Java always supports UTF-8, so the catch
                // branch is not expected to run.
                msg.addHeader("Message", URLEncoder.encode(message, "UTF-8"));
                if(sender != null) msg.addHeader("Sender", sender);
                if(actionid != null) msg.addHeader("ActionID", actionid);
                this.getTopConnection().send(msg);
                return true;
            }
            catch(UnsupportedEncodingException uee){
                return false;
            }
        }
        return false;
    }

    /** Send a SMS using Top
     * @param destination Destination for the SMS, must be numeric
     * @return boolean true if succeed, false if not
     */
    public final boolean sendSMS(String destination, String message){
        // Sends with no ActionID and no Sender header.
        return sendSMS(destination, message, null, null);
    }

    /** Will be called every time a new setting is received
     * @param name Name of the setting
     * @param value Value of the setting
     */
    public abstract void setSetting(String name, String value);

    /** Will be called when a new extension is received from Top.
     * @param ext New extension
     */
    public abstract void onNewExtension(Extension ext);

    /** Called when an extension was not found during a synchronization and has been removed.
     * @param ext Extension that got taken down
     */
    public abstract void onRemovedExtension(Extension ext);

    /** Called when a new Queue is received from Top.
     * @param queue New Queue
     */
    public abstract void onNewQueue(Queue queue);

    /** Called when a queue was not found during a synchronization and has been removed.
     * @param queue that has been taken down
     */
    public abstract void onRemovedQueue(Queue queue);

    public void onConnectionError(String reason, String message) {}

    /** Will be called when we lose connection to the TopService
     */
    public void onDisconnect(){}

    /** Will be called when connection has been lost and re-established to the TopService
     */
    public abstract void onReconnect();

    /** Called when a synchronization is started by the TopService
     */
    public abstract void onSyncStart();

    /** Called after a synchronization has been finished.
     */
    public abstract void onSyncStop();

    /** Called when we get a push message (Used for push notifications)
     * @param payload Base64 decoded payload data
     */
    public void onPush(String payload){}


    /** This should be run to start the connection to the TopService
     */
    public void start(){
        // Throws NullPointerException if init has not created the connection yet.
        tc.start();
    }

    /** this should be called when you wish to close the connection to the TopService
     *  this will kill the connection to the TopService and end the client
     */
    public void stop(){
        // The connection is stopped and its listeners unregistered before the collections are
        // emptied. Extensions are destroyed without unregistering, queues are destroyed, and the
        // callgroup timer is cancelled.
        if (tc != null){
            tc.stop();
            tc.unregisterAllEventListeners();
        }
        destroyAllExtensions(false);
        for (Queue q:queues){
            q.destroy();
        }
        // Cancels the callgroupupdater Timer and set it to null
        this.setRefreshCallgroupMembers(false);
        queues.removeAllElements();
        refers.removeAllElements();
        callgroups.removeAllElements();
    }

    /** Returns our TopConnection (lowest layer)
     * @return Our TopConnection (lowest layer)
     */
    public TopConnection getTopConnection(){
        return tc;
    }

    /** Used to set the TopConnection (Lowest layer)
     * @param ttc The TopConnection to use as our lowest layer
     */
    public void setTopConnection(TopConnection ttc){
        // Replaces the connection without registering listeners on it; the handlers that init set
        // up stay on the connection they were registered with.
        tc = ttc;
    }

    // *************************************************************************************************
    //  Extensions
    // *************************************************************************************************

    /** Returns all our known extensions
     * @returns List of all our extensions
     */
    public final Collection<Extension> getExtensions(){
        // Returns the live synchronized list, ordered by position; code that iterates it must
        // synchronize on the returned collection.
        return this.extensionsList;
    }

    /** Return what extension a specific anumber has
     * @param ext String containing the anumber
     * @return Extension containing the specific anumber or null if not found
     */
    public final Extension getExtension(String ext){
        // A null anumber throws NullPointerException, because ConcurrentHashMap rejects null keys;
        // an unknown one returns null.
        return extensions.get(ext);
    }

    /** Add an extension that we should keep track of */
    private void addExtension(Extension ext) {
        // A second extension with the same anumber replaces the first in the map, but both stay in
        // the list.
        extensions.put(ext.getAnumber(), ext);

        // place the extension at suitable position in the list of all extensions
        if (ext.getPosition() != 0) {
            synchronized (extensionsList) {
                boolean added = false;
                ListIterator<Extension> li = extensionsList.listIterator();
                while (li.hasNext()){
                    if(li.next().getPosition() < ext.getPosition()){
                        li.previous();
                        li.add(ext);
                        added = true;
                        break;
                    }
                }
                // When no smaller position exists, the new extension goes to the end.
                if (!added) {
                    extensionsList.add(ext);
                }
            }
        } else {
            // Position 0 always goes to the end, after every extension added so far.
            extensionsList.add(ext);
        }
    }

    /** Remove a certain extension that we should no longer keep track of */
    private void removeExtension(Extension ext){
        // Only the first list entry with that anumber is removed.
        extensions.remove(ext.getAnumber());
        synchronized (extensionsList) {
            ListIterator<Extension> li = extensionsList.listIterator();
            while (li.hasNext()) {
                if (li.next().getAnumber().equals(ext.getAnumber())) {
                    li.remove();
                    break;
                }
            }
        }
    }

    private void destroyAllExtensions(boolean unregister){
        // The map is swapped for a new empty one instead of being cleared, so views taken earlier
        // from the old map keep the old contents.
        extensions = new ConcurrentHashMap<String,Extension>();
        synchronized(extensionsList){
            Iterator<Extension> i = extensionsList.iterator();
            while(i.hasNext()){
                // Each extension is destroyed and then removed through the iterator while the list
                // lock is held.
                i.next().destroy(unregister);
                i.remove();
            }
        }
    }

    // *************************************************************************************************
    //  Queues
    // *************************************************************************************************

    /** Returns all the queues this computer is in
     * @return List<Queue> containing all our queues
     */
    public final List<Queue> getQueues(){
        // Returns the live Vector, not a copy, so changes made by the sync handlers show through
        // it.
        return queues;
    }

    /** Returns a queue that we might be an member in
     * @param name Name of the queue
     * @returns Queue that might be this user in (can be null)
     */
    public final Queue getQueue(String name){
        // Linear search by name that returns the first match. It returns null when there is no
        // match, including for a null name, since equals(null) is false.
        Iterator<Queue> i = queues.iterator();
        while (i.hasNext()){
            Queue q = i.next();
            if (q.getName().equals(name)){
                return q;
            }
        }
        return null;
    }

    // *************************************************************************************************
    //  Refers
    // *************************************************************************************************

    /** Returns all the refers this computer is in
     * @return List<Refer> containing all our refers
     */
    public final List<Refer> getRefers(){
        return refers;
    }

    /**
     * Linear search by anumber; returns the first match or null.
     */
    public final Refer getRefer(String anumber){
        Iterator<Refer> i = refers.iterator();
        while (i.hasNext()){
            Refer r = i.next();
            if (r.getAnumber().equals(anumber)){
                return r;
            }
        }
        return null;
    }

    public abstract void onNewRefer(Refer refer);

    public abstract void onRemovedRefer(Refer refer);

    // *************************************************************************************************
    //  Callgroups
    // *************************************************************************************************

    /** Returns all the callgroups this computer is in
     * @return List<Callgroup> containing all our callgroups
     */
    public final List<Callgroup> getCallgroups(){
        return callgroups;
    }

    /**
     * Callgroups are looked up by anumber; the CallgroupMember handler passes its Callgroup header
     * here.
     */
    public final Callgroup getCallgroup(String anumber){
        Iterator<Callgroup> i = callgroups.iterator();
        while (i.hasNext()){
            Callgroup cg = i.next();
            if (cg.getAnumber().equals(anumber)){
                return cg;
            }
        }
        return null;
    }

    public abstract void onNewCallgroup(Callgroup cg);

    public abstract void onRemovedCallgroup(Callgroup cg);

    /**
     * Default reaction to a GoAway event; overriding it changes what happens when the server asks
     * the client to leave.
     */
    public void onGoAway(){
        log.info("Server wants us to disconnect, dropping connection");
        getTopConnection().dropConnection();
    }

    /**
     *
     * @param extension the extension where the redirect will occur from
     * @param oldname the name of the channel before the transfer
     * @param newname the name of the channel with to where the api will redirect the call
     */
    void handleTransfer(Extension extension, String uniqueid, String oldname, String newname) {
        // Strips the suffix after the last hyphen to get the down name; for example
        // SIP/100-0000abcd becomes SIP/100. A newname without a hyphen makes substring(0, -1)
        // throw StringIndexOutOfBoundsException.
        String new_downname = newname.substring(0, newname.lastIndexOf("-"));
        Channel c = extension.getChannel(uniqueid);
        Extension dest = null;
        // Every extension whose down name matches receives the channel, and dest ends up as the
        // last such match. The source extension is then told of the move with dest, which is null
        // when nothing matched.
        for(Extension e : extensions.values()){
            if(e.getDownname().equals(new_downname)){
                e.addTransferedChannel(c, extension);
                log.info(c.getUniqueId() + " got moved from Extension "+extension.getAnumber() + " to " + e.getAnumber());
                dest = e;
            }
        }
        extension.removeTransferedChannel(c, dest);
        if(dest == null) log.info(c.getUniqueId() + " was transfered from "+oldname+" to "+newname+", but we couldn't find extension matching "+newname);

    }

    /**
     * False when init was given no ClientParams; otherwise true only when SKIP_EXTENSION_PROFILES
     * maps to the string of ParamValue.TRUE.
     */
    public boolean isExtensionProfilesSkippedDuringSynch(){
        if (mClientParams != null)
            return mClientParams.hasMapping(ClientParams.ClientParam.SKIP_EXTENSION_PROFILES, ClientParams.ParamValue.TRUE.toString());
        return false;
    }
}
