/*
 * Extends the default render setup for HTML output. After the parent installs the action handler,
 * it adds the image handler and the report name as the HTML title. It then sets options driven by
 * the rendering parameters in the app context. Finally it puts an HTMLRenderOption carrying the
 * supported image formats into the app context under HTML_RENDER_CONTEXT.
 */
package com.ixretia.reporting.rendering;

import java.util.Map;

import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.IHTMLImageHandler;
import org.eclipse.birt.report.engine.api.IRenderOption;
import org.eclipse.birt.report.engine.api.IRenderTask;
import org.ixretia.reporting.ReportingException;

public class HTMLContextHandler extends DefaultContextHandler {
    private IHTMLImageHandler imageHandler;

    public IHTMLImageHandler getImageHandler() {
        return imageHandler;
    }

    public void setImageHandler(IHTMLImageHandler imageHandler) {
        this.imageHandler = imageHandler;
    }

    public void setupContext(IRenderTask renderTask, Map appContext) {
        super.setupContext(renderTask, appContext);

        // Non-null here because the parent setup creates HTML options when the task has none.
        IRenderOption options = renderTask.getRenderOption();
        options.setOption("imageHandler", imageHandler);
        options.setOption("htmlTitle", renderTask.getReportRunnable().getReportName());

        try {
            // custom.renderingParameters must be present as a Map, since it is read without a null
            // check. html-embedding is converted to a boolean by BIRT, and true switches output to
            // HTMLNoCSS. A failed conversion surfaces as ReportingException.
            Map renderingParameters = (Map) appContext.get("custom.renderingParameters");

            Object isEmbedded = renderingParameters.get("html-embedding");
            if (isEmbedded != null && DataTypeUtil.toBoolean(isEmbedded)) {
                options.setOption("HTMLType", "HTMLNoCSS");
            }

            String target = (String) renderingParameters.get("anchor-forced-target");
            if (target != null) {
                options.setOption("anchorForcedTarget", target);
            }
        } catch (BirtException e) {
            throw new ReportingException(e);
        }

        HTMLRenderOption htmlRenderOption = new HTMLRenderOption();
        htmlRenderOption.setSupportedImageFormats(getSupportedImages());

        appContext.put("HTML_RENDER_CONTEXT", htmlRenderOption);
    }
}
