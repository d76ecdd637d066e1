package de.ixrolor.baselib.server;

/**
 * News module
 */
public interface IRestModuleNews {
}
