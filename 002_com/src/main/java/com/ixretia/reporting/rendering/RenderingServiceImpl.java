package com.ixretia.reporting.rendering;

import com.ixretia.reporting.localization.L10nRendering;
import com.ixretia.reporting.tools.Profiler;

import java.io.OutputStream;
import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.IDataExtractionTask;
import org.eclipse.birt.report.engine.api.IRenderTask;
import org.eclipse.birt.report.engine.api.IReportDocument;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.springframework.aop.framework.AopContext;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.rendering.DataExtractor;
import org.ixretia.reporting.rendering.DataRow;
import org.ixretia.reporting.rendering.RendererInfo;
import org.ixretia.reporting.rendering.RenderingContextHandler;
import org.ixretia.reporting.rendering.RenderingService;
import org.ixretia.reporting.rendering.RenderingServiceStore;
import org.ixretia.reporting.rendering.ReportDocumentLoader;
import org.ixretia.reporting.rendering.ReportOutput;

/**
 * <p>Implementation of {@link RenderingService} for BIRT reports. Handles default rendering
 * parameters from BIRT report designer and few extra custom rendering parameters listed below.</p>
 *
 * <p>Rendering parameters from BIRT:</p>
 * <ul>
 *   <li><b><i>page</i></b> (integer) - number of rendered page</li>
 * </ul>
 *
 * <p>Extra custom rendering parameters:</p>
 * <ul>
 *   <li><b><i>context-handler</i></b> (string) - name of context handler to use.</li>
 * </ul>
 *
 * @see RenderingService
 */
public class RenderingServiceImpl implements RenderingService {

    private final static Log logger = LogFactory.getLog(RenderingServiceImpl.class);

    /**
     * Report engine.
     */
    private IReportEngine reportEngine;

    /**
     * Loader for report design and instance documents.
     */
    private ReportDocumentLoader loader;

    /**
     * Report stores.
     */
    private RenderingServiceStore store;

    /**
     * Name => RenderingContextHandler
     */
    private Map contextHandlers = new HashMap();

    /**
     * MIME type => RenderingContextHandler
     */
    private Map mimeContextHandlers = new HashMap();

    /**
     * MIME type => RendererInfo
     */
    private Map renderers = new HashMap();

    /**
     * Default context handler.
     */
    private RenderingContextHandler defaultContextHandler;

    /**
     * Default MIME type to render for no-type requests.
     */
    private String defaultMIMEType;

    /**
     * Unsupported MIME types (available from BIRT report engine).
     */
    private Set unsupportedMIMETypes;

    /**
     * Data extractor.
     */
    private DataExtractor dataExtractor;

    /**
     * Profiler.
     */
    private Profiler profiler;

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
     * Returns report loader.
     *
     * @return report loader.
     */
    public ReportDocumentLoader getLoader() {
        return loader;
    }

    /**
     * Sets report loader.
     *
     * @param loader report loader.
     */
    public void setLoader(ReportDocumentLoader loader) {
        this.loader = loader;
    }

    /**
     * Returns report store.
     *
     * @return report store.
     */
    public RenderingServiceStore getStore() {
        return store;
    }

    /**
     * Sets report store.
     *
     * @param store report store.
     */
    public void setStore(RenderingServiceStore store) {
        this.store = store;
    }

    /**
     * Returns context handler by name.
     *
     * @param name context handler's name.
     * @return context handler.
     */
    public RenderingContextHandler getContextHandler(String name) {
        return (RenderingContextHandler) contextHandlers.get(name);
    }

    /**
     * Registers new context handler or replaces existing with same name.
     *
     * @param contextHandler context handler to register.
     * @return old context handler or null.
     */
    public RenderingContextHandler addContextHandler(RenderingContextHandler contextHandler) {

        logger.debug("Registering context handler: " + contextHandler.getName());

        // A handler with a MIME type becomes the handler for that type's renderer. Renderers built
        // by init() only see handlers registered before it ran, so a later registration must
        // update the existing RendererInfo here.
        if (contextHandler.getMIMEType() != null) {
            mimeContextHandlers.put(contextHandler.getMIMEType(), contextHandler);
            RendererInfo rendererInfo = (RendererInfo) renderers.get(contextHandler.getMIMEType());
            if (rendererInfo != null) {
                rendererInfo.setContextHandler(contextHandler);
            }
        }

        // Replaces any handler with the same name and returns the replaced one, or null if there
        // was none.
        return (RenderingContextHandler) contextHandlers.put(contextHandler.getName(), contextHandler);

    }

