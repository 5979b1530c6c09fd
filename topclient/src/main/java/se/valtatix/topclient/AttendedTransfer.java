/*
 * Starts and steers an attended transfer of one channel over a TopConnection. start() registers
 * listeners for the confirmed, completed and cancelled events of that channel and for the reply to
 * its own action id, and only then sends the StartAttendedTransfer action. Confirmation is passed
 * to the Extension; completion, cancellation and start errors go to the registered
 * AttendedTransferListeners. complete() works only once setOurUniqueID has stored an id. cancel()
 * uses that id when present and otherwise cancels by the original channel's id with an Unconfirmed
 * header.
 */
package se.valtatix.topclient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 
 * Wrapper for an attended transfer.
 *
 */
public class AttendedTransfer {
	
	private TopConnection tc = null;
	private Extension extension = null;
	private String destination = null;
	private TopEventListener tel_attended_transfer;
	/**
	 * Stays null until setOurUniqueID is called; complete() and cancel() choose their path by
	 * whether it is set.
	 */
	private String our_uniqueid = null;
	private String callerid;
	private Channel initial_channel = null;
	/**
	 * Name taken once in the constructor; complete() and cancel() send this stored name rather
	 * than reading the channel again.
	 */
	private String initial_channel_name = null;
	private String top_route_key = null;
	/**
	 * Copy-on-write, so the trigger loops walk a snapshot and a listener may add or remove
	 * listeners during a callback without a ConcurrentModificationException.
	 */
	private CopyOnWriteArrayList<AttendedTransferListener> listeners = new CopyOnWriteArrayList<AttendedTransferListener>();
	
	/**
	 * Only the channel is checked for null, because its name is read right away; the other
	 * arguments are stored as given.
	 */
	protected AttendedTransfer(TopConnection tc, Extension extension, Channel channel, String destination, String callerid, String top_route_key) {
		if (channel == null) {
			throw new IllegalArgumentException("Cannot create new attended transfer because the channel to be transferred is null");
		}
		this.tc = tc;
		this.extension = extension;
		this.destination = destination;
		this.initial_channel = channel;
		this.initial_channel_name = this.initial_channel.getName();
		this.callerid = callerid;
		this.top_route_key = top_route_key;
	}
	
	/**
	 * All listeners are registered before tc.send, so a reply that arrives right after sending
	 * already has a listener to match it.
	 */
	public void start() {
		tel_attended_transfer = new TopEventListener() {
			@Override
			public synchronized void trigger(Message msg) {
				tc.getLogger().debug("Got the AT-confirmation: " + msg.getShortForm());
				extension.onAttendedTransferConfirmed(AttendedTransfer.this, msg);
			}
		};
		// Filters on the Event and Channel headers, using the channel name at the time start()
		// runs.
		tc.registerEventListener(new String[] {"Event", "AttendedTransferConfirmed", "Channel", initial_channel.getName()}, tel_attended_transfer, true, true);
		tc.registerEventListener(new String[] {"Event", "AttendedTransferCompleted", "Channel", initial_channel.getName()}, new TopEventListener() {
			@Override
			public synchronized void trigger(Message msg) {
				tc.getLogger().debug("Got the AT-completed: " + msg.getShortForm());
				for (AttendedTransferListener atl : listeners) {
					atl.onCompletion();
				}
			}
		}, true, true);
		tc.registerEventListener(new String[] {"Event", "AttendedTransferCancelled", "Channel", initial_channel.getName()}, new TopEventListener() {
			@Override
			public synchronized void trigger(Message msg) {
				tc.getLogger().debug("Got the AT-cancelled: " + msg.getShortForm());
				for (AttendedTransferListener atl : listeners) {
					atl.onCancel();
				}
			}
		}, true, true);
		
		// listen to the response from the start
		String startAttendedTransferActionId = Utils.randomAlphanumeric(12);
		// Matches the reply by the random 12-character ActionID; a reply that is not "Error" is
		// ignored, so a successful start is only seen later through the confirmation event.
		tc.registerEventListener(new String[] {"ActionID", startAttendedTransferActionId}, new TopEventListener() {
			@Override
			public synchronized void trigger(Message msg) {
				if ("Error".equals(msg.getHeader("Response"))) {
					// A missing Message header is logged as "Unknown reason", but listeners still
					// receive null in onStartError.
					tc.getLogger().info(String.format("Got AT-start error (%s)", msg.getHeader("Message") != null ? msg.getHeader("Message") : "Unknown reason"));
					for (AttendedTransferListener atl : listeners) {
						atl.onStartError(msg.getHeader("Message"));
					}
				}
			}
		}, true, true);

		
		Message msg = new Message();
		msg.addHeader("Action", "StartAttendedTransfer");
		msg.addHeader("UniqueID", initial_channel.getUniqueId());
		msg.addHeader("Destination", destination);
		msg.addHeader("CallerID", callerid);
		msg.addHeader("TopRouteKey", top_route_key);
		msg.addHeader("ActionID", startAttendedTransferActionId);
		tc.send(msg);
	}
	
	protected void setOurUniqueID(String our_uniqueid) {
		this.our_uniqueid = our_uniqueid;
	}

	/**
	 * Throws IllegalStateException until a unique id has been stored, so the transfer cannot be
	 * completed before confirmation.
	 */
	public void complete() {
		if (our_uniqueid == null) {
			throw new IllegalStateException("Can't complete the attended transfer before it's confirmed");
		}
		Message msg = new Message();
		msg.addHeader("Action", "CompleteAttendedTransfer");
		msg.addHeader("UniqueID", our_uniqueid);
		msg.addHeader("Channel", initial_channel_name);
		tc.send(msg);
	}
	
	public void cancel() {
		if (our_uniqueid != null) {
			Message msg = new Message();
			msg.addHeader("Action", "CancelAttendedTransfer");
			msg.addHeader("UniqueID", our_uniqueid);
			msg.addHeader("Channel", initial_channel_name);
			tc.send(msg);
		}
		else {
			Logger logger = tc.getLogger();
			logger.info("Hanging up AT channel before confirmation was received: " + initial_channel_name);
			if (initial_channel != null) {
				Message msg = new Message();
				msg.addHeader("Action", "CancelAttendedTransfer");
				msg.addHeader("UniqueID", initial_channel.getUniqueId());
				msg.addHeader("Channel", initial_channel_name);
				// Marks the cancel as targeting the original channel's unique id, since no
				// confirmed id exists yet.
				msg.addHeader("Unconfirmed", "true");
				tc.send(msg);
			}
			else {
				logger.info("Unable to locate unconfirmed AT channel for hang up");				
			}
		}
	}
	
	public String getUniqueId() {
		return our_uniqueid;
	}
	
	/**
	 * Returns the live list, not a copy, so changes made by callers affect which listeners are
	 * notified.
	 */
	protected List<AttendedTransferListener> getListeners() {
		return listeners;
	}
	
	public void addListener(AttendedTransferListener listener) {
		listeners.add(listener);
	}
	
	public void removeListener(AttendedTransferListener listener) {
		listeners.remove(listener);
	}
}
