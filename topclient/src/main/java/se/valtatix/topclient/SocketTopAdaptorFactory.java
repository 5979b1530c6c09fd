/*
 * Creates one SocketTopAdaptor per call, passing the current SSL flag, which defaults to true.
 */
package se.valtatix.topclient;

public class SocketTopAdaptorFactory implements TopAdaptorFactory {

  private boolean use_ssl = true;

  public TopAdaptor createTopAdaptor(final TopConnection tc, Logger logger) {
    return new SocketTopAdaptor(tc, logger, use_ssl);
  }

  public void setUseSSL(boolean use_ssl) {
    this.use_ssl = use_ssl;
  }

  public boolean getUseSSL() {
    return use_ssl;
  }
}
