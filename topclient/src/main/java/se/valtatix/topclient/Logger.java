/*
 * Declares four log levels, debug, info, error and fatal, each taking a message with or without a
 * Throwable.
 */
package se.valtatix.topclient;

/**
 * Logger used by the client.
 */
public interface Logger {
	public void debug(String msg, Throwable t);
	public void debug(String msg);
	public void info(String msg, Throwable t);
	public void info(String msg);
	public void error(String msg, Throwable t);
	public void error(String msg);
	public void fatal(String msg, Throwable t);
	public void fatal(String msg);
}
