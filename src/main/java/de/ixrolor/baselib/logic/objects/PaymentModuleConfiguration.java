/*
 * Payment module settings with a type taken from PaymentType.
 */
package de.ixrolor.baselib.logic.objects;

public class PaymentModuleConfiguration {
	public enum PaymentType {
		UNKNOWN, PUBLIC_TRANSPORT, CHARGING_TIME
	}

	private PaymentType type;
	public void setType(PaymentType state) {
		this.type = state;
	}
}
