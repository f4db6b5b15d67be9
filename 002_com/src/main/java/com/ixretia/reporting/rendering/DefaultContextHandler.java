/*
 * Prepares a BIRT render task by making sure it has render options, creating HTML options when
 * none are set. It then installs the configured action handler under the actionHandler option. The
 * supportedImages string is only held here, for subclasses to pass to their format-specific render
 * options.
 */
package com.ixretia.reporting.rendering;

import java.util.Map;

import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.IHTMLActionHandler;
import org.eclipse.birt.report.engine.api.IRenderOption;
import org.eclipse.birt.report.engine.api.IRenderTask;
import org.ixretia.reporting.rendering.RenderingContextHandlerBase;

public class DefaultContextHandler extends RenderingContextHandlerBase {
    private IHTMLActionHandler actionHandler;
    private String supportedImages;

    public IHTMLActionHandler getActionHandler() {
        return actionHandler;
    }

    public void setActionHandler(IHTMLActionHandler actionHandler) {
        this.actionHandler = actionHandler;
    }

    public String getSupportedImages() {
        return supportedImages;
    }

    public void setSupportedImages(String supportedImages) {
        this.supportedImages = supportedImages;
    }

    public void setupContext(IRenderTask renderTask, Map appContext) {
        IRenderOption options = renderTask.getRenderOption();
        // Subclasses call this first and then read getRenderOption again, relying on it being
        // non-null after this setup.
        if (options == null) {
            options = new HTMLRenderOption();

            renderTask.setRenderOption(options);
        }

        options.setOption("actionHandler", actionHandler);
    }
}
