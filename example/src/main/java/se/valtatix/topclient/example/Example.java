/*
 * Runs a command-line client for a TOP server, printing tracker and call events that an
 * ExtensionTracker publishes on an EventBus to a registered Printer. The HomeTopClient's first
 * sync prints the extensions and queues, wires the tracker to the user's extension and releases a
 * latch. Later syncs and disconnects mark the tracker connected or disconnected. The main thread
 * waits on that latch, then turns each line from stdin into a placed call until a blank line or
 * end of input, and stops the client last.
 */
package se.valtatix.topclient.example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import se.valtatix.eventbus.EventBus;
import se.valtatix.hometopclient.HomeTopClient;
import se.valtatix.topclient.Extension;
import se.valtatix.topclient.Queue;
import se.valtatix.topclient.SocketTopAdaptorFactory;
import se.valtatix.topclient.facade.Call;
import se.valtatix.topclient.facade.CallListenerAdapter;
import se.valtatix.topclient.facade.CallState;
import se.valtatix.topclient.facade.ExtensionState;
import se.valtatix.topclient.facade.ExtensionTracker;
import se.valtatix.topclient.facade.ExtensionTrackerListener;

/**
 * Logs in to a TOP server, prints its extensions and queues, tracks the user's own extension and
 * places a call for each number typed on stdin; an empty line stops it.
 * Usage: Example host port username password anumber [--plain]
 */
public class Example {

    /** Prints what the event bus delivers about the tracked extension and its calls. */
    static class Printer extends CallListenerAdapter implements ExtensionTrackerListener {
        @Override public void onNewExtensionState(ExtensionState state) { System.out.println("extension state: " + state); }
        @Override public void onNewCall(Call call) { System.out.println("new call, " + call.getDirection()); }
        @Override public void onNewCallerId(Call call) { System.out.println("call with " + call.getCallerId()); }
        /**
         * The listener signature gives the new state before the old one, but the line prints them
         * in time order, e.g. "RINGING -> CONNECTED".
         */
        @Override public void onNewCallState(Call call, CallState newState, CallState oldState) {
            System.out.println("call with " + call.getCallerId() + ": " + oldState + " -> " + newState);
        }
        @Override public void onLink(Call call) { System.out.println("call with " + call.getCallerId() + " linked"); }
        @Override public void onUnlink(Call call) { System.out.println("call with " + call.getCallerId() + " unlinked"); }
        @Override public void onDisconnect(ExtensionTracker tracker) { System.out.println("disconnected"); }
        @Override public void onReconnect(ExtensionTracker tracker) { System.out.println("reconnected"); }
        /**
         * Reads the tracker's extension when the event arrives, so the printed profile name is the
         * one current at that moment.
         */
        @Override public void onProfileUpdated(ExtensionTracker tracker) {
            System.out.println("profile: " + tracker.getExtension().getActiveProfileName());
        }
        @Override public void onVoicemailChanged(ExtensionTracker tracker) {
            System.out.println("new voicemails: " + tracker.getExtension().getNewVoicemailCount());
        }
        @Override public void onOperatorNoteUpdated(ExtensionTracker tracker) {
            System.out.println("operator note: " + tracker.getExtension().getOperatornote());
        }
    }

    public static void main(String[] args) throws Exception {
        // The list is copied because the list from Arrays.asList has a fixed size and remove on it
        // would throw UnsupportedOperationException.
        List<String> params = new ArrayList<>(Arrays.asList(args));
        // remove(Object) reports whether the flag was present and drops its first occurrence, so
        // the flag may stand anywhere; "h 5038 u p 1001 --plain" leaves five positional values.
        boolean plain = params.remove("--plain");
        if (params.size() != 5) {
            System.err.println("usage: Example <host> <port> <username> <password> <anumber> [--plain]");
            // Exits with status 2 before anything connects when the count is wrong.
            System.exit(2);
        }
        EventBus eventBus = new EventBus();
        eventBus.register(new Printer());
        // The tracker publishes on the same bus, which is how the Printer hears about the
        // extension and its calls.
        ExtensionTracker tracker = new ExtensionTracker(eventBus);
        // Counted down once, at the end of the first handled sync; main blocks on it before
        // reading input.
        CountDownLatch synced = new CountDownLatch(1);

        HomeTopClient client = new HomeTopClient(null) {
            @Override
            public void onSyncStop() {
                // The count tells the first sync from later ones: after countDown it is zero, so a
                // resync after reconnecting takes the else branch.
                if (synced.getCount() > 0) {
                    for (Extension e : getExtensions()) {
                        System.out.println("extension " + e.getAnumber() + " " + e.getName());
                    }
                    for (Queue q : getQueues()) {
                        System.out.println("queue " + q.getName() + " (" + q.getAnumber() + ") " + q.getDescription());
                    }
                    // When the logged-in anumber has no extension, the tracker is left
                    // uninitialised, and main reports that case by testing tracker.getExtension().
                    if (getMyExtension() != null) {
                        tracker.init(getMyExtension());
                        tracker.setUserExtensionTracker(true);
                        try {
                            // The exception is caught so that countDown below still runs; letting
                            // it escape would skip countDown and leave main waiting forever.
                            tracker.setHomeTopClient(this, false);
                        } catch (Exception e) {
                            System.err.println("home account: " + e);
                        }
                    }
                    // Released only after the tracker is set up, so main sees a ready tracker or
                    // none.
                    synced.countDown();
                } else if (tracker.getExtension() != null) {
                    tracker.setConnected();
                }
            }

            @Override
            public void onDisconnect() {
                // Same guard as in onSyncStop: only a tracker bound to an extension is told about
                // the disconnect.
                if (tracker.getExtension() != null) {
                    tracker.setDisconnected();
                }
            }

            @Override
            public void onConnectionError(String reason, String message) {
                System.err.println("connection error: " + reason + " " + message);
            }
        };
        // Positional order is host, port, username, password, anumber; a non-numeric port makes
        // parseInt throw NumberFormatException.
        client.init(params.get(0), Integer.parseInt(params.get(1)), params.get(2), params.get(3), params.get(4));
        ((SocketTopAdaptorFactory) client.getAdaptorFactory()).setUseSSL(!plain);
        client.start();
        // await has no timeout, so main waits here until the first sync completes.
        synced.await();

        if (tracker.getExtension() == null) {
            System.err.println("extension " + params.get(4) + " is not on the server");
        } else {
            System.out.println("type a number to call it, an empty line to stop");
            BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
            String line;
            // Stops on end of input (null) or on a line that is empty after trimming, so
            // whitespace alone also stops it.
            while ((line = stdin.readLine()) != null && !line.trim().isEmpty()) {
                // placeCall returns null when no call can be placed, as the tests show for a
                // still-pending outgoing call or a disconnected tracker.
                Call call = tracker.placeCall(line.trim(), false, false, false, false);
                System.out.println(call != null ? "calling " + line.trim() : "can't place a call now");
            }
        }
        // Reached whether or not the extension was found, so the client is stopped in both cases.
        client.stop();
    }
}
