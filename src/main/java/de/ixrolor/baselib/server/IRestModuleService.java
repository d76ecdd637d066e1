package de.ixrolor.baselib.server;

/**
 * Service module
 */
public interface IRestModuleService {
}
