package se.valtatix.topclient.facade;

/**
 * Adapter class for {@link CallListener} implementers who only want to implement certain methods.
 */
public abstract class CallListenerAdapter implements CallListener {

    @Override
    public void onNewCallerId(Call call) {
    }

    @Override
    public void onNewCallState(Call call, CallState newState, CallState oldState) {
    }

    @Override
    public void onLink(Call call) {
    }

    @Override
    public void onUnlink(Call call) {
    }

    @Override
    public void onQueueCallInfo(Call call) {
    }

    @Override
    public void onDial(Call call) {
    }

    @Override
    public void onOutDial(Call call) {
    }
}
