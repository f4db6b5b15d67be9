/*
 * Builds the request URLs for the whole libraries collection and hands reading and updating to the
 * inherited store helpers, casting each result to the collection bean. Reads go under the "rest"
 * path and the update goes under "restSecure". Each URL is rebuilt from the service's current
 * endpoint on every call.
 */
package org.ixretia.reporting.rest.client;

import com.ixretia.reporting.rest.client.AbstractRestStore;

import org.ixretia.reporting.model.ReportLibrariesCollectionBean;
import org.ixretia.reporting.persistency.CategoryFilter;
import org.ixretia.reporting.persistency.ReportLibrariesCollectionStore;
import org.ixretia.reporting.rest.RestUri;

public class ReportLibrariesCollectionRestStore extends AbstractRestStore implements ReportLibrariesCollectionStore {

    public ReportLibrariesCollectionRestStore(ReportingService service) {
        super(service);
    }

    public ReportLibrariesCollectionBean feed() {
        // The read URL ends in a slash, while the update URL below does not: for a normalized
        // endpoint E this gives E/rest/libraries/.
        String url = RestUri.normalizeUri(service.getEndpointUrl()) + "/" + "rest" + "/" + "libraries" + "/";
        return (ReportLibrariesCollectionBean) feedResource("urn:com:ixretia:reporting:kind:libraries:collection", url);
    }

    public ReportLibrariesCollectionBean feed(int firstEntry, int maxEntries, CategoryFilter filter) {
        // The helper receives only the bare resource name "libraries" and appends the paging and
        // category filter parameters to it; the normalized endpoint and "rest" are then put in
        // front.
        String url = RestUri.normalizeUri(service.getEndpointUrl()) + "/" + "rest" + "/"+
            feedAddPagingAndFilterParsToUrl("libraries", firstEntry, maxEntries, filter);
        return (ReportLibrariesCollectionBean) feedResource("urn:com:ixretia:reporting:kind:libraries:collection", url);
    }

    public ReportLibrariesCollectionBean update(ReportLibrariesCollectionBean librariesBean) {
        // The whole collection bean is sent to the secure path; the collection store does not
        // provide create or delete.
        String url = RestUri.normalizeUri(service.getEndpointUrl()) + "/" + "restSecure" + "/" + "libraries";
        return (ReportLibrariesCollectionBean) updateCollection(librariesBean, url);
    }
}
