/*
 * FAQ module adding nothing to RestModule beyond holding its ServerModule.
 */
package de.ixrolor.baselib.server;

import de.ixrolor.baselib.logic.objects.ServerModules;

public class RestModuleFaq extends RestModule implements IRestModuleFaq {
	public RestModuleFaq(ServerModules.ServerModule module) { super(module); }
}
