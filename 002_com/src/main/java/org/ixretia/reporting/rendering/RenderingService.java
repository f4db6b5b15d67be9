/*
 * Declares the rendering entry point: it exposes the report engine, document loader, default
 * context handler, supported and default renderers and a data extractor. It also offers a render
 * call and two extraction calls, all addressed by report and document names.
 */
package org.ixretia.reporting.rendering;

import java.util.Locale;
import java.util.Map;

import org.eclipse.birt.report.engine.api.IReportEngine;
import org.ixretia.reporting.ReportingException;

public interface RenderingService
{
    IReportEngine getReportEngine();

    ReportDocumentLoader getLoader();

    RenderingContextHandler getDefaultContextHandler();

    RendererInfo[] getSupportedRenderers();

    RendererInfo getDefaultRenderer();

    DataExtractor getDataExtractor();

    void render(String reportName, String documentName, String mimeType,
                        Map parameters, ReportOutput output, String baseUrl, Locale locale) throws ReportingException;

    DataRow[] extractData(String reportName, String documentName, String resultSetName, Locale locale)
            throws ReportingException;

    DataRow extractDataRow(String reportName, String documentName, String id, Locale locale)
            throws ReportingException;
}
