package se.valtatix.topclient;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Object to operation that returns a boolean result.
 * The result is read through a {@link java.util.concurrent.Future}
 *
 */
public class BooleanOperationResult extends TopEventListener implements Future<Boolean> {
	
	/**
	 * Should be called prior to sending the request to the backend.
	 * Will generate a random actionid and register it. 
	 * @param topConnection
	 */
	public BooleanOperationResult(TopConnection topConnection) {
		this(topConnection, Utils.randomAlphanumeric(12));
	}
	
	/**
	 * Should be called prior to sending the request to the backend.
	 * @param topConnection
	 * @param actionid
	 */
	public BooleanOperationResult(TopConnection topConnection, String actionid) {
		if (topConnection == null)
			throw new IllegalArgumentException("topConnection");
		if (actionid == null)
			throw new IllegalArgumentException("actionid");
		
		this.actionid = actionid;
		topConnection.registerEventListener(new String[]{"ActionID", actionid}, topEventListener, true, true);
	}
	
	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		return false;
	}

	@Override
	public boolean isCancelled() {
		return false;
	}

	/**
	 * Returns true if response (Error or OK) has been received from the backend.
	 */
	@Override
	public boolean isDone() {
		return completed.getCount() == 0;
	}

	/**
	 * Blocks until response (Error or OK) has been received from the backend.
	 * @return True if a "OK" was retrieved, otherwise false
	 */
	@Override
	public Boolean get() throws InterruptedException, ExecutionException {
		completed.await();
        return result.get();
	}

	@Override
	public Boolean get(long timeout, TimeUnit unit) throws InterruptedException,
			ExecutionException, TimeoutException {
		if (!completed.await(timeout, unit)) {
			throw new TimeoutException();
		}
        return result.get();
	}
	
	/**
	 * Returns the random "ActionId" used to match message(s) to this BooleanOperationResult.
	 */
	public String getActionId() {
		return actionid;
	}
	
	final TopEventListener topEventListener = new TopEventListener() {
		@Override
		public synchronized void trigger(Message msg) {
			result.set(msg.getHeader("Response").equals("OK"));
			completed.countDown();
		}
	};
	final AtomicReference<Boolean> result = new AtomicReference<Boolean>();
	final CountDownLatch completed = new CountDownLatch(1);
	final String actionid;
}
