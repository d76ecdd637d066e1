/*
 * Connection module adding nothing to RestModule; it holds its ServerModule and inherits the
 * request helpers.
 */
package de.ixrolor.baselib.server;

import de.ixrolor.baselib.logic.objects.ServerModules;

public class RestModuleConnection extends RestModule implements IRestModuleConnection {
	public RestModuleConnection(ServerModules.ServerModule module) { super(module); }
}
