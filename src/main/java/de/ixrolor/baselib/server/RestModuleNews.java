/*
 * News module adding nothing to RestModule beyond holding its ServerModule.
 */
package de.ixrolor.baselib.server;

import de.ixrolor.baselib.logic.objects.ServerModules;

public class RestModuleNews extends RestModule implements IRestModuleNews {
	public RestModuleNews(ServerModules.ServerModule module) { super(module); }
}
