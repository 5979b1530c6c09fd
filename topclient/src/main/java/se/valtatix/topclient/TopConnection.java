/*
 * Manages one client connection to a Top server, sending and receiving through a TopAdaptor that
 * the configured factory creates in start(). Incoming messages enter through handleMessage, either
 * directly or through the FromTop queue thread, and reach fireEvent, which matches them against
 * registered listeners. Listeners are kept in a plain list or, when keyed by Event plus UniqueID,
 * in a hash map; both are guarded by locking eventListeners. Built-in listeners log in when a
 * Welcome event supplies a nonce, track authentication and start latency pings.
 * reloadServerSettings must succeed and setLogger must be called before messages arrive, since
 * login and the handlers use both without null checks.
 */
package se.valtatix.topclient;

import java.lang.Thread.UncaughtExceptionHandler;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

public class TopConnection {

	/**
	 * Default backoff grows as 400 raised to 1.01^attempt: attempt 0 gives 400, attempt 10 gives
	 * about 748 (1.01^10 ≈ 1.105), attempt 50 gives about 19000 (1.01^50 ≈ 1.645).
	 */
	private static final BackOffCalculator DEFAULT_BACKOFF_CALC = new BackOffCalculator() {
		@Override
		public long calc(int reconnectAttempt) {
			// Negative attempts and attempts from 51 upward get the flat 20000, which caps the
			// curve just above its attempt-50 value.
			if (reconnectAttempt < 0 || reconnectAttempt >= 51) {
				return 20000;
			}
			return (long) Math.pow(400, Math.pow(1.01, reconnectAttempt));
		}
	};

	/**
	 * Supplies connection settings on demand; subclasses can override getBackOffCalculator to
	 * replace the default curve.
	 */
	public static abstract class ServerSettingsCallback {
		public abstract TopConnectionSettings requestSettings();

		public BackOffCalculator getBackOffCalculator() {
			return DEFAULT_BACKOFF_CALC;
		}
	}

	public interface TopConnectionSettings {
		String getHost();

		int getPort();

		String getUsername();

		String getPassword();

		String getAnumber();
	}
	
	public interface BackOffCalculator {
		/**
		 * Calculate the backoff time
		 *
		 * @param reconnectAttempt The attempt number
		 * @return Time to wait
		 */
		long calc(int reconnectAttempt);
	}

	private final ServerSettingsCallback mSettingsCallback;
	/**
	 * Empty until reloadServerSettings stores a non-null result. login, getServerSettings and
	 * getId all read it.
	 */
	private final AtomicReference<TopConnectionSettings> mCurrentSettingsRef = new AtomicReference<TopConnectionSettings>();

	/**
	 * Set by the Welcome handler and cleared on reconnect; login refuses to run while it is null.
	 */
	private String nonce = null;
	/**
	 * Listeners with no hash. This list also serves as the lock for both listener collections.
	 */
	private CopyOnWriteArrayList<TopEventListener> eventListeners = new CopyOnWriteArrayList<TopEventListener>();
	/**
	 * Listeners keyed by Event value concatenated with UniqueID, so fireEvent checks only the
	 * bucket for that key instead of every listener.
	 */
	private ConcurrentHashMap<String, CopyOnWriteArrayList<TopEventListener>> optimizedEventListeners = new ConcurrentHashMap<String, CopyOnWriteArrayList<TopEventListener>>();

