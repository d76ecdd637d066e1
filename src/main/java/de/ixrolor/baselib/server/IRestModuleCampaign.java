package de.ixrolor.baselib.server;

import de.tormetra.tafdroid.server.ServerRequest;

/**
 * Implemented by RestModuleCampaign and reached through IxroLorRest.campaign(), which throws when
 * the module is absent.
 */
public interface IRestModuleCampaign {
	/**
	 * Get the campaign pages for a given subregion and install date.
	 *
	 * @param subregionKey subregion to filter by; ignored when empty or "-1"
	 * @param installDate Date of installation of the app
	 */
	ServerRequest getPages(String subregionKey, long installDate);
}
