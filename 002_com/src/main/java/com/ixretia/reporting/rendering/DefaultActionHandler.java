/*
 * Turns BIRT report actions into HTML link targets. getURL sends bookmarks to '#' anchors and
 * hyperlinks through makeHyperLink. Drill-throughs go through makeDrillThroughLink and then
 * makeHyperLink. A drill-through target comes from the reportURIs map by report name, or else from
 * reportURIPattern with %report% replaced; the action's parameter bindings are then appended as a
 * URL-encoded query. makeHyperLink keeps urn:ixretia2: links as they are and hands the rest to
 * addContext. addContext either resolves them against the custom.baseURL in the report's app
 * context or prefixes root paths with the embedding context or base path.
 */
package com.ixretia.reporting.rendering;

import com.ixretia.reporting.localization.L10nRendering;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.birt.report.engine.api.IAction;
import org.eclipse.birt.report.engine.api.IHTMLActionHandler;
import org.eclipse.birt.report.engine.api.script.IReportContext;
import org.eclipse.birt.report.model.api.util.ParameterValidationUtil;

public class DefaultActionHandler implements IHTMLActionHandler {
    private static final Log logger = LogFactory.getLog(DefaultActionHandler.class);

    public static final String URN_IXRETIA2 = "urn:ixretia2:";
    public static final String URN_IXRETIA3 = "urn:ixretia3:";

    private static final String REPORT_VAR = "%report%";
    private static final String UNKNOWN_URI = "unknown-uri";

    private static final String PARAMETER_ENCODING = "UTF-8";

    /**
     * When true, addContext resolves links to full URIs against the base URL; when false it only
     * prefixes root-relative paths.
     */
    private boolean absoluteLinks;
    /**
     * Fallback drill-through template, used only when reportURIs has no entry for the report;
     * every %report% is replaced by the report name.
     */
    private String reportURIPattern;
    /**
     * Maps report names to drill-through URIs and is consulted before the pattern; a null map is
     * treated as having no entries.
     */
    private Map reportURIs;

    public boolean isAbsoluteLinks() {
        return absoluteLinks;
    }

    public void setAbsoluteLinks(boolean absoluteLinks) {
        this.absoluteLinks = absoluteLinks;
    }

    public String getReportURIPattern() {
        return reportURIPattern;
    }

    public void setReportURIPattern(String reportURIPattern) {
        this.reportURIPattern = reportURIPattern;
    }

    public Map getReportURIs() {
        return reportURIs;
    }

    public void setReportURIs(Map reportURIs) {
        this.reportURIs = reportURIs;
    }

    /**
     * Only an IReportContext gets a link; any other context type, or null, gives null.
     */
    public String getURL(IAction actionDefn, Object context) {
        if (context instanceof IReportContext) {
            return getURL(actionDefn, (IReportContext) context);
        } else {
            return null;
        }
    }

    public String getURL(IAction actionDefn, IReportContext context) {
        if (actionDefn == null || context == null) {
            return null;
        } else {
            // Bookmarks without an action string and action types other than the three handled
            // here give null.
            if (actionDefn.getType() == IAction.ACTION_BOOKMARK) {
                if (actionDefn.getActionString() != null) {
                    return '#' + actionDefn.getActionString();
                }
            } else if (actionDefn.getType() == IAction.ACTION_HYPERLINK) {
                return makeHyperLink(actionDefn.getActionString(), context);
            } else if (actionDefn.getType() == IAction.ACTION_DRILLTHROUGH) {
                // The unknown-uri placeholder also passes through makeHyperLink. In absolute mode
                // with a base URL it is resolved against that base; in relative mode it is
                // returned unchanged because it does not start with '/'.
                String uri = makeDrillThroughLink(actionDefn, context);
                return makeHyperLink(uri, context);
            }
            return null;
        }
    }

    /**
     * uri must not be null. urn:ixretia2: links pass through untouched; everything else,
     * including urn:ixretia3:, goes through addContext.
     */
    protected String makeHyperLink(String uri, IReportContext context) {
        if (uri.startsWith(URN_IXRETIA2)) {
            return uri;
        } else {
            return addContext(uri, context);
        }
    }