	private boolean authenticated = false;
	private double version = 1.0;
	private boolean debugregistrations = false;
	private boolean debug = false;
	/**
	 * Running count adjusted on each register and unregister path; it is a separate counter, not
	 * derived from the collections.
	 */
	private int registered_listeners = 0;
	private boolean dialer = false;
	private boolean raw = false;
	private FromTopProcess fromTop;
	private ToTopProcess toTop;
	private boolean useprocess = false;
	private TopAdaptorFactory adaptorfactory;
	/**
	 * Read only when the queue processes are constructed in start(), so the setters below matter
	 * only if called before start().
	 */
	private int from_top_max = 3000, to_top_max = 3000;
	private int unregisters = 0, registers = 0;
	/**
	 * Sliding window of sent pings, trimmed to ping_count entries with the oldest removed first.
	 */
	private ConcurrentLinkedQueue<Ping> pings;
	private int ping_count = 0;
	/**
	 * Mean delay in milliseconds of the answered pings in the window, recomputed on each Pong.
	 */
	private long average_delay = 0;
	private TopEventListener ping_tel = null;
	private Timer pinger = null;
	private Logger log;
	private TopAdaptor ta;
	private boolean connected = false;
	private AtomicReference<UncaughtExceptionHandler> mUncaughtExceptionHandlerRef = new AtomicReference<Thread.UncaughtExceptionHandler>(null);

	/**
	 * Built-in listeners are registered here, before any logger can be set; registerEventListener
	 * touches the logger only when debugregistrations is true, which it is not yet.
	 */
	public TopConnection(final ServerSettingsCallback cb, final ClientParams clientParams) {
		if (cb == null)
			throw new IllegalArgumentException("Settings callback must not be null");

		mSettingsCallback = cb;

		registerBuiltinListeners(clientParams);
	}

	public void setLogger(Logger logger) {
		this.log = logger;
	}

	public Logger getLogger() {
		return this.log;
	}

	/**
	 * Limit the size of the to top queue.
	 * 
	 * @param toTopMax
	 */
	public final void setToTopMaxSize(final int toTopMax) {
		this.to_top_max = toTopMax;
	}

	/**
	 * Limit the size of the from top queue.
	 * 
	 * @param fromTopMax
	 */
	public final void setFromTopMaxSize(final int fromTopMax) {
		this.from_top_max = fromTopMax;
	}

	/**
	 * Returns the ToTop Process
	 * 
	 * @return Process
	 */
	public final Process getToProcess() {
		return toTop;
	}

	/**
	 * Returns the FromTop Process
	 * 
	 * @return Process
	 */
	public final Process getFromProcess() {
		return fromTop;
	}

	/**
	 * Installs the handlers for the login handshake, reconnect reset, error handling and the
	 * post-login state.
	 */
	private void registerBuiltinListeners(final ClientParams clientParams) {
		this.registerEventListener(new String[] { "Event", "Welcome" }, new TopEventListener() {
			@Override
			public void trigger(final Message msg) {
				// The server's nonce is needed by login to hash the password, so it is stored
				// before login runs.
				nonce = msg.getHeader("Nonce");
				login(clientParams);
			}
		});

		// Resets all session state so the next Welcome performs a fresh login; the ping timer is
		// cancelled because it is recreated on the next successful login.
		this.registerEventListener(new String[] { "Event", "TopConnectionReconnect" }, new TopEventListener() {
			@Override
			public void trigger(final Message msg) {
				nonce = null;
				authenticated = false;
				dialer = false;
				raw = false;
				if (pinger != null) {
					pinger.cancel();
					pinger.purge();
					pinger = null;
				}
			}
		});

		this.registerEventListener(new String[] { "Response", "Error" }, new TopEventListener() {
			@Override
			public void trigger(final Message msg) {
				// An error before authentication is taken as a failed login, so the adaptor is
				// closed instead of leaving the session half open.
				if (!isAuthenticated()) {
					log.error("Closing socket because of error in authentication");
					ta.close();
				}
				log.error("Received Error: " + msg.getShortForm());
			}
		});

		// Template pairs are Response=OK and Message=Logged in.
		this.registerEventListener(new String[] { "Response", "OK", "Message", "Logged in" }, new TopEventListener() {
			@Override
			public void trigger(final Message msg) {
				authenticated = true;
				if ("true".equals(msg.getHeader("Dialer"))) {
					dialer = true;
				}
				if ("true".equals(msg.getHeader("Raw"))) {
					raw = true;
				}
				// Pinging starts only if setMeasureLatency enabled it before login; a ping is sent
				// every 15000 ms, starting 15000 ms after login.
				if (ping_count > 0) {
					if (ping_tel != null) {
						pinger = new Timer("top-pinger");
						pinger.schedule(new TimerTask() {
							@Override
							public void run() {
								Thread.currentThread().setName("PingLatencyChecker");
								Message msg = new Message();
								msg.addHeader("Action", "Ping");
								String aid = Utils.randomAlphanumeric(8);
								msg.addHeader("ActionID", aid);
								// The Ping is queued before sending so that a fast Pong can
								// already find its ActionID in the window.
								Ping ping = new Ping(aid);
								pings.add(ping);
								send(msg);
							}
						}, 15000, 15000);
					}
				}
			}
		});
	}

