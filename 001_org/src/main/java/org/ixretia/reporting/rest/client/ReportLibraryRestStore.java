/*
 * Client for single report libraries. Each method builds a request URL from the service endpoint
 * and passes it, together with the library resource kind where the helper takes one, to an
 * inherited create, get, update or delete helper, then casts the result to ReportLibraryBean.
 * Reads use rest/libraries/<name> and writes use restSecure/libraries. Some URLs come from
 * service.resolveUrl and others from normalizeUri applied to the endpoint directly. The name-based
 * create and getLast build on the other methods here.
 */
package org.ixretia.reporting.rest.client;

import com.ixretia.reporting.rest.client.AbstractRestStore;

import java.io.InputStream;

import org.ixretia.reporting.model.ReportLibraryBean;
import org.ixretia.reporting.persistency.CategoryFilter;
import org.ixretia.reporting.persistency.ReportLibraryStore;
import org.ixretia.reporting.rest.RestUri;

public class ReportLibraryRestStore extends AbstractRestStore implements ReportLibraryStore {

    public ReportLibraryRestStore(ReportingService service) {
        super(service);
    }

    /**
     * New libraries are posted to the "restSecure" path, as updates and deletes are.
     */
    private String getReportLibrariesCollectionUrl() {
        return RestUri.normalizeUri(service.getEndpointUrl()) + "/" + 
            "restSecure" + "/" + "libraries";
    }

    public ReportLibraryBean create(ReportLibraryBean bean) {
        return (ReportLibraryBean) createResource(bean, getReportLibrariesCollectionUrl());
    }

    public ReportLibraryBean create(InputStream rptlibrary) {
        return (ReportLibraryBean) createResourceStream("urn:com:ixretia:reporting:kind:library", rptlibrary, getReportLibrariesCollectionUrl());
    }

    /**
     * The preferred name is written into the caller's own bean as its id before posting, so the
     * caller sees that change afterwards.
     */
    public ReportLibraryBean create(ReportLibraryBean bean, String preferredName) {
        bean.setId(preferredName);
        return create(bean);
    }

    public ReportLibraryBean delete(String name) {
        // The path does not start with "http", so resolveUrl puts the normalized endpoint in
        // front, giving E/restSecure/libraries/<name>.
        String url = service.resolveUrl("restSecure/libraries" + "/" + name);
        return (ReportLibraryBean) deleteResource(url, "urn:com:ixretia:reporting:kind:library");
    }

    public ReportLibraryBean get(String name) {
        String resolvedUrl = service.resolveUrl("rest/libraries" + "/" + name);
        return (ReportLibraryBean) getResource("urn:com:ixretia:reporting:kind:library", resolvedUrl);
    }

    public Object get(String name, String mime) {
        String url = service.resolveUrl("rest/libraries" + "/" + name);
        // only XML is fetched as a raw stream, anything else yields the parsed bean
        if (!"application/xml".equals(mime))
            return get(name);
        
        // Only "application/xml" reaches this raw-stream fetch; a null or any other mime returns
        // the parsed bean through get(name).
        return getStream(url, mime);
    }
    
    public ReportLibraryBean update(ReportLibraryBean bean, String name) {
        // This is built the same way as the URL that resolveUrl would give for
        // "restSecure/libraries/<name>", so both update forms address the same resource.
        String url = RestUri.normalizeUri(service.getEndpointUrl()) + "/" + "restSecure" + "/" + "libraries" +  "/" + name;
        return (ReportLibraryBean) updateResource(bean, url);
    }

    public ReportLibraryBean update(InputStream stream, String name) {
        String url = RestUri.normalizeUri(service.getEndpointUrl()) + "/" + "restSecure" + "/" + "libraries" +  "/" + name;
        return (ReportLibraryBean) updateResourceStream("urn:com:ixretia:reporting:kind:library", stream, url);
    }

    public ReportLibraryBean getLast() {
        // The special name "last" is treated as an ordinary name, which resolves to
        // rest/libraries/last.
        return get("last");
    }

    public ReportLibraryBean getLast(CategoryFilter categoryFilter) {
        // A null filter still leaves a trailing "?" (rest/libraries/last?). Otherwise the filter's
        // query string is sent as the single "query" parameter.
        String resolvedUrl = service.resolveUrl("rest/libraries" + "/last?" + (categoryFilter == null ? "" : ("query=" + categoryFilter.toUrlQueryString())));
        return (ReportLibraryBean) getResource("urn:com:ixretia:reporting:kind:library", resolvedUrl);
    }
}
