package org.ixretia.reporting.model.type;

import java.util.List;
import java.util.Map;

/**
 * The rows of one result set of a report document, each a map of column label to value.
 */
public class ReportDataSet {

    private String documentId;

    private String dataSetId;

    private List<Map<String, String>> data;

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public String getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(String dataSetId) {
        this.dataSetId = dataSetId;
    }

    public List<Map<String, String>> getData() {
        return data;
    }

    public void setData(List<Map<String, String>> data) {
        this.data = data;
    }
}
