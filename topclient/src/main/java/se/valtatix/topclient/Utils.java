/*
 * Static helpers for string trimming and padding, IPv4 range checks, random strings, MD5 hex
 * digests, duration and date formatting, and a textual thread dump. Only the line separator NL is
 * shared state, and only the thread-dump code uses it. dumpThreads first lists deadlocked thread
 * ids from the ThreadMXBean. It then writes each live thread's header and stack, with held and
 * awaited locks placed among the frames.
 */
package se.valtatix.topclient;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;

public class Utils {
	/**
	 * Platform line separator, falling back to "\r\n"; it ends each line of the thread dump.
	 */
	private static String NL = System.getProperty("line.separator", "\r\n");
	
	public static String trimToNull(String s) {
		if(s!=null) {
			s = s.trim();
		}
		if(s==null||s.length()==0) {
			return null;
		} else {
			return s;
		}
	}
	public static boolean checkIPACL(String startip, String stopip, String ip) {
		int[] startOctets = new int[4];
		int[] stopOctets = new int[4];
		int[] ipOctets = new int[4];

		StringTokenizer st = new StringTokenizer(startip, ".");
		int i = 0;
		while(st.hasMoreTokens()&&i<4) {
			startOctets[i++] = Integer.parseInt(st.nextToken());
		}

		st = new StringTokenizer(stopip, ".");
		i = 0;
		while(st.hasMoreTokens()&&i<4) {
			stopOctets[i++] = Integer.parseInt(st.nextToken());
		}

		st = new StringTokenizer(ip, ".");
		i = 0;
		while(st.hasMoreTokens()&&i<4) {
			ipOctets[i++] = Integer.parseInt(st.nextToken());
		}

		long start = 0, stop = 0, address = 0;
		for(i = 0; i<4; i++) {
			start = start*256+startOctets[i];
			stop = stop*256+stopOctets[i];
			address = address*256+ipOctets[i];
		}
		return address>=start&&address<=stop;
	}
	public static String randomAlphanumeric(int count) {
		return random(count, true, true);
	}
	public static String random(int count, boolean letters, boolean numbers) {
		return random(count, 0, 0, letters, numbers);
	}
	public static String random(int count, int start, int end, boolean letters,
			boolean numbers) {
		return random(count, start, end, letters, numbers, null);
	}
	
