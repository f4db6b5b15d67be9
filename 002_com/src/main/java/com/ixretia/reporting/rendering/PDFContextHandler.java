/*
 * Sets up PDF rendering by running the default action-handler setup first. It then puts PDF
 * options that embed fonts and carry the configured supported image formats into the task's own
 * app context under PDF_RENDER_CONTEXT.
 */
package com.ixretia.reporting.rendering;

import java.util.Map;

import org.eclipse.birt.report.engine.api.IRenderTask;
import org.eclipse.birt.report.engine.api.PDFRenderOption;

public class PDFContextHandler extends DefaultContextHandler {
    public void setupContext(IRenderTask renderTask, Map appContext) {
        super.setupContext(renderTask, appContext);

        PDFRenderOption pdfRenderOption = new PDFRenderOption();
        pdfRenderOption.setEmbededFont(true);
        pdfRenderOption.setSupportedImageFormats(getSupportedImages());

        renderTask.getAppContext().put("PDF_RENDER_CONTEXT", pdfRenderOption);
    }
}
