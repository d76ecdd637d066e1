package de.ixrolor.baselib.server;

/**
 * Stations module
 */
public interface IRestModuleStations {
}
