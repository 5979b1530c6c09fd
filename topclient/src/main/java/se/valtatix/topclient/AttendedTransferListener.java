package se.valtatix.topclient;

public interface AttendedTransferListener {
	
	/**
	 * Called when the consultation transfer is setup.
	 */
	void onConfirmation();
	
	/**
	 * Called when the transferee (the person picking up) answers the call
	 * after a attended consultation transfer
	 */
	void onTargetPickup(Channel channel);
	
	/**
	 * Called when the consultation transfer is completed
	 */
	void onCompletion();
	
	/**
	 * Called when the consultation transfer is canceled
	 */
	void onCancel();
	
	/**
	 * Called when there was an error when starting
	 * the consultation transfer.
	 */
	void onStartError(String message);

}