	/**
	 * Consumer thread for incoming messages: dequeues from its bounded queue and dispatches each
	 * one through fireEvent.
	 */
	class FromTopProcess extends Process {
		private Thread thread;
		private boolean running = false;

		FromTopProcess() {
			// Queue name, capacity taken from from_top_max at construction time, and a flag passed
			// to Process.
			super("FromTop", from_top_max, true);
			thread = new Thread(this, "FromTop");
		}

		public void start() {
			if (running) {
				throw new IllegalStateException("Already started");
			} else {
				running = true;
				thread.start();
			}
		}

		public void stop() {
			running = false;
			thread.interrupt();
		}

		@Override
		public void run() {
			while (running) {
				Message msg = dequeue();
				// CantEnqueue and CanEnqueue events are queue status signals; they are only logged
				// and never dispatched to listeners.
				if (msg != null && msg.getHeader("Event") != null && msg.getHeader("Event").equals("CantEnqueue")) {
					log.error("The incoming queue can't be dequeued fast enough!");
					continue;
				}
				if (msg != null && msg.getHeader("Event") != null && msg.getHeader("Event").equals("CanEnqueue")) {
					log.info("Can enqueue now again");
					continue;
				}
				if (msg != null) {
					fireEvent(msg);
				} else if (running) {
					log.error("dequeue() returned null");
				}
			}
			log.info("FromTopProcess is running out");
			running = false;
		}
	}

	/**
	 * Consumer thread for outgoing messages, mirroring FromTopProcess but handing each message to
	 * the adaptor.
	 */
	class ToTopProcess extends Process {
		private Thread thread;
		private boolean running = false;

		ToTopProcess() {
			super("ToTop", to_top_max, true);
			thread = new Thread(this, "ToTop");
		}

		public void start() {
			if (running) {
				throw new IllegalStateException("Already started");
			} else {
				running = true;
				thread.start();
			}
		}

		public void stop() {
			running = false;
			thread.interrupt();
		}

		@Override
		public void run() {
			while (running) {
				Message msg = dequeue();
				if (msg != null && msg.getHeader("Event") != null && msg.getHeader("Event").equals("CantEnqueue")) {
					log.error("The outgoing queue can't be transmitted fast enough!");
					continue;
				}
				if (msg != null && msg.getHeader("Event") != null && msg.getHeader("Event").equals("CanEnqueue")) {
					log.info("Can enqueue now again");
					continue;
				}
				if (msg != null) {
					ta.send(msg);
				} else if (running) {
					log.error("dequeue() returned null");
				}
			}
			log.info("ToTopProcess is running out");
			running = false;
		}
	}

	public final void debugRegistrations() {
		debugregistrations = true;
	}

	public final void noDebugRegistrations() {
		debugregistrations = false;
	}

	public final void debug() {
		debug = true;
	}

	/**
	 * Closes the adaptor but keeps the reference, so a later start() does nothing because ta is no
	 * longer null.
	 */
	public void dropConnection() {
		if (this.ta != null)
			this.ta.close();
	}

