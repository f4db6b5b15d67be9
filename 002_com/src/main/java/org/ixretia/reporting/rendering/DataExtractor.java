package org.ixretia.reporting.rendering;

import java.util.Locale;

import org.eclipse.birt.report.engine.api.IDataExtractionTask;
import org.ixretia.reporting.ReportingException;

/**
 * Turns one result set of a data extraction task into DataRow objects, so callers can read cells
 * by column name, label or alias.
 */
public interface DataExtractor
{
    /**
     *
     * @param task extraction task
     * @param resultSetName name of result set to extract data from
     * @param firstRowNumber number of first row to extract data from (counting from zero)
     * @param locale locale to be used by data extractor (in formatting appropriate number and date conversions)
     * @return extracted rows
     * @throws ReportingException
     */
    DataRow[] extractData(IDataExtractionTask task, String resultSetName, int firstRowNumber, Locale locale)
            throws ReportingException;
}
