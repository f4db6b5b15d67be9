package org.ixretia.reporting.persistency;

import org.ixretia.reporting.model.ParametersBean;
import org.ixretia.reporting.model.ReportDocumentBean;

/**
 * The ReportDocumentStore provides methods to store documents. 
 * A Report document SHOULD be a bundle of resources.
 */
public interface ReportDocumentStore {
    
    /**
     * Creates report document with generated ID.
     * 
     * @param reportId id of the report record
     * @param bean report document bean
     * @return the document
     */
    Object create(String reportId, ReportDocumentBean bean);
    
    /**
     * Creates report document with specified ID.
     * 
     * @param reportId id of the report record
     * @param documentId id of the report document
     * @return the document
     */
    Object create(String reportId, ReportDocumentBean bean, String documentId);
    
    /**
     * Returns document with default format specified by document bean.
     * 
     * @param reportId id of the report
     * @param documentId id of the document
     * @return document
     */
    Object get(String reportId, String documentId);
    
    /**
     * Returns report document by required format. Only the first parameters of format are used for search.
     * 
     * @param reportId id of the report
     * @param documentId id of the document to return
     * @param format format of the document
     * @return document stream or null, if document is not in the format requested
     */
    Object get(String reportId, String documentId, String format);
    
    /**
     * Returns report document by required format. Only the first parameters of format are used for search.
     * 
     * @param reportId id of the report
     * @param documentId id of the document to return
     * @param format format of the document
     * @return document stream or null
     */
    Object get(String reportId, String documentId, String format, ParametersBean parameters);
    
    /**
     * Returns last report document with document and parameters.
     * 
     * @param reportId id of the report
     * @param documentId id of the document to return
     * @return report document with parameters
     */
    Object getLast(String reportId, String documentId);
    
    /**
     * Deletes report document specified by id.
     * @param reportId id of the report
     * @param documentId id of the document to delete
     * @return report document bean of document
     */
    ReportDocumentBean delete(String reportId, String documentId);
    
    /**
     * Updates report document.
     * @param reportId id of the report
     * @param bean report document bean
     * @return updated report document bean
     */
    ReportDocumentBean update(String reportId, ReportDocumentBean bean);
}
