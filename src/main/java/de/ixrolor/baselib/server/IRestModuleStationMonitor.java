package de.ixrolor.baselib.server;

/**
 * Station monitor module
 */
public interface IRestModuleStationMonitor {
}