	public void setUncaughtExceptionHandler(final UncaughtExceptionHandler ueh) {
		mUncaughtExceptionHandlerRef.set(ueh);
	}

	public final void noDebug() {
		debug = false;
	}

	public final boolean isAuthenticated() {
		return authenticated;
	}

	public final boolean isConnected() {
		return connected;
	}

	protected final void setConnectionStatus(final boolean status) {
		this.connected = status;
	}

	public final boolean isDialer() {
		return dialer;
	}

	public final boolean isRaw() {
		return raw;
	}

	public final boolean isDebugging() {
		return debug;
	}

	public final boolean isDebuggingRegistrations() {
		return debugregistrations;
	}

	/**
	 * The flag decides in start() whether queue threads exist, and send and handleMessage branch
	 * on it, so it cannot change while the adaptor runs.
	 */
	public final void setUseProcess(final boolean up) {
		if (ta != null && ta.isRunning()) {
			throw new RuntimeException("Can't change process-setting when running");
		}
		useprocess = up;
	}

	/**
	 * Three cases: enabling from 0 creates the window and a Pong listener, 0 disables everything,
	 * and a new positive count resizes the window. For example, 5 then 3 trims the window to the
	 * newest 3 pings. Enabling again while already active with the same count does nothing.
	 */
	public final void setMeasureLatency(final int count) {
		if (count > 0 && ping_count == 0) {
			pings = new ConcurrentLinkedQueue<Ping>();
			ping_count = count;
			ping_tel = new TopEventListener() {
				@Override
				public synchronized void trigger(final Message msg) {
					if (ping_count > 0) {
						String aid = msg.getHeader("ActionID");
						for (Ping p : pings) {
							// Each ping with the matching ActionID records its round-trip time.
							if (p.getActionID().equals(aid)) {
								p.answer();
							}
						}
						while (pings.size() > ping_count) {
							pings.remove();
						}
						long sum = 0;
						int c = 0;
						for (Ping p : pings) {
							// Unanswered pings keep delay 0 and are skipped. For example, delays
							// of 100, 0 and 200 give sum 300, c 2 and an average of 150.
							if (p.getDelay() > 0) {
								sum += p.getDelay();
								c++;
							}
						}
						if (c > 0) {
							average_delay = sum / c;
						} else {
							average_delay = 0;
						}
					}
				}
			};
			registerEventListener(new String[] { "Response", "Pong" }, ping_tel);
		} else if (count == 0 && ping_count > 0) {
			ping_count = 0;
			pings = null;
			average_delay = 0;
			// the pinger only exists after a successful login
			if (pinger != null) {
				pinger.cancel();
				pinger.purge();
				pinger = null;
			}
			unregisterEventListener(ping_tel);
			ping_tel = null;
		} else if (count > 0 && ping_count > 0 && count != ping_count) {
			ping_count = count;
			while (pings.size() > ping_count) {
				pings.remove();
			}
		}
	}

	public final long getAverageLatency() {
		return average_delay;
	}

	public final boolean getUseProcess() {
		return useprocess;
	}

	public void setAdaptorFactory(final TopAdaptorFactory taf) {
		adaptorfactory = taf;
	}

	public TopAdaptorFactory getAdaptorFactory() {
		return adaptorfactory;
	}

	/**
	 * Only the first call does anything, because later calls see ta already set. The queue threads
	 * start before the adaptor so that messages arriving right away have somewhere to go.
	 */
	public final void start() {
		if (ta == null) {
			if (adaptorfactory == null) {
				throw new RuntimeException("No AdaptorFactory set, please set one before calling this method");
			}
			if (useprocess) {
				fromTop = new FromTopProcess();
				toTop = new ToTopProcess();
				toTop.start();
				fromTop.start();
			}
			ta = adaptorfactory.createTopAdaptor(this, log);
			if (ta == null) {
				throw new RuntimeException("The AdaptorFactory didn't create a TopAdaptor");
			}
			ta.start();
		}
	}

