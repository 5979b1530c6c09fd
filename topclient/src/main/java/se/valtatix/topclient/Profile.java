package se.valtatix.topclient;

import java.util.Calendar;
import java.util.Date;

/**
 * Represents a profile.
 */
public class Profile {
	private final String anumber;
	private short plusid;
	private String description;

	// can be null
	private String refer;

	/**
	 * See the public constructor for possible formats.
	 */
	private String defaultduration;
	private boolean available;

	/**
	 * Initialize the object. All other variables
	 * must be set with updateFromMessage() before
	 * the profile object is valid.
	 */
	protected Profile(String anumber) {
		this.anumber = anumber;
	}

	/**
	 * A better way to initialize a profile object.
	 *
	 * If available is true the time for the profile will
	 * switch back at the time specified in defaultduration.
	 *
	 * @param anumber
	 *         the anumber of this profile
	 * @param plusId
	 *         the plus id of this profile
	 * @param description
	 *         the description of profile
	 * @param refer
	 *         the refer destination associated with the
	 *         profile or null (null means not set)
	 * @param defaultDuration the duration for this profile
	 * 	 Formats:
	 * 	 	 * 0
							<br/> There's no default duration on this profile <br/>
		 * 1;<week>;<days>;<hours>;<minutes>;
			           <br/> E.g pick a duration of 1 week and 42 minutes:<br/>
			           1;1;0;0;42 <br/> (adds one week and forty-two minutes to the
			           current date and time)
		 * 2;<period>;<hour>;<minutes>
		 *        <br/> If period is set to 0 then the default duration will switch back at the start of the upcoming week.
			             <br/>If period is set to 1 then the default duration will switch back in 24H or at the start of the upcoming week if the current day occurs in the weekend of set to <hour>.
		 *
		 * @param available
		 *         is the profile active or not
		 */
	public Profile(String anumber, short plusId,  String description, String refer, String defaultDuration, boolean available) {
		this(anumber);
		this.plusid = plusId;
		this.description = description;
		this.refer = refer;
		this.defaultduration = defaultDuration;
		this.available = available;
	}

	/**
	 * Update the object.
	 */
	protected void updateFromMessage(Message msg) {
		description = msg.getHeader("Description");
		plusid = Short.parseShort(msg.getHeader("PlusID"));
		defaultduration = msg.getHeader("DefaultDuration");
		available = Boolean.parseBoolean(msg.getHeader("Available") != null ? msg.getHeader("Available") : "false");
		refer = msg.getHeader("Refer");
	}

	public String getAnumber() {
		return anumber;
	}

	public String getDescription() {
		return description;
	}

	public String getRefer() {
		return refer;
	}

	public short getPlusid() {
		return plusid;
	}

	public String getDefaultduration() {
		return defaultduration;
	}

	public boolean getAvailable() {
		return available;
	}

	/**
	 * See the public constructor for possible formats.
	 */
	public Date getResolvedDefaultDuration() {
		String[] parts = defaultduration.split(";");

		int first = new Integer(parts[0]);

		switch (first) {
			case (0):
				return null;
			case (1):
				// 1;<week>;<days>;<hours>;<minutes>;

				Date d = new Date();

				long plus = 0;

				plus += new Integer(parts[1]) * 7 * 24 * 3600L;
				plus += new Integer(parts[2]) * 24 * 3600L;
				plus += new Integer(parts[3]) * 3600L;
				plus += new Integer(parts[4]) * 60L;

				return new Date(d.getTime() + (plus * 1000));
			case (2):
				// 2;<period>;<hour>;<minutes>
				Calendar c = Calendar.getInstance();
				if (new Integer(parts[1]) == 0) {
					c.setTimeInMillis(c.getTimeInMillis() + (7 * 24 * 3600 * 1000) + (3600 * 1000) + 1000);
					c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
				} else if (new Integer(parts[1]) == 1) {
					if (c.get(Calendar.DAY_OF_WEEK) != Calendar.FRIDAY && c.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY) {
						c.setTimeInMillis(c.getTimeInMillis() + (24 * 3600 * 1000));
					} else {
						c.setTimeInMillis(c.getTimeInMillis() + (7 * 24 * 3600 * 1000) + (3600 * 1000) + 1000);
						c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
					}
				}
				c.set(Calendar.HOUR_OF_DAY,  new Integer(parts[2]));
				c.set(Calendar.MINUTE,  new Integer(parts[3]));
				return c.getTime();
			default:
				throw new IllegalArgumentException("Illegal defaultduration '" + getDefaultduration() + "'");
		}
	}

}
