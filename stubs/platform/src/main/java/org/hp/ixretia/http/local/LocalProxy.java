package org.hp.ixretia.http.local;

/**
 * Stand-in for the platform library's in-process proxy. No member is called; a null proxy means a
 * plain network call.
 */
public interface LocalProxy {
}
