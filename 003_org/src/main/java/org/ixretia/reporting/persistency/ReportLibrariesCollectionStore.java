package org.ixretia.reporting.persistency;

import org.ixretia.reporting.model.ReportLibrariesCollectionBean;

public interface ReportLibrariesCollectionStore {

    /**
     * Returns feed of all libraries.
     * 
     * @return collection of library beans
     */
    ReportLibrariesCollectionBean feed();
    
    /**
     * Returns feed of report libraries.
     * 
     * @param offset pagination offset
     * @param limit maximum number of library beans
     * @param filter category filter
     */
    ReportLibrariesCollectionBean feed(int offset, int limit, CategoryFilter filter);

    /**
     * Updates library collection.
     * 
     * @param bean collection bean
     */
    ReportLibrariesCollectionBean update(ReportLibrariesCollectionBean bean);
    
}