    /**
     * Unregisters context handler with specified name.
     *
     * @param name name of context handler to unregister.
     * @return removed context handler or null if context handler not found.
     */
    public RenderingContextHandler removeContextHandler(String name) {

        logger.debug("Unregistering context handler: " + name);

        RenderingContextHandler contextHandler = (RenderingContextHandler) contextHandlers.remove(name);

        // After removal, the renderer for that MIME type falls back to the default handler rather
        // than keeping the removed one.
        if ((contextHandler != null) && (contextHandler.getMIMEType() != null)) {
            mimeContextHandlers.remove(contextHandler.getMIMEType());
            RendererInfo rendererInfo = (RendererInfo) renderers.get(contextHandler.getMIMEType());
            if (rendererInfo != null) {
                rendererInfo.setContextHandler(defaultContextHandler);
            }
        }

        return contextHandler;

    }

    /**
     * Returns default context handler.
     *
     * @return default context handler.
     */
    public RenderingContextHandler getDefaultContextHandler() {
        return defaultContextHandler;
    }

    /**
     * Sets default context handler.
     *
     * @param defaultContextHandler default context handler.
     */
    public void setDefaultContextHandler(RenderingContextHandler defaultContextHandler) {
        this.defaultContextHandler = defaultContextHandler;
    }

    /**
     * The returned array is a new snapshot of the registered renderers. Its order follows the
     * HashMap and is not defined.
     */
    public RendererInfo[] getSupportedRenderers() {
        Collection renderersCollection = renderers.values();
        return (RendererInfo[]) renderersCollection.toArray(new RendererInfo[renderersCollection.size()]);
    }

    public RendererInfo getDefaultRenderer() {
        // Returns null when no renderer is registered for the default MIME type, for example when
        // init() has not run yet.
        return (RendererInfo) renderers.get(defaultMIMEType);
    }

    /**
     * Returns default MIME type to render for no-type requests.
     *
     * @return default MIME type to render for no-type requests.
     */
    public String getDefaultMIMEType() {
        return defaultMIMEType;
    }

    /**
     * Sets default MIME type to render for no-type requests.
     *
     * @param defaultMIMEType default MIME type to render for no-type requests.
     */
    public void setDefaultMIMEType(String defaultMIMEType) {

        // This setter and setUnsupportedMIMETypes each check against the other's value, so
        // whichever is set second is the one validated.
        if ((unsupportedMIMETypes != null) && unsupportedMIMETypes.contains(defaultMIMEType)) {
            throw new ReportingException(new L10nRendering("RenderingServiceImpl-excluded-default-mime").arg(defaultMIMEType));
        }

        this.defaultMIMEType = defaultMIMEType;
    }

    /**
     * Returns unsupported MIME types (available from BIRT report engine).
     *
     * @return unsupported MIME types.
     */
    public Set getUnsupportedMIMETypes() {
        return unsupportedMIMETypes;
    }

    /**
     * Sets unsupported MIME types (available from BIRT report engine).
     *
     * @param unsupportedMIMETypes unsupported MIME types.
     */
    public void setUnsupportedMIMETypes(Set unsupportedMIMETypes) {

        // The set must not be null here, because contains is called on it before the assignment.
        if (unsupportedMIMETypes.contains(defaultMIMEType)) {
            throw new ReportingException(new L10nRendering("RenderingServiceImpl-excluded-default-mime").arg(defaultMIMEType));
        }

        this.unsupportedMIMETypes = unsupportedMIMETypes;
    }

    /**
     * Returns data extractor instance.
     *
     * @return data extractor or null if not set.
     */
    public DataExtractor getDataExtractor() {
        return dataExtractor;
    }

    /**
     * Sets data extractor instance.
     *
     * @param dataExtractor data extractor to set.
     */
    public void setDataExtractor(DataExtractor dataExtractor) {
        this.dataExtractor = dataExtractor;
    }

    /**
     * Returns profiler instance.
     *
     * @return profiler or null if not set.
     */
    public Profiler getProfiler() {
        return profiler;
    }

    /**
     * Sets profiler.
     *
     * @param profiler profiler to set.
     * @see Profiler
     */
    public void setProfiler(Profiler profiler) {
        this.profiler = profiler;
    }

    /**
     * Initializes RenderingService: registers a renderer for each supported MIME type.
     */
    public void init() {
        // Run init() after the engine, the unsupported types and the default handler are set.
        // Renderers are keyed by MIME type, so if two formats map to one MIME type, the later
        // format replaces the earlier.
        String[] supportedFormats = reportEngine.getSupportedFormats();
        for (int i = 0; i < supportedFormats.length; ++i) {
            String format = supportedFormats[i];
            String mimeType = reportEngine.getMIMEType(format);

            if ((unsupportedMIMETypes == null)
                    || (!unsupportedMIMETypes.contains(mimeType))) {

                // Uses a handler registered for this MIME type if there is one, otherwise the
                // default handler, which may itself be null.
                RenderingContextHandler contextHandler = (RenderingContextHandler) mimeContextHandlers.get(mimeType);
                if (contextHandler == null) {
                    contextHandler = defaultContextHandler;
                }

                renderers.put(mimeType, new RendererInfo(format, mimeType, contextHandler));
            }
        }

    }

