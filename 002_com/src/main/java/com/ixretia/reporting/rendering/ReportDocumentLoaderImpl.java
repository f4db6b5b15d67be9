package com.ixretia.reporting.rendering;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import org.eclipse.birt.core.archive.FileArchiveReader;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.IReportDocument;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.rendering.ReportDocumentLoader;

/**
 * Abstract loader for report instance documents.
 */
public abstract class ReportDocumentLoaderImpl implements ReportDocumentLoader {

    /**
     * Report engine.
     */
    private IReportEngine reportEngine;

    /**
     * Temporary directory to store report documents.
     */
    private File tempDirectory;

    /**
     * Random generator.
     */
    private final Random random = new Random();

    /**
     * Returns report engine.
     *
     * @return report engine.
     */
    public IReportEngine getReportEngine() {
        return reportEngine;
    }

    /**
     * Sets report engine.
     *
     * @param reportEngine report engine.
     */
    public void setReportEngine(IReportEngine reportEngine) {
        this.reportEngine = reportEngine;
    }

    /**
     * Returns temporary directory path.
     *
     * @return directory.
     */
    public File getTempDirectory() {
        return tempDirectory;
    }

    /**
     * Sets temporary directory path.
     *
     * @param tempDirectory directory.
     */
    public void setTempDirectory(File tempDirectory) {
        this.tempDirectory = tempDirectory;
    }

    /**
     * Loads report document into report engine from input stream.
     *
     * @param input stream with data.
     * @param reportDefinitionName report definition name.
     * @param reportDocumentName report document name.
     * @return report document.
     */
    public IReportDocument load(InputStream input, String reportDefinitionName, String reportDocumentName) {

        // The stream is copied to a file because FileArchiveReader reads from a file path. The
        // input stream is not closed here and stays owned by the caller.
        final File tempFile = createTempFile(reportDocumentName);
        try {
            final FileOutputStream fileOutput = new FileOutputStream(tempFile);
            try {
                byte[] buffer = new byte[1024];
                int n;
                // Copies until read returns -1. A read of 0 bytes just writes nothing and continues.
                while ((n = input.read(buffer)) >= 0) {
                    fileOutput.write(buffer, 0, n);
                }
            } finally {
                fileOutput.close();
            }

            // Closing the archive reader deletes the temporary file, so the copy lives exactly as
            // long as the reader stays open.
            FileArchiveReader reader = new FileArchiveReader(tempFile.getAbsolutePath()) {

                public void close() throws IOException {
                    try {
                        super.close();
                    } finally {
                        tempFile.delete();
                    }
                }
            };
            // Passing the custom reader lets the document work from the temporary copy rather than
            // from the original stream.
            return reportEngine.openReportDocument(reportDocumentName, reader, null);
        } catch (EngineException e) {
            throw new ReportingException(e);
        } catch (IOException e) {
            tempFile.delete();
            throw new ReportingException(e);
        }
    }

    private File createTempFile(String initialName) {
        // The extra 25 characters of capacity leave room for the thread hash and random suffixes.
        StringBuffer buffer = new StringBuffer(initialName.length() + 25);
        // Names look like "sales-12345-42": document name, thread hash code, then a random number
        // below 10000.
        buffer.append(initialName).append('-').append(Thread.currentThread().hashCode())
                .append('-').append(random.nextInt(10000));
        File tempFile = new File(tempDirectory, buffer.toString());
        // On a name clash, more random digits are appended, e.g. "sales-12345-42" becomes
        // "sales-12345-427". The file itself is not created here.
        synchronized (this) {
            while (tempFile.exists()) {
                buffer.append(random.nextInt(10000));
                tempFile = new File(tempDirectory, buffer.toString());
            }
        }
        return tempFile;
    }
}
