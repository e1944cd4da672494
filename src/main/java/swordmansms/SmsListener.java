package swordmansms;

/**
 * Receives the outcome of an SMS purchase; confirmed is true only when the message was sent.
 */
public interface SmsListener {
	/**
	 * Called once per purchase, from the sending thread rather than the UI thread.
	 */
	void onDialogResult(String title, String detail, String extra, boolean confirmed);
}
