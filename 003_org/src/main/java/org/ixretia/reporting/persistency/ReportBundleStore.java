package org.ixretia.reporting.persistency;

import java.io.InputStream;

/**
 * Stores report definition or library bundles.
 */
public interface ReportBundleStore {

    /**
     * Creates report definition bundle.
     *
     * @param id ID of the report definition
     * @param stream bundle stream
     * @param path bundle internal path
     * @throws IllegalStateException if there already is bundle with this path
     */
    void createDefinitionBundle(String id, InputStream stream, String path);

    /**
     * Gets resource.
     *
     * @param ownerID report ID
     * @param resourcePath resource path
     * @return input stream, >null< if the path or owner does not exists
     */
    Object getDefinitionBundle(String ownerID, String resourcePath);

    /**
     * Deletes resource.
     *
     * @param ownerID report ID
     * @param path resource path
     */
    void deleteDefinitionBundle(String ownerID, String path);

    /**
     * Update definition bundle.
     *
     * @param ownerID report ID
     * @param stream bundle stream
     * @param path bundle internal path
     * @throws IllegalArgumentException if there is no such bundle for the specified resource
     */
    void updateDefinitionBundle(String ownerID, InputStream stream, String path);

    /**
     * Creates library bundle.
     *
     * @param id ID of the library
     * @param stream bundle stream
     * @param path bundle internal path
     * @throws IllegalStateException if there already is bundle with this path
     */
    void createLibraryBundle(String id, InputStream stream, String path);

    /**
     * Gets resource.
     *
     * @param ownerID library ID
     * @param resourcePath resource path
     * @return input stream, <code>null</code> if the path or owner does not exists
     */
    Object getLibraryBundle(String ownerID, String resourcePath);

    /**
     * Deletes resource.
     *
     * @param ownerID library ID
     * @param path resource path
     */
    void deleteLibraryBundle(String ownerID, String path);

    /**
     * Update library bundle.
     *
     * @param ownerID library ID
     * @param stream bundle stream
     * @param path bundle internal path
     * @throws IllegalArgumentException if there is no such bundle for the specified resource
     */
    void updateLibraryBundle(String ownerID, InputStream stream, String path);
}
