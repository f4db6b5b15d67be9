package org.ixretia.reporting.persistency;

import org.ixretia.reporting.model.ReportExecutionsCollectionBean;

/**
 * The ReportExecutionsCollection provides methods for accessingthe collection of report execution.
 * Implementations MAY provide pagination functionality throughout report execution start and max results.
 */
public interface ReportExecutionsCollectionStore {

    /**
     * Returns feed of recent report executions.
     * 
     * @param reportId id of the report
     * @return collection of executions
     */
    ReportExecutionsCollectionBean feed(String reportId);
    
    /**
     * Returns feed of report executions.
     * 
     * @param reportId id of the report
     * @param offset pagination offset
     * @param limit max. number of executions
     * @return collection of executions
     */
    ReportExecutionsCollectionBean feed(String reportId, int offset, int limit, CategoryFilter filter);
    
    /**
     * Updates execution collection.
     * 
     * @param reportId id of the report
     * @param bean executon collection bean
     * @return updated execution collection
     */
    ReportExecutionsCollectionBean update(String reportId, ReportExecutionsCollectionBean bean);
}
