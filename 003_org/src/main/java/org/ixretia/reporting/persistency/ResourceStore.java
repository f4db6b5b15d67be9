package org.ixretia.reporting.persistency;

/**
 * Defines the methods to access resources residing in report executions or in report library.
 * There is a method to retrieve the resource along with mime-type.
 */
public interface ResourceStore { 
    
    /**
     * Returns resource input stream.
     * 
     * @param ownerID id of the report resource or resource library
     * @param resourcePath path to the resource
     * @param locale locale of requested resource. When >null< and no locale specific resource can be
     * found, localse-neutral resource is returned
     * @return typed stream of resource; if either owner of resource does not exist, >null< is returned
     */
    TypedByteArrayInputStream get(String ownerID, String resourcePath, String locale);

    /**
     * Stores a localized resource.
     * 
     * @param ownerID id of the report or library
     * @param resourcePath path to resource
     * @param contents contents of resource
     * @param mediaType mime type of resource
     * @param charSet characterset encoding resource or >null< when not applicable
     */
    void create(String ownerID, String resourcePath, byte[] contents, String mediaType, String charSet);

    /**
     * Stores a binary resource.
     * 
     * @param ownerID id of the report or library
     * @param resourcePath path to resource
     * @param textContents contents of resource
     * @param binaryContent contents of resource (must be >null<)
     * @param mediaType mime type of resource
     * @param charSet characterset encoding resource or >null< when not applicable
     * (must be >null for textBinaryContent)
     */
    void create(String ownerID, String resourcePath, byte[] textContents, byte[] binaryContent, String mediaType, String charSet);

    /**
     * Delete the record from persistent storage.
     * 
     * @param ownerID id of the report execution
     * @param resourcePath path to the resource
     */
    void delete(String ownerID, String resourcePath);

}//end class