	/**
	 * Checks if the TopAdaptor is running
	 * 
	 * @return bool running state of the TopAdaptor
	 */
	public final boolean isRunning() {
		// Requires start() to have created the adaptor first.
		return ta.isRunning();
	}

	/**
	 * Stops the adaptor, then the ping timer, then the queue threads; the adaptor stays assigned,
	 * so start() will not build a new one.
	 */
	public final void stop() {
		if (ta == null) {
			throw new IllegalStateException("Can call stop() before start()");
		}
		ta.stop();
		if (pinger != null) {
			pinger.cancel();
			pinger = null;
		}
		if (useprocess) {
			fromTop.stop();
			toTop.stop();
		}
	}

	/**
	 * headers is a flat key/value array. With an odd length the last key gets the empty string as
	 * its value. Only exactly four entries holding both Event and UniqueID produce a hash; for
	 * example {"Event","Hangup","UniqueID","42"} gives "Hangup42" and the listener goes into that
	 * map bucket.
	 */
	public final boolean registerEventListener(final String[] headers, final TopEventListener tel, final boolean exact, final boolean autoremove) {
		Message template = new Message();
		for (int i = 0; i < headers.length; i += 2) {
			String val = "";
			try {
				val = headers[i + 1];
			} catch (ArrayIndexOutOfBoundsException e) {

			}
			template.addHeader(headers[i], val);
		}
		if (headers.length == 4) {
			String uid = template.getHeader("UniqueID");
			String event = template.getHeader("Event");
			if (uid != null && event != null) {
				tel.setHash(event + uid);
			}
		}
		tel.setExact(exact);
		tel.setAutoRemove(autoremove);
		tel.setTemplate(template);
		// A listener whose hash stayed null (this call sets one only when the template has exactly
		// two pairs with Event and UniqueID) goes to the linear list checked for every message.
		if (tel.getHash() == null) {
			synchronized (eventListeners) {
				eventListeners.add(eventListeners.size(), tel);
				registers++;
				registered_listeners++;
			}
		} else {
			synchronized (eventListeners) {
				CopyOnWriteArrayList<TopEventListener> tels = optimizedEventListeners.get(tel.getHash());
				if (tels == null) {
					tels = new CopyOnWriteArrayList<TopEventListener>();
					optimizedEventListeners.put(tel.getHash(), tels);
				}
				tels.add(tel);
				registered_listeners++;
				registers++;
			}
		}
		if (debugregistrations) {
			log.info("Registered TEL '" + template.getShortForm() + "'");
		}
		return true;
	}

	/**
	 * Defaults to exact matching, with the listener kept after it fires.
	 */
	public final boolean registerEventListener(final String[] headers, final TopEventListener tel) {
		return registerEventListener(headers, tel, true, false);
	}

	/**
	 * Uses the logger unconditionally, so setLogger must have been called. The counters are
	 * lowered by the sizes removed from both collections.
	 */
	public final void unregisterAllEventListeners() {		
		getLogger().info("Unregistering all top event listeners...");
		
		synchronized (eventListeners) {
			int nbrEventListeners = eventListeners.size();
			this.registered_listeners -= nbrEventListeners;
			this.unregisters += nbrEventListeners;
			eventListeners.clear();

			int nbrOptimizedEventListeners = 0;
			for (CopyOnWriteArrayList<TopEventListener> tels : optimizedEventListeners.values()) {
				nbrOptimizedEventListeners += tels.size();
			}
			this.registered_listeners -= nbrOptimizedEventListeners;
			this.unregisters += nbrOptimizedEventListeners;
			optimizedEventListeners.clear();
		}
	}

