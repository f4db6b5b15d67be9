package org.hp.ixretia.http;

/**
 * Stand-in for the platform library's credentials: the URL prefix they apply to.
 */
public interface Credentials {

    String getUrl();
}
