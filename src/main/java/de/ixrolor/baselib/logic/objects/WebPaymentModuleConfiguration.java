/*
 * Payment module configuration that adds a web view URL.
 */
package de.ixrolor.baselib.logic.objects;

public class WebPaymentModuleConfiguration extends PaymentModuleConfiguration {
	private String webViewUrl;
	
	public WebPaymentModuleConfiguration() {
	}
	
	public void setWebViewUrl(String webViewUrl) {
		this.webViewUrl = webViewUrl;
	}
	
}
