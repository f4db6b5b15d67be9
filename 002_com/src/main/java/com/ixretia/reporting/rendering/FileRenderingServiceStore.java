/*
 * Keeps images produced during rendering as files in one configured directory; rendered report
 * output is not stored. writeRenderedReport always returns false and getRenderedReportOutput
 * always returns null. getImageID derives a file name from the document name, image ID and
 * extension. getImageStream opens a file of that name in the directory and closeImageStream closes
 * it. The report definition name and MIME type are not used.
 */
package com.ixretia.reporting.rendering;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Map;

import org.eclipse.birt.report.engine.api.IImage;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.rendering.RenderingServiceStore;
import org.ixretia.reporting.rendering.ReportOutput;

public class FileRenderingServiceStore implements RenderingServiceStore {
    private File directory;

    public File getDirectory() {
        return directory;
    }

    public void setDirectory(File directory) {
        this.directory = directory;
    }

    public boolean writeRenderedReport(String reportDefinitionName, String reportDocumentName,
                                       Map renderingParameters, String baseURL, Locale locale, ReportOutput reportOutput)
            throws ReportingException {
        return false;
    }

    public ReportOutput getRenderedReportOutput(String reportDefinitionName, String reportDocumentName,
            Map renderingParameters, String baseURL, Locale locale, String mimeType) throws ReportingException {
        return null;
    }

    /**
     * Keeps only the text after the last '/', or after the last '\\' when there is no '/'. The
     * extension is appended exactly as given with no separator added, and the document name plus
     * '.' goes in front. Example: document doc1, ID img/c1 and extension .png give doc1.c1.png.
     */
    public String getImageID(String reportDefinitionName, String reportDocumentName, IImage image) {
        String imageURI = image.getID();

        int slash = imageURI.lastIndexOf('/');
        if (slash == -1) {
            slash = imageURI.lastIndexOf('\\');
        }
        if (slash != -1) {
            imageURI = imageURI.substring(slash + 1);
        }

        if (image.getExtension() != null) {
            imageURI = imageURI + image.getExtension();
        }

        return reportDocumentName + '.' + imageURI;
    }

    public OutputStream getImageStream(String reportDefinitionName, String reportDocumentName, String imageID,
            String mimeType) {
        try {
            // FileOutputStream creates the file or truncates an existing one of the same name; a
            // null directory puts it relative to the working directory.
            return new FileOutputStream(new File(directory, imageID));
        } catch (FileNotFoundException e) {
            throw new ReportingException(e);
        }
    }

    public void closeImageStream(String reportDefinitionName, String reportDocumentName, String imageID, OutputStream imageStream) {
        try {
            // The stream must be the one returned by getImageStream; close failures are wrapped in
            // ReportingException.
            imageStream.close();
        } catch (IOException e) {
            throw new ReportingException(e);
        }
    }
}
