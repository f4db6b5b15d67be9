package org.ixretia.reporting.persistency;

import org.ixretia.reporting.model.ReportExecutionBean;

/**
 * The ReportExecutionStore provides methods to store report execution beans.
 */
public interface ReportExecutionStore {
    /**
     * Retrieve the record from persistent source.
     * @param id id of the report
     * @param executionId generated ID of the execution
     * @return the reportExecutionBean if exists, >null< otherwise 
     */
    ReportExecutionBean get(String id, String executionId);
    
    /**
     * Returns last execution bean of given report.
     * 
     * @param id id of the report
     * @return execution bean
     */
    Object getLast(String id);
    
    /**
     * Create the record in persistent storage. 
     * @param id id of the report
     * @param bean the report execution entity
     * @param executionID ID of the report execution
     * @return the bean created
     */
    ReportExecutionBean create(String id, ReportExecutionBean bean, String executionID);
    
    /**
     * Create the record in persistent storage with generated ID. 
     * @param id id of the report
     * @param bean the report execution entity
     * @return the bean created
     */
    ReportExecutionBean create(String id, ReportExecutionBean bean);

    /**
     * Delete the record from persistent storage.
     * @param id id of the report
     * @param executionId generated ID of the execution
     * @return a bean of the executed report
     */
    ReportExecutionBean delete(String id, String executionId);
    
    /**
     * Update execution bean.
     * @param bean report execution bean
     * @return updated report execution bean
     */
    ReportExecutionBean update(ReportExecutionBean bean);
}
