package org.ixretia.reporting.persistency;

import java.io.InputStream;

import org.ixretia.reporting.model.ReportDefinitionBean;

/**
 * The ReportDefinitionStore provides the CRUD methods for report definitions. A Report definition
 * SHOULD be a bundle of resources (i.e. not just jrxml, maybe mixed in zip file) and SHOULD have
 * metadata.
 */
public interface ReportDefinitionStore {
    
    /**
     * Creates report definition from bean.
     * 
     * @param document definition of the report
     * @return created definition bean with ID set
     */
    ReportDefinitionBean create(ReportDefinitionBean document);
    
    /**
     * Creates report definition from bean with specified ID.
     * 
     * @param document definition of the report
     * @param id id of the report to create
     * @return created definition bean with ID set
     */
    ReportDefinitionBean create(ReportDefinitionBean document, String id);
    
    /**
     * Creates report definition from zip bundle input stream.
     * 
     * @param is input stream to zip bundle
     * @return created definition bean with ID set
     */
    ReportDefinitionBean create(InputStream is);

    /**
     * Returns report definition by given ID.
     * 
     * @param id identifier of the definition
     * @return definition bean, >null< if does not exist
     */
    ReportDefinitionBean get(String id);

    /**
     * Returns report definition by ID and concrete version.
     * 
     * @param id ID of the report
     * @param version version of the report
     * @return definition bean, null if does not exist
     */
    public Object get(String id, String version);
    
    /**
     * Returns last version of report definition.
     * @return definition bean, >null< if does not exist
     */
    public ReportDefinitionBean getLast();
    
    /**
     * Returns last version of report definition using category filter.
     * 
     * @param filter filter categories to use
     * @return definition bean, >null< if does not exist
     */
    public ReportDefinitionBean getLast(CategoryFilter filter);
    
    /**
     * Updates report definition.
     * 
     * @param document updated definition
     * @param id id of the report to update
     */
    ReportDefinitionBean update(ReportDefinitionBean document, String id);
    
    /**
     * Updates report definition from ZIP input stream.
     * 
     * @param is a bundle to update
     * @param id id of the report to update
     * @return updated definition
     */
    ReportDefinitionBean update(InputStream is, String id);

    /**
     * Deletes definition, it's bundle of resources and current report state (if exists)
     * 
     * @param id id of the report to delete
     * @return old, deleted report
     */
    ReportDefinitionBean delete(String id);
    
}
