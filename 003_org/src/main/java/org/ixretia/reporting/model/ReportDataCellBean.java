package org.ixretia.reporting.model;

/**
 * One cell of a report data row: its column label and its value as text.
 */
public class ReportDataCellBean {

    private String columnLabel;

    private String value;

    public ReportDataCellBean(String columnLabel, String value) {
        this.columnLabel = columnLabel;
        this.value = value;
    }

    public String getColumnLabel() {
        return columnLabel;
    }

    public String getValue() {
        return value;
    }
}
