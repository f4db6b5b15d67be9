/*
 * Declares a destination that hands out a stream per MIME type and takes it back for closing.
 */
package org.ixretia.reporting.rendering;

import java.io.OutputStream;

import org.ixretia.reporting.ReportingException;

public interface ReportOutput
{
    public OutputStream getReportStream(String mimeType) throws ReportingException;

    public void closeReportStream(OutputStream stream) throws ReportingException;
}
