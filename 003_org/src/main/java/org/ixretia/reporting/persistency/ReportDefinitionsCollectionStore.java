package org.ixretia.reporting.persistency;

import org.ixretia.reporting.model.ReportDefinitionsCollectionBean;

public interface ReportDefinitionsCollectionStore {

    /**
     * Returns feed of all report definitions.
     * 
     * @return feed of definitions
     */
    ReportDefinitionsCollectionBean feed();
    
    /**
     * Returns feed of report definitions.
     * 
     * @param offset pagination offset
     * @param limit max. number of entries
     * @param filter category filter
     * @return collection of report definitions
     */
    ReportDefinitionsCollectionBean feed(int offset, int limit, CategoryFilter filter);
    
    /**
     * Updates report definitions collection.
     * 
     * @param document document bean
     */
    ReportDefinitionsCollectionBean update(ReportDefinitionsCollectionBean document);
    
}
