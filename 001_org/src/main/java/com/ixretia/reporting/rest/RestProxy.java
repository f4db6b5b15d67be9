package com.ixretia.reporting.rest;

import org.hp.ixretia.http.local.LocalProxy;

/**
 * Gives the REST calls made outside a ReportingService the process's local proxy.
 */
public final class RestProxy {

    private RestProxy() {
        // not instantiable
    }

    /**
     * @return the process's local proxy, or null because this client talks over the network
     */
    public static LocalProxy getProxy() {
        return null;
    }
}
