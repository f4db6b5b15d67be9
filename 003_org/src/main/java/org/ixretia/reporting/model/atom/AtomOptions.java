package org.ixretia.reporting.model.atom;

/**
 * Control supplemental elements in atom serializer.
 * 
 * If true (default), extensions are serialized to Atom entries or feeds.
 *
 */
public class AtomOptions {

    public boolean serializeExtensions;


    /**
     * Extensions are serialized by default. The one-argument toAtom overloads rely on this.
     */
    public AtomOptions() {
        this.serializeExtensions = true;
    }

    public AtomOptions(boolean serializeExtensions) {
        this.serializeExtensions = serializeExtensions;
    }
}
