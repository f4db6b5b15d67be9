/*
 * Declares how report documents are opened through the report engine, either by report and
 * document name or from a supplied input stream, with a temporary directory exposed alongside.
 */
package org.ixretia.reporting.rendering;

import java.io.File;
import java.io.InputStream;

import org.eclipse.birt.report.engine.api.IReportDocument;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.ixretia.reporting.ReportingException;

public interface ReportDocumentLoader
{
    IReportEngine getReportEngine();

    File getTempDirectory();

    IReportDocument load(String reportName, String documentName) throws ReportingException;

    IReportDocument load(InputStream inputStream, String reportName, String documentName)
            throws ReportingException;
}
