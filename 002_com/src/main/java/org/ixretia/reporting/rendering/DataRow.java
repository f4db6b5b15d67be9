/*
 * Holds one extracted result-set row as an array of cells, each carrying a column's name, label,
 * alias, number, string value and a link flag. A row's id joins the result-set name and row number
 * with an underscore. The id-taking constructor splits such an id back apart, so an id built by
 * the first constructor round-trips to the same result set and row number.
 */
package org.ixretia.reporting.rendering;

public class DataRow
{
    public static class Cell
    {
        private String columnName;
        private String columnLabel;
        private String columnAlias;
        private int columnNumber;

        private String value;

        private boolean isLink;

        public Cell(String columnName, String columnLabel, String columnAlias, int columnNumber, String value, boolean isLink)
        {
            this.columnName = columnName;
            this.columnLabel = columnLabel;
            this.columnAlias = columnAlias;
            this.columnNumber = columnNumber;
            this.value = value;
            this.isLink = isLink;
        }

        public String getColumnName()
        {
            return columnName;
        }

        public String getColumnLabel()
        {
            return columnLabel;
        }

        public String getColumnAlias()
        {
            return columnAlias;
        }

        public int getColumnNumber()
        {
            return columnNumber;
        }

        public String getValue()
        {
            return value;
        }

        /**
         * Matches exactly against name, label or alias; a null argument throws
         * NullPointerException, while a null field simply fails to match.
         */
        public boolean isColumn(String nameOrLabelOrAlias)
        {
            return nameOrLabelOrAlias.equals(columnName)
                    || nameOrLabelOrAlias.equals(columnLabel)
                    || nameOrLabelOrAlias.equals(columnAlias);
        }

        /**
         * Case-insensitive form of isColumn, so "AMOUNT" matches a column named "amount".
         */
        public boolean isColumnIgnoreCase(String nameOrLabelOrAlias)
        {
            return nameOrLabelOrAlias.equalsIgnoreCase(columnName)
                    || nameOrLabelOrAlias.equalsIgnoreCase(columnLabel)
                    || nameOrLabelOrAlias.equalsIgnoreCase(columnAlias);
        }

        public boolean isLink()
        {
            return isLink;
        }
    }

    private static final char ID_SET_NUMBER_DELIMITER = '_';

    private String id;
    private String resultSet;
    private int rowNumber;

    private Cell[] cells;

    public DataRow(String resultSet, int rowNumber, Cell[] cells)
    {
        // For result set "orders" and row 3 the id becomes "orders_3".
        this.id = resultSet + DataRow.ID_SET_NUMBER_DELIMITER + Integer.toString(rowNumber);
        this.rowNumber = rowNumber;
        this.resultSet = resultSet;
        this.cells = cells;
    }

    public DataRow(String id, Cell[] cells)
    {
        this.id = id;
        this.cells = cells;

        // Splitting at the last underscore keeps underscores inside the result-set name, so
        // "sales_q1_12" gives "sales_q1" and 12; an id without an underscore throws
        // IllegalArgumentException, and a non-numeric suffix throws NumberFormatException.
        int delim = id.lastIndexOf(DataRow.ID_SET_NUMBER_DELIMITER);
        if (delim < 0) throw new IllegalArgumentException(id);
        this.resultSet = id.substring(0, delim);
        this.rowNumber = Integer.parseInt(id.substring(delim + 1));
    }

    public String getID()
    {
        return id;
    }

    public int getRowNumber()
    {
        return rowNumber;
    }

    public String getResultSet()
    {
        return resultSet;
    }

    /**
     * Returns the stored array itself, so changes made through it show in this row.
     */
    public Cell[] getCells()
    {
        return cells;
    }
}
