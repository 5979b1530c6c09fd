/*
 * Subclass of TopClient in which each constructor passes its arguments to the matching super
 * constructor. setSetting and every event callback have empty bodies, so a subclass can override
 * only the events it needs. The callbacks cover extensions, queues, refers and callgroups being
 * added or removed, reconnects, and sync start and stop.
 */
package se.valtatix.topclient;

public class TopClientAdaptor extends TopClient {

  public TopClientAdaptor(String host, int port, String username, String password,
          String anumber) {
    super(host, port, username, password, anumber);
  }

  public TopClientAdaptor(TopConnection.ServerSettingsCallback cb) {
    super(cb);
  }

  public TopClientAdaptor() {
    super();
  }

  public void setSetting(String setting, String val) {}

  public void onNewExtension(Extension extension) {}

  public void onRemovedExtension(Extension extension) {}

  public void onNewQueue(Queue queue) {}

  public void onRemovedQueue(Queue queue) {}

  public void onReconnect() {}

  public void onSyncStart() {}

  public void onSyncStop() {}

  public void onNewRefer(Refer refer) {}

  public void onRemovedRefer(Refer refer) {}

  public void onNewCallgroup(Callgroup callgroup) {}

  public void onRemovedCallgroup(Callgroup callgroup) {}

}
