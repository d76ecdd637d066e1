/*
 * Holds the REST entry point and one optional object per server module. The constructor derives
 * the versioned base URL. setModules then rebuilds every module field from a ServerModules list
 * and leaves absent modules null. Accessors such as campaign() throw NotAvailableException for a
 * null module, so setModules must run before any module is used. getErrorMessage turns a failed
 * ServerRequest into text for the user, using isConnected as one of its fallbacks.
 */
package de.ixrolor.baselib.server;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import de.ixrolor.baselib.R;
import de.ixrolor.baselib.logic.objects.ServerModules;
import de.tormetra.tafdroid.Log;
import de.tormetra.tafdroid.server.ServerRequest;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * For direct access to easy.GO REST services.
 */
public class IxroLorRest {

	/**
	 * Unchecked and an inner (non-static) class, so it can only be created through an IxroLorRest
	 * instance.
	 */
	public class NotAvailableException extends RuntimeException {
		public NotAvailableException(String detailMessage) {
			super(detailMessage);
		}
	}

	protected IRestBase base;
	protected IRestModuleService service;
	protected IRestModuleMaps maps;
	protected IRestModuleStations stations;
	protected IRestModuleStationMonitor stationMonitor;
	protected IRestModuleConnection connection;
	protected IRestModulePayment payment;
	protected IRestModuleNews news;
	protected IRestModuleFaq faq;
	protected IRestModuleCampaign campaign;

	/**
	 * A null or malformed baseUrl leaves base null; the malformed case is only logged, not thrown.
	 */
	public IxroLorRest(URL baseUrl) {
		if( baseUrl != null ) {
			try {
				// Appends the API version path: a base ending in /api becomes
				// .../api/ixrolor2/4.1.2.
				base = new RestBase(new URL(baseUrl.toString() + "/ixrolor2/4.1.2"));
			}
			catch (MalformedURLException e) {
				Log.e("easy.GO", "failed to setup REST URL", e);
			}
		}
	}

	/**
	 * All fields are cleared first, so a module dropped from a new list stops being reachable;
	 * passing null leaves every module unavailable.
	 */
	public void setModules(ServerModules modules) {
		service = null;
		maps = null;
		stations = null;
		stationMonitor = null;
		connection = null;
		payment = null;
		news = null;
		faq = null;
		campaign = null;

		if (modules == null) return;
		// If the list holds two modules of the same type, the later one replaces the earlier;
		// types without a case here are ignored.
		for (ServerModules.ServerModule module : modules.getModules()) {
			switch (module.getType()) {
			case SERVICE:
				service = new RestModuleService(module);
				break;
			case MAPS:
				maps = new RestModuleMaps(module);
				break;
			case STATIONS:
				stations = new RestModuleStations(module);
				break;
			case STATIONMONITOR:
				stationMonitor = new RestModuleStationMonitor(module);
				break;
			case CONNECTION:
				connection = new RestModuleConnection(module);
				break;
			case PAYMENT:
				payment = new RestModulePayment(module);
				break;
			case NEWS:
				news = new RestModuleNews(module);
				break;
			case FAQ:
				faq = new RestModuleFaq(module);
				break;
			case CAMPAIGN:
				campaign = new RestModuleCampaign(module);
				break;
			}
		}
	}

	/**
	 * accessor for Campaigns module
	 */
	public IRestModuleCampaign campaign() {
		if( campaign == null ) {
			throw new NotAvailableException("Campaign module is not available");
		}
		return campaign;
	}

	/**
	 * Picks the first non-empty of these: the server's error message, then the offline string when
	 * no network is connected, then a string chosen by request status. Statuses 2 and 5 have their
	 * own strings and every other status shares one.
	 */
	public String getErrorMessage(Context context, ServerRequest request) {
		String message = request.getResponseErrorMessage();
		if (TextUtils.isEmpty(message) && !isConnected(context))
			message = context.getString(R.string.id_3135);
		if (TextUtils.isEmpty(message)) {
			switch (request.getRequestStatus()) {
			case 2:
				message = context.getString(R.string.id_3022);
				break;
			case 5:
				message = context.getString(R.string.id_3135);
				break;
			default:
				message = context.getString(R.string.id_3210);
			}
		}
		return message;
	}

	/**
	 * False when the system returns no ConnectivityManager or there is no active network.
	 */
	protected boolean isConnected(Context context) {
		ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = null;
		if( mgr != null ) network = mgr.getActiveNetworkInfo();
		return mgr != null && network != null && network.isConnected();
	}
}