    public void render(String reportDefinitionName, String reportDocumentName, String mimeType,
                       Map renderingParameters, ReportOutput output, String baseURL, Locale locale) {

        if (renderingParameters == null) {
            renderingParameters = new HashMap();
        }

        if (locale == null) {
            locale = Locale.getDefault();
        }

        if (mimeType == null) {
            mimeType = defaultMIMEType;
        }

        RendererInfo rendererInfo = (RendererInfo) renderers.get(mimeType);
        if (rendererInfo == null) {
            throw new ReportingException(
                    new L10nRendering("RenderingServiceImpl-unsupported-mime").arg(mimeType)
            );
        }

        logger.debug("Rendering " + reportDefinitionName + '/' + reportDocumentName + " to " + mimeType);

        if ((baseURL != null) && !baseURL.endsWith("/")) {
            baseURL = baseURL + '/';
        }

        try {
            // Returns true when a cached rendering was already written to the caller's output, in
            // which case nothing is rendered.
            if (!store.writeRenderedReport(reportDefinitionName, reportDocumentName, renderingParameters,
                    baseURL, locale, output)) {

                // rendered report is not in the store - have to render...

                ReportOutput renderedOutput = store.getRenderedReportOutput(reportDefinitionName, reportDocumentName,
                        renderingParameters, baseURL, locale, mimeType);

                boolean reportIsStored = true;
                // A null store output means this rendering is not cached, so BIRT writes straight
                // into the caller's output.
                if (renderedOutput == null) {
                    // output report directly
                    reportIsStored = false;
                    renderedOutput = output;
                }

                logger.debug("First rendering...");
                // The call goes through the Spring proxy so that advice on renderAndStoreReport
                // applies; a plain this-call would bypass it. The proxy must be exposed, or
                // AopContext throws IllegalStateException. It must also be class-based for this
                // cast to work, because a JDK interface proxy cannot be cast to
                // RenderingServiceImpl.
                RenderingServiceImpl txProxy = (RenderingServiceImpl) AopContext.currentProxy();
                txProxy.renderAndStoreReport(reportDefinitionName, reportDocumentName, rendererInfo,
                        renderingParameters, renderedOutput, baseURL, locale);

                // The report was rendered into the store, so it is read back from there into the
                // caller's output. The result of this second write is not checked.
                if (reportIsStored) {
                    // write the freshly stored report to the caller's output
                    store.writeRenderedReport(reportDefinitionName, reportDocumentName, renderingParameters,
                            baseURL, locale, output);
                }
            } else {
                logger.debug("Report was taken from the DB cache");
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new ReportingException(e);
        } finally {
            logger.debug("Rendering is finished");
        }

    }

    /**
     * This method is public so the proxy in render() can intercept it. The output stream is opened
     * and closed here, and the caller keeps owning the ReportOutput.
     */
    public void renderAndStoreReport(String reportDefinitionName, String reportDocumentName, RendererInfo rendererInfo,
                                     Map renderingParameters, ReportOutput output, String baseURL, Locale locale)
            throws EngineException {

        IReportDocument reportDocument = null;
        IRenderTask renderTask = null;
        OutputStream reportStream = null;
        try {

            // Profiler.leave in the finally block pairs with this call even when loading or
            // rendering fails.
            Profiler.enter(profiler, reportDefinitionName, "BIRT rendering");

            reportDocument = loader.load(reportDefinitionName, reportDocumentName);
            renderTask = reportEngine.createRenderTask(reportDocument);
            // A fresh app context must be in place before setupContextHandler, which puts its
            // entries into it.
            renderTask.setAppContext(new HashMap());
            setupContextHandler(renderTask, reportDefinitionName, reportDocumentName, rendererInfo,
                    renderingParameters, baseURL);

            if (locale != null) {
                renderTask.setLocale(locale);
            }

            Object pageNumberObj = renderingParameters.get("page");
            if (pageNumberObj != null) {
                // Accepts any value DataTypeUtil can convert to an integer, e.g. "3" or Integer 3
                // both render page 3.
                renderTask.setPageNumber(DataTypeUtil.toIntegerValue(pageNumberObj).intValue());
            }

            renderTask.getRenderOption().setOutputFormat(rendererInfo.getFormat());

            reportStream = output.getReportStream(rendererInfo.getMIMEType());
            renderTask.getRenderOption().setOutputStream(reportStream);

            renderTask.render();

        } finally {

            // Each resource is released only if it was obtained, so a failure partway through
            // closes just what was opened.
            Profiler.leave(profiler, reportDefinitionName, "BIRT rendering");

            if (reportDocument != null) {
                reportDocument.close();
            }
            if (reportStream != null) {
                output.closeReportStream(reportStream);
            }
            if (renderTask != null) {
                renderTask.close();
            }
        }
    }

    /**
     * Setups rendering context.
     *
     * @param renderTask           render task.
     * @param reportDefinitionName report definition name.
     * @param reportDocumentName   report document name.
     * @param rendererInfo         renderer.
     * @param renderingParameters  rendering parameters.
     * @param baseURL              base URL to use for resource resolution.
     */
    private void setupContextHandler(IRenderTask renderTask, String reportDefinitionName, String reportDocumentName, RendererInfo rendererInfo,
                                     Map renderingParameters, String baseURL) {

        String contextHandlerName = (String) renderingParameters.get("context-handler");

        RenderingContextHandler contextHandler;
        if (contextHandlerName != null) {
            // An explicit handler name overrides the renderer's handler. An unknown name fails
            // instead of falling back to the default.
            contextHandler = (RenderingContextHandler) contextHandlers.get(contextHandlerName);
            if (contextHandler == null) {
                throw new ReportingException(new L10nRendering("RenderingServiceImpl-unknown-context-handler").arg(contextHandlerName));
            }
        } else {
            contextHandler = rendererInfo.getContextHandler();
        }

        // With no handler at all, none of the custom.* entries are put into the app context.
        if (contextHandler != null) {

            renderTask.getAppContext().put("custom.reportDefinitionName", reportDefinitionName);
            renderTask.getAppContext().put("custom.reportDocumentName", reportDocumentName);
            renderTask.getAppContext().put("custom.renderingParameters", renderingParameters);
            if (baseURL != null) {
                // URI.create throws IllegalArgumentException if the base URL is not a valid URI.
                renderTask.getAppContext().put("custom.baseURL", URI.create(baseURL));
            }

            logger.debug("Setting rendering context with handler: " + contextHandler.getName());
            contextHandler.setupContext(renderTask, renderTask.getAppContext());
        }
    }

    public DataRow[] extractData(String reportDefinitionName, String reportDocumentName, String resultSet, Locale locale) throws ReportingException {

        logger.debug("Extracting data from " + reportDefinitionName + '/' + reportDocumentName + " (result set = " + resultSet + ')');

        // The document is loaded outside the try block. If loading fails there is nothing to
        // close; if creating the task fails, the document is still closed.
        IReportDocument reportDocument = loader.load(reportDefinitionName, reportDocumentName);
        IDataExtractionTask deTask = null;
        try {
            deTask = reportEngine.createDataExtractionTask(reportDocument);
            // Passes -1 as the row number, unlike extractDataRow, which passes the row number
            // taken from its DataRow.
            return dataExtractor.extractData(deTask, resultSet, -1, locale);
        } finally {
            if (deTask != null) {
                deTask.close();
            }
            reportDocument.close();
            logger.debug("Extracting is finished");
        }
    }

    public DataRow extractDataRow(String reportDefinitionName, String reportDocumentName, String rowID, Locale locale)
            throws ReportingException {

        logger.debug("Extracting data row from " + reportDefinitionName + '/' + reportDocumentName + " (row = " + rowID + ')');

        IReportDocument reportDocument = loader.load(reportDefinitionName, reportDocumentName);
        IDataExtractionTask deTask = null;

        try {
            deTask = reportEngine.createDataExtractionTask(reportDocument);
            // The result set and row number passed to the extractor come from the DataRow built
            // from rowID.
            DataRow dataRow = new DataRow(rowID, null);
            DataRow[] dataRows = dataExtractor.extractData(deTask, dataRow.getResultSet(), dataRow.getRowNumber(), locale);
            // Only the first extracted row is returned. No rows gives null.
            return dataRows != null && dataRows.length > 0 ? dataRows[0] : null;
        } catch (Exception e) {
            // Any failure is logged and returns null, as a missing row does.
            logger.error(new L10nRendering("RenderingServiceImpl-extract-row-error").arg(rowID), e);
            return null;
        } finally {
            if (deTask != null) {
                deTask.close();
            }
            reportDocument.close();
            logger.debug("Extracting is finished");
        }
    }
}
