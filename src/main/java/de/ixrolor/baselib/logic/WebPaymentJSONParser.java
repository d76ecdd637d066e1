/*
 * Builds a web payment configuration: the inherited setConfiguration handles the JSON first, then
 * the "webviewUrl" value is added.
 */
package de.ixrolor.baselib.logic;

import de.ixrolor.baselib.logic.objects.WebPaymentModuleConfiguration;

import org.json.JSONObject;

public class WebPaymentJSONParser extends PaymentJSONParser {
	public static WebPaymentModuleConfiguration getWebPaymentConfiguration(JSONObject configurationJSONObject) {
		WebPaymentModuleConfiguration config = new WebPaymentModuleConfiguration();
		setConfiguration(config, configurationJSONObject);
		
		// optString gives an empty string when the key is missing, never null.
		config.setWebViewUrl(configurationJSONObject.optString("webviewUrl"));
		
		return config;
	}


}
