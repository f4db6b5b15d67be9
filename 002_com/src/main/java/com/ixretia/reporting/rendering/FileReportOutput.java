/*
 * Gives rendered report output a file in the configured directory. The file is named from the
 * document name plus an extension taken from the MIME type. Callers open a stream with
 * getReportStream and hand it back to closeReportStream, and I/O failures become
 * ReportingException.
 */
package com.ixretia.reporting.rendering;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.rendering.ReportOutput;

public class FileReportOutput implements ReportOutput {
    private File directory;
    private String reportDocumentName;

    public File getDirectory() {
        return directory;
    }

    public void setDirectory(File directory) {
        this.directory = directory;
    }

    public String getReportDocumentName() {
        return reportDocumentName;
    }

    public void setReportDocumentName(String reportDocumentName) {
        this.reportDocumentName = reportDocumentName;
    }

    public OutputStream getReportStream(String mimeType) {
        try {
            return new FileOutputStream(new File(directory, reportDocumentName + '.' + getExtension(mimeType)));
        } catch (FileNotFoundException e) {
            throw new ReportingException(e);
        }
    }

    public void closeReportStream(OutputStream reportStream) {
        try {
            reportStream.close();
        } catch (IOException e) {
            throw new ReportingException(e);
        }
    }

    /**
     * Takes the text after the last '/', e.g. application/pdf gives pdf, so doc1 is written to
     * doc1.pdf. A type with no '/' is used whole because lastIndexOf returns -1.
     */
    private static String getExtension(String mimeType) {
        int slash = mimeType.lastIndexOf('/');

        return mimeType.substring(slash + 1);
    }
}