	/**
	 * Builds a template from the pairs and removes every listener that matches it. With an
	 * odd-length array the exception is swallowed, so the last key is dropped. Returns the number
	 * removed.
	 */
	public final int unregisterEventListener(final String[] headers) {
		int hitcount = 0;
		Message msg = new Message();
		try {
			for (int i = 0; i < headers.length; i += 2) {
				msg.addHeader(headers[i], headers[i + 1]);
			}
		} catch (Exception e) {

		}
		String hash = null;
		if (headers.length == 4) {
			String uid = msg.getHeader("UniqueID");
			String event = msg.getHeader("Event");
			if (uid != null && event != null) {
				hash = event + uid;
			}
		}
		Vector<TopEventListener> toremove = new Vector<TopEventListener>();
		// Matches are collected under the lock and removed in a second step, so the list is not
		// changed while it is being scanned.
		if (hash == null) {
			synchronized (eventListeners) {
				Iterator<TopEventListener> i = eventListeners.iterator();
				while (i.hasNext()) {
					TopEventListener tel = i.next();
					if (tel.test(msg, null)) {
						hitcount++;
						if (debugregistrations) {
							log.info("Removed TEL: '" + tel.getTemplate().getShortForm() + "'");
						}
						unregisters++;
						toremove.add(tel);
					}
				}
			}
			if (toremove.size() > 0) {
				synchronized (eventListeners) {
					eventListeners.removeAll(toremove);
				}
			}
		} else {
			synchronized (eventListeners) {
				CopyOnWriteArrayList<TopEventListener> tels = optimizedEventListeners.get(hash);
				if (tels != null) {
					Iterator<TopEventListener> i = tels.iterator();
					while (i.hasNext()) {
						TopEventListener tel = i.next();
						// Removing from the CopyOnWriteArrayList during iteration does not disturb
						// the iterator, which walks a snapshot.
						if (tel.test(msg, hash)) {
							tels.remove(tel);
							if (debugregistrations) {
								log.info("Removed TEL: '" + tel.getTemplate().getShortForm() + "'");
							}
							hitcount++;
							unregisters++;
						}
					}
					// Empty buckets are dropped so the map does not keep keys with no listeners.
					if (hitcount != 0 && tels.size() == 0) {
						optimizedEventListeners.remove(hash);
					}
				}
			}
		}
		registered_listeners -= hitcount;
		return hitcount;
	}

	/**
	 * Removes one listener by identity from the collection chosen by its hash. Returns false and
	 * logs an error if it was not present.
	 */
	public final boolean unregisterEventListener(final TopEventListener tel) {
		boolean res = false;
		if (tel.getHash() == null) {
			synchronized (eventListeners) {
				res = eventListeners.remove(tel);
			}
		} else {
			synchronized (eventListeners) {
				CopyOnWriteArrayList<TopEventListener> tels = optimizedEventListeners.get(tel.getHash());
				if (tels != null) {
					res = tels.remove(tel);
					if (tels.size() == 0) {
						optimizedEventListeners.remove(tel.getHash());
					}
				}
			}
		}
		if (res) {
			unregisters++;
			registered_listeners--;
		} else {
			log.error("Couldn't remove TEL: " + tel.getTemplate().getShortForm());
		}
		if (debugregistrations) {
			if (res) {
				log.info("Removed TEL: '" + tel.getTemplate().getShortForm() + "'");
			}
		}
		return res;
	}

	/**
	 * One line per listener, numbered from 0, plain listeners first, each ending in CRLF.
	 */
	public final String getPrintableRegisteredEventListeners() {
		StringBuilder ret = new StringBuilder();
		int count = 0;
		synchronized (eventListeners) {
			Iterator<TopEventListener> i = eventListeners.iterator();
			while (i.hasNext()) {
				TopEventListener tel = i.next();
				ret.append(count).append(": '").append(tel.getTemplate().getShortForm()).append("'\r\n");
				count++;
			}
			for (CopyOnWriteArrayList<TopEventListener> tels : optimizedEventListeners.values()) {
				for (TopEventListener tel : tels) {
					ret.append(count).append(": '").append(tel.getTemplate().getShortForm()).append("'\r\n");
					count++;
				}
			}
		}
		return ret.toString();
	}

