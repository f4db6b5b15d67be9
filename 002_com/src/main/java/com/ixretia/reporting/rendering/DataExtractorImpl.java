/*
 * Turns the result sets of a BIRT data extraction task into DataRow objects. Each cell carries the
 * column name, label, alias, 1-based position, string value and a flag for link values.
 * extractData walks the task's result sets, selects and extracts each matching one, and iterates
 * its rows. For every cell value it asks createValueAsLink whether the value counts as a link.
 * Filtering by result set name, and by 1-based row number, both end the walk early once satisfied.
 */
package com.ixretia.reporting.rendering;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.api.IDataExtractionTask;
import org.eclipse.birt.report.engine.api.IDataIterator;
import org.eclipse.birt.report.engine.api.IExtractionResults;
import org.eclipse.birt.report.engine.api.IResultMetaData;
import org.eclipse.birt.report.engine.api.IResultSetItem;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.rendering.DataExtractor;
import org.ixretia.reporting.rendering.DataRow;

public class DataExtractorImpl implements DataExtractor {
    /**
     * A null resultSetName takes every result set. A rowNumber of zero or less takes every row;
     * otherwise only that 1-based row of each chosen set is taken. A null locale leaves the task's
     * locale as it was, and any BirtException comes back wrapped in ReportingException.
     */
    public DataRow[] extractData(IDataExtractionTask deTask, String resultSetName, int rowNumber, Locale locale) throws ReportingException {
        if (locale != null) {
            deTask.setLocale(locale);
        }
        try {
            List resultSets = deTask.getResultSetList();

            // The list size is only an initial capacity: 1 when a single row is requested,
            // otherwise the number of result sets.
            List dataRows = new ArrayList(rowNumber > 0 ? 1 : resultSets.size());
            for (int i = 0; i < resultSets.size(); i++) {
                IResultSetItem resultSet = (IResultSetItem) resultSets.get(i);

                if (resultSetName == null || resultSetName.equals(resultSet.getResultSetName())) {
                    // The set must be selected before extract so that the extraction reads this
                    // result set and not another.
                    deTask.selectResultSet(resultSet.getResultSetName());

                    IExtractionResults extractionResults = deTask.extract();
                    IResultMetaData resultMetaData = extractionResults.getResultMetaData();

                    IDataIterator dataIterator = extractionResults.nextResultIterator();
                    int ri = 0;
                    while (dataIterator.next()) {
                        // ri counts rows from zero, so rowNumber 3 matches when ri is 2, the third
                        // row read.
                        if (rowNumber <= 0 || rowNumber == ri + 1) {
                            List dataCells = new ArrayList(resultMetaData.getColumnCount());
                            for (int ci = 0; ci < resultMetaData.getColumnCount(); ci++) {
                                String value = null;

                                // A null cell value stays null and is never marked as a link.
                                if (dataIterator.getValue(ci) != null) {
                                    value = dataIterator.getValue(ci).toString();
                                }
                                //check value is link
                                String link = createValueAsLink(value);
                                boolean isLink = false;
                                if (link != null) {
                                    isLink = true;
                                    value = link;
                                }
                                DataRow.Cell dataCell = new DataRow.Cell(resultMetaData.getColumnName(ci), resultMetaData.getColumnLabel(ci), resultMetaData.getColumnAlias(ci), ci + 1, value, isLink);
                                dataCells.add(dataCell);
                            }

                            DataRow dataRow = new DataRow(resultSet.getResultSetName(), ri + 1, (DataRow.Cell[]) dataCells.toArray(new DataRow.Cell[dataCells.size()]));
                            dataRows.add(dataRow);
                            // With a single row requested, the rest of the rows are left unread;
                            // the iterator is still closed below.
                            if (rowNumber > 0) {
                                break;
                            }
                        }

                        ri++;
                    }

                    dataIterator.close();

                    // With a name given, only the first result set of that name is read and later
                    // ones with the same name are skipped.
                    if (resultSetName != null) {
                        break;
                    }
                }
            }

            return (DataRow[]) dataRows.toArray(new DataRow[dataRows.size()]);
        } catch (BirtException e) {
            throw new ReportingException(e);
        }
    }

	protected String createValueAsLink(String value){
		if ( value == null) return null;
		if ( ! ( value.startsWith("http://") || value.startsWith("https://") ) ) return null;
		return value;	
	}
}
