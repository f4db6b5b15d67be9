/*
 * Declares storage for rendered reports and their images, addressed by report name and report id.
 * The image methods form a sequence: getImageID names an engine image, getImageStream opens a
 * stream for that id, and closeImageStream receives the same stream back when writing ends.
 */
package org.ixretia.reporting.rendering;

import java.io.OutputStream;
import java.util.Locale;
import java.util.Map;

import org.eclipse.birt.report.engine.api.IImage;
import org.ixretia.reporting.ReportingException;

public interface RenderingServiceStore
{
    boolean writeRenderedReport(String reportName, String reportId, Map properties, String baseURL,
            Locale locale, ReportOutput output) throws ReportingException;

    ReportOutput getRenderedReportOutput(String reportName, String reportId, Map parameters,
                                             String baseURL, Locale locale, String mimeType) throws ReportingException;

    String getImageID(String reportName, String reportId, IImage image) throws ReportingException;

    OutputStream getImageStream(String reportName, String reportId, String imageId, String mimeType)
            throws ReportingException;

    void closeImageStream(String reportName, String reportId, String imageId, OutputStream stream)
            throws ReportingException;
}
