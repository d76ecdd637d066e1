/*
 * Turns a JSON array of module objects into a ServerModules list, choosing the config parser by
 * module type. Connection and station monitor configs go through the time-style parsers, payment
 * configs through PaymentJSONParser, and web payment configs through WebPaymentJSONParser. The
 * list is set on the result even when it is empty.
 */
package de.ixrolor.baselib.logic;

import de.ixrolor.baselib.logic.objects.ServerModules;
import de.tormetra.tafdroid.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerModulesJSONParser {
    /**
     * A null array yields an empty list rather than null.
     */
    public static ServerModules getServerModules(JSONArray jsonArray) {
        ServerModules modules = new ServerModules();

        ArrayList<ServerModules.ServerModule> moduleList = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject moduleObject = jsonArray.getJSONObject(i);
                    ServerModules.ServerModule module = ServerModules.createModule(moduleObject.getString("type"));
                    // A null result from createModule is logged and the entry is dropped.
                    if (module == null) {
                        Log.e("ServerModulesJSONParser", "Failed to create module");
                    } else {
                        // resourceURI is optional and defaults to the empty string.
                        module.setResourceURI(moduleObject.optString("resourceURI"));
                        // The four listed types require a config object. If it is missing,
                        // getJSONObject throws before moduleList.add, so the whole module is
                        // dropped and the loop goes on with the next entry. Other types are kept
                        // without a configuration.
                        switch(module.getType()) {
                            case CONNECTION:
                                module.setConfiguration(ConnectionJSONParser.getConfiguration(moduleObject.getJSONObject("config")));
                                break;
                            case STATIONMONITOR:
                                module.setConfiguration(DepartureJSONParser.getConfiguration(moduleObject.getJSONObject("config")));
                                break;
                            case PAYMENT:
                                module.setConfiguration(PaymentJSONParser.getConfiguration(moduleObject.getJSONObject("config")));
                                break;
                            case WEBPAYMENT:
                                module.setConfiguration(WebPaymentJSONParser.getWebPaymentConfiguration(moduleObject.getJSONObject("config")));
                                break;
                            default:
                                break;
                        }
                        moduleList.add(module);
                    }
                } catch (JSONException e) {
                    Log.e("ServerModulesJSONParser", "Failed parse module json object", e);
                }
            }
        }
        modules.setModules(moduleList);

        return modules;
    }
}
