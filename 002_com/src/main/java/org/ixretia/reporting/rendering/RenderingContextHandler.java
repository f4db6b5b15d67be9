/*
 * Declares a named handler, tied to a MIME type, that fills a render task's context map before
 * rendering; the constants, all prefixed "custom.", name report definition, document, rendering
 * parameter and base URL values.
 */
package org.ixretia.reporting.rendering;

import java.util.Map;

import org.eclipse.birt.report.engine.api.IRenderTask;
import org.ixretia.reporting.ReportingException;

public interface RenderingContextHandler
{
    String CONTEXT_REPORT_DEFINITION_NAME = "custom.reportDefinitionName";
    String CONTEXT_REPORT_DOCUMENT_NAME = "custom.reportDocumentName";
    String CONTEXT_RENDERING_PARAMETERS = "custom.renderingParameters";
    String CONTEXT_BASE_URL = "custom.baseURL";

    public String getName();

    public String getMIMEType();

    public void setupContext(IRenderTask renderTask, Map context) throws ReportingException;
}
