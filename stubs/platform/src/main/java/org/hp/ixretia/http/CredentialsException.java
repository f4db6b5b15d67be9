package org.hp.ixretia.http;

/**
 * Stand-in for the platform library's credentials failure.
 */
public class CredentialsException extends Exception {

    private static final long serialVersionUID = 1L;

    public CredentialsException(String message) {
        super(message);
    }
}
