package se.valtatix.topclient;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;
import java.util.StringTokenizer;

public class Message {
	private HashMap<String, String> headers = new HashMap<String, String>();

	/**
	 * Public static method that returns the String in a
	 * BufferedReader as a Message.
	 */
	public static Message parseMessage(BufferedReader br) {
		String message = "";
		String line = "";
		try {
			while ((line = br.readLine()) != null && !(line.equals( ""))) {
				message += "\r\n" + line;
			}
		}
		catch (IOException ioe) {
			return null;
		}
		return new Message(message);
	}

	/**
	 * Parse a String into a Message.
	 */
	public Message(String msg) {
		try {
			StringTokenizer st = new StringTokenizer(msg, "\r\n");

			int c = 0;

			while (st.hasMoreTokens()) {
				try {
					String line = st.nextToken();

					c = line.indexOf(":");

					headers.put(line.substring(0, c).trim(), line.substring(c+1).trim());
				} catch (Exception e) {}
			}
		} catch (Exception e) {
			System.out.println( "Message(): " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Default, empty constructor.
	 */
	public Message() {
	}

	/**
	 * Get a header.
	 */
	final public String getHeader(String header) {
		 return headers.get(header);
	}

	/**
	 * Does the header exist?
	 */
	final public boolean headerExists(String header) {
		 try {
			 return headers.containsKey(header);
		 } catch (Exception e) {
			 return false;
		 }
	}

	/**
	 * Set a header using a String.
	 */
	final public void setHeader(String header, String value) {
		try {
			headers.put(header, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set a header using an int.
	 */
	final public void setHeader(String header, int value) {
		try {
			headers.put(header, Integer.toString(value));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Add a header (same as set).
	 */
	final public void addHeader(String header, int value) {
		setHeader(header, value);
	}

	/**
	 * Add a header (same as set).
	 */
	final public void addHeader(String header, String value) {
		setHeader(header, value);
	}

	/**
	 * Remove a header.
	 */
	final public void delHeader(String header) {
		try {
			headers.remove(header);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Convert this Message into a string with CRLFs
	 * between the headers.
	 */
	final public String toString() {
		StringBuilder sb = new StringBuilder("");
		try {
			boolean first = true;
			for (String key : headers.keySet()) {
				if (!first) {
					sb.append("\r\n");
				} else {
					first = false;
				}
				sb.append(key).append(": ").append(headers.get(key));
			}
		} catch (Exception e) {
			System.out.println( "message.toString: " + e);
		}
		return sb.toString();
	}

	/**
	 * Return true if this message is empty.
	 */
	final public boolean isEmpty() {
		if (headers.size() == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Header fields to appear first when getting the short form.
	 */
	private static final String[] HEADER_ORDER = {"Event", "Action", "Response", "Channel", "Uniqueid", "UniqueID"};

	/**
	 * Get the short form of this message, with
	 * the &lt;CRLF&gt; replaced with a /.
	 */
	final public String getShortForm() {
		StringBuffer sb = new StringBuffer();
		for (String hn: HEADER_ORDER) {
			if (getHeader(hn) != null) {
				sb.append(hn).append(": ").append(getHeader(hn)).append("/");
			}
		}
		for (String hn : headers.keySet()) {
			boolean skip = false;
			for (String ho : HEADER_ORDER) {
				if (ho.equals(hn)) {
					skip = true;
				}
			}
			if (!skip) {
				sb.append(hn).append(": ").append(getHeader(hn)).append("/");
			}
		}
		return sb.toString();
	}

	/**
	 * The set of keys in this message.
	 */
	public final Set<String> getKeys() {
		return headers.keySet();
	}

	/**
	 * The values in this message.
	 */
	public final Collection<String> getElements() {
		return headers.values();
	}
}
