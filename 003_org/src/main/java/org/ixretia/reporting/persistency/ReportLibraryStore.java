package org.ixretia.reporting.persistency;

import java.io.InputStream;

import org.ixretia.reporting.model.ReportLibraryBean;

/**
 * Provides CRUD methods for report library.
 */
public interface ReportLibraryStore {

    /**
     * Creates ReportLibrary from bean.
     * 
     * @param bean initial library bean
     * @return complete library bean
     */
    ReportLibraryBean create(ReportLibraryBean bean);
    
    /**
     * Creates ReportLibrary from bean with specified id.
     * 
     * @param bean initial library bean
     * @param id id of the library
     */
    ReportLibraryBean create(ReportLibraryBean bean, String id);
    
    /**
     * Creates ReportLibrary for provided a ZIP input stream.
     * 
     * @param is ZIP input stream
     * @return library bean for the library
     */
    ReportLibraryBean create(InputStream is);
    
    /**
     * Returns last version of ReportLibrary.
     * 
     * @param id id of the report library
     * @return library bean
     */
    ReportLibraryBean get(String id);
    
    /**
     * Returns last version of ReportLibrary.
     * 
     * @param id id of the report library
     * @param version version of the report bundle
     * @return library bean
     */
    Object get(String id, String version);
    
    /**
     * Returns last version of ReportLibrary.
     * 
     * @return library bean
     */
    ReportLibraryBean getLast();

    /**
     * Returns library bean for given filter.
     * 
     * @param filter categories to use
     * @return library bean
     */
    ReportLibraryBean getLast(CategoryFilter filter);
    
    /**
     * Updates report library bean with specified id using provided bean.
     * 
     * @param bean updated report libarya bean
     * @param id id of the report
     * @return updated library bean
     */
    ReportLibraryBean update(ReportLibraryBean bean, String id);
    
    /**
     * Updates report library bean with specified id using provided ZIP input stream.
     * 
     * @param is ZIP input strea
     * @param id id of the report
     * @return updated library bean
     */
    ReportLibraryBean update(InputStream is, String id);

    /**
     * Deletes library and it's resources.
     * 
     * @param id if od the library
     * @return library bean for deleted library
     */
    ReportLibraryBean delete(String id);

}
