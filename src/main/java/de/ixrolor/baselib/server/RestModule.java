package de.ixrolor.baselib.server;

import de.ixrolor.baselib.logic.objects.ServerModules;

/**
 * Base class for all "modules" that are offered by an easy.GO server
 */
public class RestModule extends RestHelper {

	protected ServerModules.ServerModule module;

	/**
	 * RestModuleCampaign builds its URLs from this module's resource URI.
	 */
	public RestModule(ServerModules.ServerModule module) {
		this.module = module;
	}

}
