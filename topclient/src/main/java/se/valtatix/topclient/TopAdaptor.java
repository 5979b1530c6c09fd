package se.valtatix.topclient;

/**
 * Layer between the Top Connection and the actual transport to the server.
 */
public interface TopAdaptor extends Runnable {

  public void start();

  public void close();

  public void stop();

  public boolean isRunning();

  public void send(final Message message);

}
