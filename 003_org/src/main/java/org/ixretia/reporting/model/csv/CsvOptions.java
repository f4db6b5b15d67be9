/*
 * Holds the three separator strings for CSV: one between result sets, one between rows and one
 * between cells. They default to CRLF, CRLF and a comma, and each stays fixed after construction.
 */
package org.ixretia.reporting.model.csv;

public class CsvOptions {

    public static final String DEFAULT_RESULT_SET_SEPARATOR = "\r\n";
    public static final String DEFAULT_ROW_SEPARATOR = "\r\n";
    public static final String DEFAULT_CELL_SEPARATOR = ",";

    private String resultSetSeparator = DEFAULT_RESULT_SET_SEPARATOR;
    private String rowSeparator = DEFAULT_ROW_SEPARATOR;
    private String cellSeparator = DEFAULT_CELL_SEPARATOR;

    public CsvOptions (){
    }

    /**
     * Stores each separator as given, with no checks, so a null passed here comes back unchanged
     * from its getter.
     */
    public CsvOptions(String resultSetSeparator, String rowSeparator, String cellSeparator) {
        this.resultSetSeparator = resultSetSeparator;
        this.rowSeparator = rowSeparator;
        this.cellSeparator = cellSeparator;
    }

    public String getResultSetSeparator() {
        return resultSetSeparator;
    }

    public String getCellSeparator() {
        return cellSeparator;
    }

    public String getRowSeparator() {
        return rowSeparator;
    }

}
