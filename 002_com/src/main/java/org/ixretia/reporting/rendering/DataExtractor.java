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
     * @param rowNumber number of the one row to extract (counting from one), zero or less for all rows
     * @param locale locale to be used by data extractor (in formatting appropriate number and date conversions)
     * @return extracted rows
     * @throws ReportingException
     */
    DataRow[] extractData(IDataExtractionTask task, String resultSetName, int rowNumber, Locale locale)
            throws ReportingException;
}
