package se.valtatix.topclient;

public class ParkedCall {
	private String channel;
	private String uniqueid;
	private long parktime;
	private String callerid;
	private String calleridname;
	private Extension extension;
	private String from;

	private TopConnection connection;

	private TopEventListener tel_giveup;

	public ParkedCall(final TopConnection topconnection, final Extension extension, String channel, String uniqueid, long parktime, String callerid, String calleridname, String from) {
		this.extension = extension;
		this.channel = channel;
		this.uniqueid = uniqueid;
		this.parktime = parktime;
		this.callerid = callerid;
		this.calleridname = calleridname;
		this.from = from;

		this.connection = topconnection;
		tel_giveup = new TopEventListener() {
			public synchronized void trigger(Message msg) {
				extension.removedPark(ParkedCall.this);
			}
		};

		connection.registerEventListener(new String[] {"Event",
			"ParkedCallGiveUp", "UniqueID", uniqueid}, tel_giveup);

	}

	/**
	 * Remove events that reference this parked call.
	 */
	protected void unregisterTels() {
		connection.unregisterEventListener(tel_giveup);
	}

	public Extension getExtension() {
		return extension;
	}

	public String getChannel() {
		return channel;
	}

	public String getUniqueID() {
		return uniqueid;
	}

	public long getParktime() {
		return parktime;
	}

	public String getCallerID() {
		return callerid;
	}

	public String getCallerIDName() {
		return calleridname;
	}

	public String getFrom() {
		return from;
	}

	/**
	 * Pick up the parked call.
	 *
	 * @param extension
	 *     the extension to redirect the call to
	 * @param auto_answer
	 *     set to false to ring the phone first
	 * @param pass_through
	 *     whether or not to prefix the number
	 *     of the extension with *60*
	 */
	public void pickup(Extension extension, boolean auto_answer, boolean pass_through) {
		Message msg = new Message();
		msg.addHeader("Action", "Redirect");
		msg.addHeader("Channel", getChannel());

		String numberPrefix;

		if (pass_through) {
			numberPrefix = "*60*";
		} else {
			numberPrefix = "";
		}

		String number = extension.getAnumber();
		if (!number.startsWith("00") && number.startsWith("0")) {
		    number = "0046" + number.substring(1);
		}

		msg.addHeader("Extension", numberPrefix + number);
		msg.addHeader("Context", "dialplan");
		msg.addHeader("Priority", 1);
		if (auto_answer) {
			msg.addHeader("AutoAnswer", "true");
		}
		connection.send(msg);
	}

	/**
	 * Pick up the parked call.
	 *
	 * @param extension
	 *     the extension to redirect the call to
	 * @param auto_answer
	 *     set to false to ring the phone first
	 */
	public void pickup(Extension extension, boolean auto_answer) {
		pickup(extension, auto_answer, false);
	}

	public void redirect(String anumber) {
		Message msg = new Message();
		msg.addHeader("Action", "Redirect");
		msg.addHeader("Channel", getChannel());
		msg.addHeader("Extension", anumber);
		msg.addHeader("Context", "dialplan");
		msg.addHeader("Priority", 1);
		connection.send(msg);
	}

	/**
	 * Pick up the parked call.
	 */
	public void pickup(Extension extension) {
		pickup(extension, false);
	}

	public void hangup() {
		Message msg = new Message();
		msg.addHeader("Action", "Hangup");
		msg.addHeader("UniqueID", uniqueid);
		connection.send(msg);
	}
}
