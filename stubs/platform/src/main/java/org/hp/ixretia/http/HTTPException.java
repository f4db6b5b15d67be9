package org.hp.ixretia.http;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Stand-in for the platform library's HTTP failure that carries the server's answer.
 */
public class HTTPException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int status;

    private final String url;

    private final byte[] response;

    public HTTPException(int status, String url, byte[] response) {
        super("HTTP " + status + " " + url);
        this.status = status;
        this.url = url;
        this.response = response;
    }

    public int getStatus() {
        return status;
    }

    public String getURL() {
        return url;
    }

    public InputStream getResponseAsStream() {
        return response == null ? null : new ByteArrayInputStream(response);
    }
}
