/*
 * Groups the caller id, call state, link, unlink, queue info, dial and out-dial callbacks into one
 * listener type.
 */
package se.valtatix.topclient.facade;

public interface CallListener extends EventbusCallbacks.OnNewCallerIdCallback,
        EventbusCallbacks.OnNewCallStateCallback, EventbusCallbacks.OnLinkCallback,
        EventbusCallbacks.OnUnlinkCallback, EventbusCallbacks.OnQueueCallInfo,
        EventbusCallbacks.OnDialCallback, EventbusCallbacks.OnOutDialCallback {}