	public final ArrayList<String> getRegisteredEventListeners() {
		ArrayList<String> res = new ArrayList<String>();
		synchronized (eventListeners) {
			for (TopEventListener tel : eventListeners) {
				res.add(tel.getTemplate().getShortForm());
			}
			for (CopyOnWriteArrayList<TopEventListener> tels : optimizedEventListeners.values()) {
				for (TopEventListener tel : tels) {
					res.add(tel.getTemplate().getShortForm());
				}
			}
		}
		return res;
	}

	public final int getRegisteredEventListenerCount() {
		return registered_listeners;
	}

	public final int getRegisteredNonOptimizedListenerCount() {
		return eventListeners.size();
	}

	/**
	 * Decides whether dispatch happens on the FromTop thread or on the calling thread.
	 */
	public void handleMessage(final Message msg) {
		if (useprocess) {
			fromTop.enqueue(msg);
		} else {
			fireEvent(msg);
		}
	}

	/**
	 * Messages with none of Event, Response or Action are answered with an error and not
	 * dispatched. Matching happens first and triggering second, so listeners that register or
	 * unregister from inside trigger do not change the set that runs for this message.
	 */
	private void fireEvent(final Message msg) {
		if (debug) {
			log.debug("Coming from Top: '" + msg.getShortForm() + "'");
		}
		Message newmsg = new Message();
		/* check if we have event, response, or action. if not, send error message */
		if (msg.getHeader("Event") == null && msg.getHeader("Response") == null && msg.getHeader("Action") == null) {
			newmsg.setHeader("Response", "Error");
			newmsg.setHeader("Message", "Invalid message");
			this.send(newmsg);
			return;
		}
		int hitcount = 0;
		ArrayList<TopEventListener> toremove = null;
		ArrayList<TopEventListener> torun = new ArrayList<TopEventListener>();
		String uid = msg.getHeader("UniqueID");
		String event = msg.getHeader("Event");
		String hash = null;
		if (uid != null && event != null) {
			hash = event + uid;
		}
		synchronized (eventListeners) {
			for (TopEventListener tel : eventListeners) {
				if (tel.test(msg, hash)) {
					hitcount++;
					torun.add(tel);
					if (tel.getAutoRemove()) {
						// Marked before triggering so that the listener's own state shows it is
						// leaving.
						tel.markAsRemoved();
						if (toremove == null) {
							toremove = new ArrayList<TopEventListener>();
						}
						toremove.add(tel);
					}
				}
			}
		}
		if (hash != null) {
			CopyOnWriteArrayList<TopEventListener> tels = optimizedEventListeners.get(hash);
			if (tels != null) {
				ArrayList<TopEventListener> opt_toremove = null;
				for (TopEventListener tel : tels) {
					if (tel.test(msg, hash)) {
						hitcount++;
						torun.add(tel);
						if (tel.getAutoRemove()) {
							tel.markAsRemoved();
							if (opt_toremove == null) {
								opt_toremove = new ArrayList<TopEventListener>();
							}
							opt_toremove.add(tel);
						}
					}
				}
				if (opt_toremove != null) {
					for (TopEventListener tel : opt_toremove) {
						// Auto-removed keyed listeners are unregistered before any trigger runs,
						// while plain ones are removed only after all triggers.
						unregisterEventListener(tel);
					}
				}
			}
		}
		for (int i = 0; i < torun.size(); i++) {
			// Each trigger is isolated, so one failing listener does not stop the rest. Its
			// exception goes to the installed handler, or is logged if none is set.
			try {
				torun.get(i).trigger(msg);
				if (debugregistrations) {
					log.debug("Triggered TEL: '" + torun.get(i).getTemplate().getShortForm() + "' on: '" + msg.getShortForm() + "'");
				}
			} catch (Exception e) {
				final UncaughtExceptionHandler ueh = mUncaughtExceptionHandlerRef.get();
				if (ueh != null) {
					try {
						ueh.uncaughtException(Thread.currentThread(), e);
					} catch (Exception e1) {
						// continue
					}
				} else {
					log.error("Ex on msg: '" + msg.getShortForm() + "'", e);
				}
			}
		}
		if (toremove != null) {
			for (TopEventListener tel : toremove) {
				unregisterEventListener(tel);
			}
		}
		// hitcount counts matches across both collections, so this logs only messages that no
		// listener took.
		if (hitcount == 0 && debug) {
			log.debug("Nobody cared for this message: '" + msg.getShortForm() + "'");
		}
	}
	
