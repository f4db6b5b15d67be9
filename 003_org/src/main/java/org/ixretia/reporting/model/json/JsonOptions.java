/*
 * Carries one JSON serialization switch, serializeExtensions, which defaults to true.
 */
package org.ixretia.reporting.model.json;

public class JsonOptions {
    public boolean serializeExtensions = true;

    public JsonOptions() {
    }

    public JsonOptions(boolean serializeExtensions) {
        this.serializeExtensions = serializeExtensions;
    }
}
