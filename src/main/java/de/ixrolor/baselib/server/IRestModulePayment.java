package de.ixrolor.baselib.server;

/**
 * Payment module
 */
public interface IRestModulePayment {
}
