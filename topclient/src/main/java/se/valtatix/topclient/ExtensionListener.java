/*
 * Callbacks an Extension delivers to its listeners, most of them keyed by a channel's unique id;
 * it also inherits RedirectListener, typed to Extension.
 */
package se.valtatix.topclient;

public interface ExtensionListener extends RedirectListener<Extension> {

   void onHangup(String uniqueid);

   void onNewCall(String uniqueid);

   void onNewCallerId(String uniqueid);

   void onNewState(String uniqueid);

   void onNewExten(String uniqueid);

   void onLink(String uniqueid);

   void onUnlink(String uniqueid);

   void onVoicemailChanges();

   void onNewPark(ParkedCall pc);

   void onUnpark(ParkedCall pc);

   void onTransfer(String uniqueid, Extension from, Extension to);

   void onDestroy();

   /**
    * Has an empty default, so implementations override it only when they need a call's direction,
    * source, destination, queue, call group or rdnis.
    */
   default void onNumberInfo(String uniqueid, String direction, String source, String destination, String queue, String callgroup, String rdnis) {
   }

}
