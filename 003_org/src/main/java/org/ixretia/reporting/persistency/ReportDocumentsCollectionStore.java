package org.ixretia.reporting.persistency;

import org.ixretia.reporting.model.ReportDocumentsCollectionBean;

public interface ReportDocumentsCollectionStore {

    /**
     * Returns feed of recent report documents.
     * 
     * @param reportId id of the report
     * @return collection of report documents
     */
    ReportDocumentsCollectionBean feed(String reportId);
    
    /**
     * Returns feed of report documents.
     * 
     * @param reportId id of the report
     * @param offset pagination offset
     * @param limit max. number of documents
     * @param filter category filter
     * @return collection of report documents
     */
    ReportDocumentsCollectionBean feed(String reportId, int offset, int limit, CategoryFilter filter);
    
    /**
     * Updates document collection.
     * 
     * @param reportId id of the report
     * @param bean report documents collection bean
     * @return updated report document collection bean
     */
    ReportDocumentsCollectionBean update(String reportId, ReportDocumentsCollectionBean bean);
    
}
