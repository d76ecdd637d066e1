package de.ixrolor.baselib.server;

/**
 * Base of the REST API
 */
public interface IRestBase {
}
