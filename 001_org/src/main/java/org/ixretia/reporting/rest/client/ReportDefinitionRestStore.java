/*
 * Stores report definitions on the service through the inherited AbstractRestStore helpers. Each
 * method builds a URL and passes it to createResource, createResourceStream, getResource,
 * getStream, updateResource, updateResourceStream or deleteResource, with the kind URN
 * "urn:com:ixretia:reporting:kind:definition" where one is needed. Some URLs come from
 * service.resolveUrl on a relative path, others from the normalized endpoint plus appended
 * segments.
 */
package org.ixretia.reporting.rest.client;

import com.ixretia.reporting.rest.client.AbstractRestStore;

import java.io.InputStream;

import org.ixretia.reporting.model.ReportDefinitionBean;
import org.ixretia.reporting.persistency.CategoryFilter;
import org.ixretia.reporting.persistency.ReportDefinitionStore;
import org.ixretia.reporting.rest.RestUri;

/**
 * Definition store over REST. Reads use "rest/reports" and creates, writes or deletes use
 * "restSecure/reports".
 */
public class ReportDefinitionRestStore extends AbstractRestStore
        implements ReportDefinitionStore {

    /**
     * Protected, so only this package or a subclass can construct it; the superclass keeps the
     * service used for every URL.
     */
    protected ReportDefinitionRestStore(ReportingService service) {
        super(service);
    }

    /**
     * The endpoint is normalized before segments are appended. No trailing slash, for example
     * "<endpoint>/restSecure/reports".
     */
    private String getReportDefinitionsCollectionUrl() {
        String url =
                new StringBuilder().
                        append(RestUri.normalizeUri(service.getEndpointUrl())).
                        append("/").
                        append("restSecure").
                        append("/").
                        append("reports").
                        toString();
        return url;
    }

    /**
     * Posts the bean to the collection URL; the helper's result is cast, so a result of another
     * type would fail with ClassCastException.
     */
    public ReportDefinitionBean create(ReportDefinitionBean bean) {
        return (ReportDefinitionBean) createResource(bean, getReportDefinitionsCollectionUrl());
    }

    /**
     * Creates a definition from a raw design stream instead of a bean, tagged with the definition
     * kind URN.
     */
    public ReportDefinitionBean create(InputStream rptdesign) {
        return (ReportDefinitionBean) createResourceStream("urn:com:ixretia:reporting:kind:definition", rptdesign,
                getReportDefinitionsCollectionUrl());
    }

    public ReportDefinitionBean create(ReportDefinitionBean bean, String preferredName) {
        // Overwrites the id on the caller's bean before delegating, so the bean keeps
        // preferredName afterwards; a null preferredName clears the id.
        bean.setId(preferredName);
        return create(bean);   
    }

    public ReportDefinitionBean delete(String name) {
        String url = service.resolveUrl("restSecure/reports/" + name);
        return (ReportDefinitionBean) deleteResource(url, "urn:com:ixretia:reporting:kind:definition");
    }

    /**
     * Only "application/xml" returns the raw stream from getStream; any other value, null
     * included, falls back to get(name) and its bean. The url built here is used only on the
     * stream branch.
     */
    public Object get(String name, String mime) {
        String url = service.resolveUrl("rest/reports/" + name);
        if ("application/xml".equals(mime)) {
            return getStream(url, mime);
        } else {
            return get(name);
        }

    }

    public ReportDefinitionBean get(String name) {
        String resolvedUrl = service.resolveUrl("rest/reports/" + name);
        return (ReportDefinitionBean) getResource("urn:com:ixretia:reporting:kind:definition", resolvedUrl);
    }

    public ReportDefinitionBean update(InputStream stream, String name) {
        String url = new StringBuilder().
                append(RestUri.normalizeUri(service.getEndpointUrl())).
                append("/").
                append("restSecure").
                append("/").
                append("reports").
                append("/").
                append(name).
                toString();

        return (ReportDefinitionBean) updateResourceStream("urn:com:ixretia:reporting:kind:definition", stream, url);
    }

    public ReportDefinitionBean update(ReportDefinitionBean bean, String name) {
        String url = new StringBuilder().
                append(RestUri.normalizeUri(service.getEndpointUrl())).
                append("/").
                append("restSecure").
                append("/").
                append("reports").
                append("/").
                append(name).
                toString();

        return (ReportDefinitionBean) updateResource(bean, url);
    }

    /**
     * "last" is sent as an ordinary name, giving "rest/reports/last".
     */
    public ReportDefinitionBean getLast() {
        return get("last");
    }

    public ReportDefinitionBean getLast(CategoryFilter categoryFilter) {
        // With no filter the URL ends in a bare "?", as in "rest/reports/last?"; with one it ends
        // in "?query=" followed by the filter's toUrlQueryString().
        String resolvedUrl = service.resolveUrl("rest/reports/last?"
                + (categoryFilter == null ? "" : "query="
                + categoryFilter.toUrlQueryString()));
        return (ReportDefinitionBean) getResource("urn:com:ixretia:reporting:kind:definition", resolvedUrl);
    }
}
