package de.ixrolor.baselib.logic.objects;

import java.util.Map;

/**
 * A payment method of the user, e.g. "PROVIDER_BILLING" with the params "msisdn" and
 * "providerID". Stored with Gson as {"methodName":…,"params":{…}}.
 */
public class PaymentMethod {

	private String methodName;
	private Map<String, String> params;

	public String getMethodName() {
		return methodName;
	}

	/**
	 * Returns null when the param is not set.
	 */
	public String getParam(String name) {
		return params == null ? null : params.get(name);
	}

}
