/*
 * Carries the answer of a push-news registration: the subscribed lines as one string and a success
 * flag. Both are filled through setters and default to null and false.
 */
package de.tormetra.rnv.model;

public class RegisterPushNewsTaskAnswer {

	private String subscribeLines;
	private boolean isRegisterSuccessful;

	public String getSubscribeLines() {
		return subscribeLines;
	}

	public void setSubscribeLines(String subscribeLines) {
		this.subscribeLines = subscribeLines;
	}

	public boolean isRegisterSuccessful() {
		return isRegisterSuccessful;
	}

	public void setIsRegisterSuccessful(boolean isRegitserSuccessful) {
		this.isRegisterSuccessful = isRegitserSuccessful;
	}

}
