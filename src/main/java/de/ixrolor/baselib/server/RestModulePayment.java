/*
 * Payment module adding nothing to RestModule beyond holding its ServerModule.
 */
package de.ixrolor.baselib.server;

import de.ixrolor.baselib.logic.objects.ServerModules;

public class RestModulePayment extends RestModule implements IRestModulePayment {
	public RestModulePayment(ServerModules.ServerModule module) { super(module); }
}
