package org.ixretia.reporting.rest;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream which does not close supplied stream. The supplied stream has
 * to be closed separately by its owner.
 */
public class NonCloseableInputStream extends FilterInputStream {

    public NonCloseableInputStream(InputStream in) {
        super(in);

    }

    /**
     * Intentionally a no-op, so a wrapper closed in a finally block leaves the supplied stream
     * open for its owner to close.
     */
    public void close() throws IOException {
        /* do not close */
    }

}
