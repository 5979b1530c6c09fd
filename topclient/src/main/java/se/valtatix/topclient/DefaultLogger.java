/*
 * Writes each log line to standard output as a timestamp, a level prefix and the text. Stack
 * traces go to standard output for debug and info, and to standard error for error and fatal.
 */
package se.valtatix.topclient;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DefaultLogger implements Logger {
	/**
	 * "S" prints milliseconds without padding, so 5 ms appears as ",5".
	 */
	SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,S");

	@Override
	public void debug(String output, Throwable t) {
		output("DEBUG - " + output);
		// A null Throwable prints only the message line.
		if (t != null) t.printStackTrace(System.out);
	}

	@Override
	public void debug(String output) {
		debug(output,null);
	}

	@Override
	public void error(String output, Throwable t) {
		output("ERROR - " + output);
		if (t != null) t.printStackTrace(System.err);
	}

	@Override
	public void error(String output) {
		error(output,null);
	}

	@Override
	public void fatal(String output, Throwable t) {
		output("FATAL - " + output);
		if (t != null) t.printStackTrace(System.err);
	}

	@Override
	public void fatal(String output) {
		fatal(output,null);
	}

	@Override
	public void info(String output, Throwable t) {
		output("INFO - " + output);
		if (t != null) t.printStackTrace(System.out);
	}

	@Override
	public void info(String output) {
		info(output,null);
	}
	
	/**
	 * Each level method ends here, so every message line goes to standard output, even for error
	 * and fatal.
	 */
	private void output(String output) {
		System.out.println(date_format.format(new Date()) + " " + output);
	}

}
