/*
 * Builds a payment module configuration whose payment type comes from the "type" key.
 */
package de.ixrolor.baselib.logic;

import de.ixrolor.baselib.logic.objects.PaymentModuleConfiguration;
import de.tormetra.tafdroid.Log;

import org.json.JSONObject;

public class PaymentJSONParser {

    public static PaymentModuleConfiguration getConfiguration(JSONObject config) {
        PaymentModuleConfiguration configuration = new PaymentModuleConfiguration();

        setConfiguration(configuration, config);

        return configuration;
    }

    /**
     * The name must match a PaymentType constant exactly. An absent key or an unknown name leaves
     * the type unchanged, and an unknown name is logged. Edits the given configuration in place,
     * which getConfiguration uses on a fresh one.
     */
    public static void setConfiguration(PaymentModuleConfiguration configuration, JSONObject config) {
        if (config.has("type")) {
            String paymentType = config.optString("type");

            try {
                configuration.setType(PaymentModuleConfiguration.PaymentType.valueOf(paymentType));
            } catch (IllegalArgumentException e) {
                Log.e("config", "Unknown payment type " + paymentType);
            }
        }
    }
}
