package de.ixrolor.baselib.server;

/**
 * Maps module
 */
public interface IRestModuleMaps {
}
