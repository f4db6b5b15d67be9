/*
 * Loads a stored BIRT report document from a file named after the document in the configured
 * directory. The open stream is handed to the inherited stream-based load and closed afterwards.
 * Failures to open, read or close come back as ReportingException.
 */
package com.ixretia.reporting.rendering;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.eclipse.birt.report.engine.api.IReportDocument;
import org.ixretia.reporting.ReportingException;

public class FileReportDocumentLoader extends ReportDocumentLoaderImpl {
    private File directory;

    public File getDirectory() {
        return directory;
    }

    public void setDirectory(File directory) {
        this.directory = directory;
    }

    public IReportDocument load(String reportDefinitionName, String reportDocumentName) {
        try {
            // A missing file raises FileNotFoundException, which is caught below as an IOException
            // and wrapped.
            FileInputStream fileInput = new FileInputStream(new File(directory, reportDocumentName));
            try {
                // Closed only after load returns or fails, so the loaded document must not read
                // fileInput afterwards.
                return load(fileInput, reportDefinitionName, reportDocumentName);
            } finally {
                fileInput.close();
            }
        } catch (IOException e) {
            throw new ReportingException(e);
        }
    }
}
