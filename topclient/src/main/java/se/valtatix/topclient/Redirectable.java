/*
 * Holds redirect and profile state for subclasses such as Queue, filled from a Message by
 * parseRedirects. Each field is an atomic holder, so an event thread can write while other threads
 * read. Profiles accumulate through addProfile, and getActiveProfile finds the active one by name.
 */
package se.valtatix.topclient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public abstract class Redirectable {

	/**
	 * Overwrites every field on each call. An absent header resets most fields to null, false or
	 * 0, but an absent Delay keeps the previous delay. Numeric headers that do not parse throw a
	 * NumberFormatException.
	 */
	public void parseRedirects(Message msg) { 
		redirect.set(msg.getHeader("Redirect"));
		busyredirect.set(msg.getHeader("BusyRedirect"));
		delayedredirect.set(msg.getHeader("DelayedRedirect"));
		if (msg.getHeader("Delay") != null) {
			delayedredirectdelay.set(Integer.parseInt(msg.getHeader("Delay")));
		}
		// The raw header is URL-decoded as UTF-8, so "a%20b" and "a+b" both become "a b". A
		// missing or blank note is stored as "" rather than null.
		String on = Utils.trimToNull(msg.getHeader("Operatornote"));
		if (on != null) {
			try {
				operatornote.set(URLDecoder.decode(msg.getHeader("Operatornote"), "UTF-8"));
			} catch (UnsupportedEncodingException uee) {
				operatornote.set("<Unsupported encoding>");
			}
		} else {
			operatornote.set("");
		}
		activeprofilename.set(msg.getHeader("ActiveProfile"));

		if (msg.getHeader("ActiveProfilePlusID") != null) {
			// Falls back to 0 when the ActiveProfilePlusID header is absent.
			activeprofileplusid.set(Short.parseShort(msg.getHeader("ActiveProfilePlusID")));
		} else {
			activeprofileplusid.set((short)0);
		}

		if (msg.getHeader("ProfileUntil") != null) {
			activeprofileuntil.set(Utils.parsePrettyDate(msg.getHeader("ProfileUntil")));
		} else {
			activeprofileuntil.set(null);
		}

		String available = msg.getHeader("Available");
		// Boolean.parseBoolean accepts "true" in any case. LyncOnThePhone and PushProfiles need
		// exactly "true".
		profileAvailable.set(Boolean.parseBoolean(available != null ? available : "false"));

		lyncOnThePhone.set("true".equals(msg.getHeader("LyncOnThePhone")));

		defaultProfileDuration.set(msg.getHeader("DefaultDuration"));
		
		refer.set(msg.getHeader("Refer"));
		
		if (msg.getHeader("ReferUntil") != null) {
			referuntil.set(Utils.parsePrettyDate(msg.getHeader("ReferUntil")));
		} else {
			referuntil.set(null);
		}

		pushedprofiles.set("true".equals(msg.getHeader("PushProfiles")));		

		entityKey.set(msg.getHeader("EntityKey"));
	}	
	
	/**
	 * Returns null until the first parseRedirects, because the holder starts empty.
	 */
	public final Short getPlusId() {
		return activeprofileplusid.get();
	}

	public final String getDefaultDuration() {
		return defaultProfileDuration.get();
	}

	/**
	 * Safe to unbox before any parse, since this holder starts as false.
	 */
	public final boolean getAvailable() {
		return profileAvailable.get().booleanValue();
	}

	public final boolean getLyncOnThePhone() {				
		return lyncOnThePhone.get();
	}
	
	/**
	 * Read through Utils.trimToNull. getActiveProfileName and getOperatornote instead return the
	 * stored value as is.
	 */
	public final String getRedirect() {
		return Utils.trimToNull(redirect.get());
	}

	public final String getBusyRedirect() {
		return Utils.trimToNull(busyredirect.get());
	}

	public final String getDelayedRedirect() {
		return Utils.trimToNull(delayedredirect.get());
	}

	/**
	 * Returns 0 until a Delay header has been seen.
	 */
	public final int getDelay() {
		return delayedredirectdelay.get();
	}
	
	public final String getRefer() {
		return Utils.trimToNull(refer.get());
	}
	
	public final Date getReferUntil() {
		return referuntil.get();
	}

	public final Date getActiveProfileUntil() {
		return activeprofileuntil.get();
	}

	public final boolean hasPushedProfiles() {
		return pushedprofiles.get();
	}

	/**
	 * Returns the first profile whose description equals the ActiveProfile name, or null if none
	 * matches.
	 */
	public Profile getActiveProfile() {
		String name = activeprofilename.get();
		for (Profile p : profiles) {
			if (Utils.nullsafeEquals(p.getDescription(), name)) {
				return p;
			}
		}
		return null;
	}
	
	public final String getActiveProfileName() {
		return activeprofilename.get();
	}
	
	/**
	 * A read-only view that still reflects profiles added later.
	 */
	public final List<Profile> getProfiles() {
		return Collections.unmodifiableList(profiles);
	}
	
	public final String getOperatornote() {
		return operatornote.get();		
	}

	public final String getEntityKey() {
		return Utils.trimToNull(entityKey.get());
	}	
	
	/**
	 * Returns false when a profile with the same plusid is already held, and adds nothing.
	 */
	protected boolean addProfile(Profile profile) {
		for (Profile p : profiles) {
			if (p.getPlusid() == profile.getPlusid()) {
				return false;
			}
		}
		return profiles.add(profile);
	}
	
	private final AtomicReference<String> redirect = new AtomicReference<String>();
	private final AtomicReference<String> busyredirect = new AtomicReference<String>();
	private final AtomicReference<String> delayedredirect = new AtomicReference<String>();
	private final AtomicInteger delayedredirectdelay = new AtomicInteger();
	private final AtomicReference<String> operatornote = new AtomicReference<String>();
	private final AtomicReference<String> refer = new AtomicReference<String>();
	private final AtomicReference<Date> referuntil = new AtomicReference<Date>();
	private final AtomicBoolean pushedprofiles = new AtomicBoolean();
	private final AtomicReference<String> activeprofilename = new AtomicReference<String>();
	private final AtomicReference<Boolean> profileAvailable = new AtomicReference<Boolean>(false);
	private final AtomicBoolean lyncOnThePhone = new AtomicBoolean(false);
	private final AtomicReference<String> defaultProfileDuration = new AtomicReference<String>();
	private final AtomicReference<Short> activeprofileplusid = new AtomicReference<Short>();
	private final AtomicReference<Date> activeprofileuntil = new AtomicReference<Date>();
	/**
	 * A copy-on-write list lets getActiveProfile iterate while addProfile appends.
	 */
	private final List<Profile> profiles = new CopyOnWriteArrayList<Profile>();
	private final AtomicReference<String> entityKey = new AtomicReference<String>();	
	
}