	/**
	 * Sends a Login action whose password is the MD5 of the password followed by the nonce. It
	 * needs settings loaded by reloadServerSettings, since settings is dereferenced without a
	 * check.
	 */
	private void login(final ClientParams clientParams) {
		if (nonce == null) {
			log.error("We don't have a nonce when we're logging in");
			return;
		}
		final TopConnectionSettings settings =  this.mCurrentSettingsRef.get();
		
		Message msg = new Message();
		msg.setHeader("Action", "Login");
		msg.setHeader("Username", settings.getUsername());
		msg.setHeader("Password", Utils.MD5Sum(settings.getPassword() + nonce));
		msg.setHeader("Nonce", nonce);
		msg.setHeader("Version", Double.toString(version));
		msg.setHeader("Anumber", settings.getAnumber());
		msg.setHeader("PushProfiles", "true");
		msg.setHeader("PushNotifications", "true");
		msg.setHeader("PushQueueAgents", "true");
		// Lets the caller add its own headers after the fixed ones, which it can therefore
		// overwrite.
		if (clientParams != null) {
			clientParams.prepareMessageHeaders(msg);
		}
		send(msg);
	}

	/**
	 * Uses the ToTop queue when processes are enabled; otherwise the adaptor sends on the caller's
	 * thread.
	 */
	public final void send(final Message msg) {
		if (debug) {
			log.debug("Sending to Top: '" + msg.getShortForm() + "'");
		}
		if (useprocess) {
			toTop.enqueue(msg);
		} else {
			ta.send(msg);
		}
	}

	public TopConnectionSettings getServerSettings() {
		return mCurrentSettingsRef.get();
	}

	/**
	 * A null from the callback keeps the previous settings and returns false.
	 */
	public boolean reloadServerSettings() {
		final TopConnectionSettings settings = mSettingsCallback.requestSettings();
		if (settings != null) {
			log.info("Connection settings reloaded.");
			this.mCurrentSettingsRef.set(settings);
			return true;
		}
		return false;
	}

	public BackOffCalculator getBackOffCalculator() {
		return this.mSettingsCallback.getBackOffCalculator();
	}

	/**
	 * Falls back to "unknown" when no settings have been loaded yet.
	 */
	public final String getId() {
		final TopConnectionSettings settings = this.mCurrentSettingsRef.get();
		if (settings != null) {
			return settings.getAnumber();
		} else {
			return "unknown";
		}
	}

	public final int getRegisters() {
		return this.registers;
	}

	public final int getUnregisters() {
		return this.unregisters;
	}

	/**
	 * One outstanding ping. Its delay stays 0 until answer() stores the elapsed milliseconds,
	 * which is why the average skips zero delays.
	 */
	static class Ping {
		private String actionID;
		private long sent, delay;

		public Ping(final String aid) {
			this.actionID = aid;
			this.sent = System.currentTimeMillis();
		}

		public String getActionID() {
			return this.actionID;
		}

		public void answer() {
			this.delay = System.currentTimeMillis() - sent;
		}

		public long getDelay() {
			return this.delay;
		}
	}
}
