package de.ixrolor.baselib.server;

/**
 * FAQ module
 */
public interface IRestModuleFaq {
}
