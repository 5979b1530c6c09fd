/*
 * Builds the transport adaptor for a given TopConnection and logger.
 */
package se.valtatix.topclient;

public interface TopAdaptorFactory {

  TopAdaptor createTopAdaptor(final TopConnection topConnection, final Logger logger);
}