    protected String addContext(String uri, IReportContext context) {
        URI baseURL = (URI) context.getAppContext().get("custom.baseURL");

        if (absoluteLinks) {
            if (baseURL != null) {
                uri = baseURL.resolve(uri).toString();
            }
        } else {
            Map renderingParameters = (Map) context.getAppContext().get("custom.renderingParameters");
            String embeddingContext = (String) renderingParameters.get("html-embedding-context");

            // Only root-relative paths are rewritten, and the embedding context takes precedence
            // over the base URL path. The trailing-slash check avoids a doubled '/': both /portal/
            // and /portal with /r/x give /portal/r/x.
            if (uri.startsWith("/")) {
                if (embeddingContext != null) {
                    if (embeddingContext.endsWith("/")) {
                        uri = embeddingContext + uri.substring(1);
                    } else {
                        uri = embeddingContext + uri;
                    }
                } else if (baseURL != null) {
                    if (baseURL.getPath().endsWith("/")) {
                        uri = baseURL.getPath() + uri.substring(1);
                    } else {
                        uri = baseURL.getPath() + uri;
                    }
                }
            }
        }

        return uri;
    }

    /**
     * Returns the report URI with the action's bindings appended as key=value pairs, or the
     * unknown-uri placeholder when neither the map nor the pattern yields a URI.
     */
    protected String makeDrillThroughLink(IAction actionDefn, IReportContext context) {
        String reportName = actionDefn.getReportName();

        String reportURI = null;
        if (reportURIs != null) {
            reportURI = (String) reportURIs.get(reportName);
        }

        if (reportURI == null && reportURIPattern != null) {
            reportURI = reportURIPattern;

            // The report name is put in as it is, '$' and '\' included.
            reportURI = reportURI.replace(REPORT_VAR, reportName);
        }

        if (reportURI == null) {
            // The failure is logged with the report name and the placeholder is returned without
            // any parameters appended.
            logger.error(new L10nRendering("DefaultActionHandler-unknown-report-link").arg(reportName));
            return UNKNOWN_URI;
        }

        // Without parameter bindings the report URI is returned exactly as looked up.
        if (actionDefn.getParameterBindings() != null && actionDefn.getParameterBindings().entrySet().size() > 0) {
            // The extra 255 characters are only an initial capacity; the buffer grows as needed.
            StringBuffer reportURIBuffer = new StringBuffer(reportURI.length() + 255);
            reportURIBuffer.append(reportURI);

            boolean firstParameter = false;
            // Example: /r gets '?' appended and no leading '&'. /r? ends in '?', so no '&' is
            // added either. /r?x=1 already has a parameter, so the first binding gives /r?x=1&a=b.
            int paramDelim = reportURI.indexOf('?');
            if (paramDelim == -1) {
                firstParameter = true;
                reportURIBuffer.append('?');
            } else if (paramDelim == reportURI.length() - 1) {
                firstParameter = true;
            }

            for (Iterator i = actionDefn.getParameterBindings().entrySet().iterator(); i.hasNext();) {
                if (firstParameter) {
                    firstParameter = false;
                } else {
                    reportURIBuffer.append('&');
                }

                Map.Entry entry = (Map.Entry) i.next();
                try {
                    String key = (String) entry.getKey();
                    reportURIBuffer.append(URLEncoder.encode(key, PARAMETER_ENCODING));

                    // A null display value appends only the encoded key, with no '='.
                    // BIRT hands each bound value as a list of values; a single one is written as is.
                    Object bound = entry.getValue();
                    if (bound instanceof List && ((List) bound).size() == 1) {
                        bound = ((List) bound).get(0);
                    }
                    String value = ParameterValidationUtil.getDisplayValue(bound);
                    if (value != null) {
                        reportURIBuffer.append('=').append(URLEncoder.encode(value, PARAMETER_ENCODING));
                    }
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is supported by every Java platform, so this branch only skips the
                    // binding if encoding somehow fails.
                    continue;
                }
            }

            reportURI = reportURIBuffer.toString();
        }

        return reportURI;
    }
}
