package se.valtatix.topclient;

public interface ChannelListener {

    void onHangup(String uniqueid);
    void onNewCallerId(String uniqueid);
    void onNewState(String uniqueid);
    void onNewExten(String uniqueid);
    void onRename(String uniqueid);
    void onLink(String uniqueid);
    void onUnlink(String uniqueid);
    void onTransfer(String uniqueid, String oldname, String newname);
    void onQueueCallInfo(String uniqueid);
    void onOutDial();
    void onDial();

    /**
     * Call information received via NumberInfo message.
     * @param uniqueid
     * @param direction
     * @param source
     * @param destination
     * @param queue
     * @param callgroup
     * @param rdnis
     */
    default void onNumberInfo(String uniqueid, String direction, String source, String destination, String queue, String callgroup, String rdnis) {}
    
}