	/**
	 * Draws candidates from [start, end), either as character codes or as indexes into chars
	 * offset by start. It keeps only those allowed by the letters/numbers flags, looping until
	 * count characters are accepted; count 0 returns "" and a negative count throws.
	 */
	public static String random(int count, int start, int end, boolean letters,
			boolean numbers, char[] chars) {
		Random random = new Random();
		if(count==0) {
			return "";
		} else if(count<0) {
			throw new IllegalArgumentException(
					"Requested random string length "+count+" is less than 0.");
		}
		// Both bounds zero selects codes from space up to 'z' inclusive. With neither letters nor
		// numbers it selects every int below Integer.MAX_VALUE instead, and the cast to char keeps
		// only the low 16 bits.
		if((start==0)&&(end==0)) {
			end = 'z'+1;
			start = ' ';
			if(!letters&&!numbers) {
				start = 0;
				end = Integer.MAX_VALUE;
			}
		}

		StringBuffer buffer = new StringBuffer();
		int gap = end-start;

		while(count--!=0) {
			char ch;
			if(chars==null) {
				ch = (char)(random.nextInt(gap)+start);
			} else {
				ch = chars[random.nextInt(gap)+start];
			}
			if((letters&&numbers&&Character.isLetterOrDigit(ch))
					||(letters&&Character.isLetter(ch))
					||(numbers&&Character.isDigit(ch))||(!letters&&!numbers)) {
				buffer.append(ch);
			} else {
				// Undoes the post-decrement in the loop condition, so a rejected character does
				// not count toward the requested length.
				count++;
			}
		}
		return buffer.toString();
	}
	/**
	 * Truncates longer input to length; shorter input gets padding prepended (left) or appended
	 * until it reaches length. A null input counts as "". With multi-character padding the result
	 * can pass length, e.g. pad("7", 4, "00", true) gives "00007".
	 */
	public static String pad(String input, int length, String padding,
			boolean left) {
		if(input==null) {
			input = "";
		}
		if(input.length()>length) {
			return input.substring(0, length);
		} else if(input.length()==length) {
			return input;
		} else {
			String res = input;
			while(res.length()<length) {
				if(left) {
					res = padding+res;
				} else {
					res += padding;
				}
			}
			return res;
		}
	}
	public static String pad(String input, int length) {
		return pad(input, length, " ", false);
	}
	/**
	 * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
	 * digits. Any exception, including a null argument, is printed and yields null.
	 */
	public static String MD5Sum(String s) {
		try {
			// Create MD5 Hash
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.reset();
			md5.update(s.getBytes());
			byte[] md = md5.digest();
			// Convert the bytes to hex format
			int lsb = 0;
			char[] hexChars = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
					'9', 'A', 'B', 'C', 'D', 'E', 'F' };
			String hex = "";
			for(int i = 0; i<md.length; i++) {
				// Masking turns the signed byte into 0..255, so byte -1 becomes 255 and is written
				// as "FF" before lowercasing.
				int msb = (md[i]&0x000000FF)/16;
				lsb = (md[i]&0x000000FF)%16;
				hex = hex+hexChars[msb]+hexChars[lsb];
			}
			return hex.toLowerCase();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * True only when every character is an ASCII digit, so signs and decimal points fail and the
	 * empty string returns true.
	 */
	public static boolean isNumeric(String s) {
		char[] chars = s.toCharArray();
		for(int i = 0; i<chars.length; i++) {
			if(!(chars[i]>='0'&&chars[i]<='9')) {
				return false;
			}
		}
		return true;
	}
	/**
	 * Breaks a count of seconds into years (365 days), weeks, days, hours, minutes and seconds,
	 * skipping zero units and pluralising counts above one. For example, 90061 gives "1 day, 1
	 * hour, 1 minute, 1 second".
	 */
	public static String getDurationString(long dur) {
		String d = "";

		// numbers are given in seconds
		long SECOND = 1;
		long MINUTE = SECOND*60;
		long HOUR = MINUTE*60;
		long DAY = HOUR*24;
		long WEEK = DAY*7;
		long YEAR = DAY*365;
		if(dur<1) {
			return "0 seconds";
		}
		if(dur>=YEAR) {
			long years = dur/YEAR;
			dur = dur-(years*YEAR);
			if(years>0) {
				d += years+" year"+(years>1?"s":"")+", ";
			}
		}
		if(dur>=WEEK) {
			long weeks = dur/WEEK;
			dur = dur-(weeks*WEEK);
			if(weeks>0) {
				d += weeks+" week"+(weeks>1?"s":"")+", ";
			}
		}
		if(dur>=DAY) {
			long days = dur/DAY;
			dur = dur-(days*DAY);
			if(days>0) {
				d += days+" day"+(days>1?"s":"")+", ";
			}
		}
		if(dur>=HOUR) {
			long hours = dur/HOUR;
			dur = dur-(hours*HOUR);
			if(hours>0) {
				d += hours+" hour"+(hours>1?"s":"")+", ";
			}
		}
		if(dur>=MINUTE) {
			long minutes = dur/MINUTE;
			dur = dur-(minutes*MINUTE);
			if(minutes>0) {
				d += minutes+" minute"+(minutes>1?"s":"")+", ";
			}
		}
		if(dur>0) {
			d += dur+" second"+(dur>1?"s":"")+", ";
		}
		// Drops the trailing ", " left by the last unit; the dur < 1 guard ensures at least one
		// unit was appended.
		return d.substring(0, d.length()-2);
	}
	public static boolean nullsafeEquals(String s1, String s2) {
		if(s1==null&&s2!=null) {
			return false;
		} else if(s1!=null&&s2==null) {
			return false;
		} else if(s1==null&&s2==null) {
			return true;
		} else {
			return s1.equals(s2);
		}
	}
	/**
	 * Formats as yyyy-MM-dd with optional HH:mm:ss in the default time zone. Calendar months are
	 * zero-based, hence the +1. A null date yields nullstring, or an all-zero placeholder when
	 * nullstring is also null.
	 */
	private static String getPrettyDate(Date date, boolean time,
			String nullstring) {
		if(date==null) {
			if(nullstring==null) {
				return "0000-00-00"+(time?" 00:00:00":"");
			} else {
				return nullstring;
			}
		}
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		String d = "";
		d = Integer.toString(c.get(Calendar.YEAR));
		d += "-"+pad(Integer.toString(c.get(Calendar.MONTH)+1), 2, "0", true);
		d += "-"+pad(Integer.toString(c.get(Calendar.DAY_OF_MONTH)), 2, "0",
				true);
		if(time) {
			d += " "
					+pad(Integer.toString(c.get(Calendar.HOUR_OF_DAY)), 2, "0",
							true);
			d += ":"+pad(Integer.toString(c.get(Calendar.MINUTE)), 2, "0", true);
			d += ":"+pad(Integer.toString(c.get(Calendar.SECOND)), 2, "0", true);
		}
		return d;
	}
	public static String getPrettyDate(Date date) {
		return getPrettyDate(date, true, null);
	}
	public static String getPrettyDate(Date date, String nullstring) {
		return getPrettyDate(date, true, nullstring);
	}
	/**
	 * Parses the full date-and-time form written by getPrettyDate; text that does not parse yields
	 * null.
	 */
	public static Date parsePrettyDate(String prettydate) {
		// FIXME: No support for null dates...
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			return sdf.parse(prettydate);
		} catch(ParseException e) {
			return null;
		}
	}
	/**
	 * Deadlock ids come first, then every live thread from Thread.getAllStackTraces.
	 */
	public static String dumpThreads() {
		StringBuilder sb = new StringBuilder();
		ThreadMXBean bean = ManagementFactory.getThreadMXBean();
		dumpDeadLocks(sb, bean);
		dumpThreads(sb);
		return "Thread dump:"+NL+sb.toString();
	}
	private static void dumpDeadLocks(StringBuilder sb, ThreadMXBean bean) {
		// The bean returns null when no threads are deadlocked, hence the null check before the
		// length test.
		long[] deadlocked = bean.findDeadlockedThreads();
		if(deadlocked!=null&&deadlocked.length>0) {
			sb.append(String.format("Found %d deadlocked threads",
					deadlocked.length));
			for(long id : deadlocked) {
				sb.append(String.format("   Deadlocked: <0x%012x>"+NL, id));
			}
		}
	}
	private static void dumpThreads(StringBuilder sb) {
		Map<Thread, StackTraceElement[]> map = Thread.getAllStackTraces();
		for(Thread t : map.keySet()) {
			sb.append(dumpThread(t, map.get(t)));
			sb.append(NL);
		}
	}
	/**
	 * Queries the bean again for this one thread, including locked monitors and synchronizers. A
	 * thread that has ended since the stack snapshot yields null info and contributes an empty
	 * string.
	 */
	private static String dumpThread(Thread thread, StackTraceElement[] stack) {
		StringBuilder sb = new StringBuilder();
		ThreadMXBean thbean = ManagementFactory.getThreadMXBean();
		ThreadInfo[] threadInfo = thbean.getThreadInfo(
				new long[] { thread.getId() }, true, true);
		if(threadInfo!=null&&threadInfo.length==1&&threadInfo[0]!=null) {
			ThreadInfo info = threadInfo[0];
			sb.append(String.format("\"%s\"", info.getThreadName()));
			if(thread.isDaemon()) {
				sb.append(" daemon");
			}
			sb.append(" prio=");
			sb.append(thread.getPriority());
			sb.append(String.format(" tid=0x%012x", info.getThreadId()));
			sb.append(NL);
			dumpLockedSynchronizers(sb, info);
			sb.append("  ");
			// This prints the canonical class name of the state enum, followed by the state value
			// itself.
			sb.append(thread.getState().getClass().getCanonicalName());
			sb.append(": ");
			sb.append(thread.getState());
			sb.append(NL);
			sb.append(stackTraceToString(info, stack));
		}
		return sb.toString();
	}
	private static void dumpLockedSynchronizers(StringBuilder sb,
			ThreadInfo info) {
		LockInfo[] lockedSynchronizers = info.getLockedSynchronizers();
		if(lockedSynchronizers!=null&&lockedSynchronizers.length>0) {
			sb.append("  Locked synchronizers: count=");
			sb.append(lockedSynchronizers.length);
			sb.append(NL);
			for(LockInfo lockInfo : lockedSynchronizers) {
				sb.append("\t- ");
				sb.append(lockInfo);
				sb.append(NL);
			}
		}
	}
	/**
	 * Writes one "at" line per frame. After the first frame it adds the lock the thread is waiting
	 * for, and after every frame it adds the monitors acquired in that frame. A null info leaves
	 * only the bare frames.
	 */
	private static String stackTraceToString(ThreadInfo info,
			StackTraceElement[] stack) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for(StackTraceElement element : stack) {
			sb.append("\tat ");
			sb.append(element.toString());
			sb.append(NL);
			if(info!=null) {
				if(first) {
					dumpLockInfo(sb, info);
				}
				dumpLockedMonitors(sb, info, element);
			}
			first = false;
		}
		return sb.toString();
	}
	private static void dumpLockInfo(StringBuilder sb, ThreadInfo info) {
		if(info.getLockInfo()!=null) {
			// A BLOCKED thread is trying to enter a monitor; any other state with lock info is
			// waiting on an object.
			String message = (info.getThreadState()==Thread.State.BLOCKED) ? "waiting to lock"
					: "waiting on";
			sb.append(String.format("\t- %s <0x%012x>", message, info
					.getLockInfo().getIdentityHashCode()));
			sb.append(String.format(" (a %s)"+NL, info.getLockInfo()
					.getClassName()));
		}
	}
	private static void dumpLockedMonitors(StringBuilder sb, ThreadInfo info,
			StackTraceElement element) {
		if(info!=null&&info.getLockedMonitors()!=null) {
			for(MonitorInfo mi : info.getLockedMonitors()) {
				boolean hasLockedStackFrame = (mi!=null)&&
                (mi.getLockedStackFrame()!=null);
				// Monitors are matched to frames by StackTraceElement equality, so each lock is
				// listed under the frame that acquired it.
				if(hasLockedStackFrame&&
						mi.getLockedStackFrame().equals(element)) {
					sb.append(String.format("\t- locked <0x%012x> (a %s)"+NL,
							mi.getIdentityHashCode(), mi.getClassName()));
				}
			}
		}
	}
}
