/*
 * Reads and replaces the service's whole collection of report definitions. feed fetches it from
 * "rest/reports/", optionally paged and filtered, and update sends a collection bean to
 * "restSecure/reports". Every URL starts from the normalized endpoint, and results are cast to
 * ReportDefinitionsCollectionBean.
 */
package org.ixretia.reporting.rest.client;

import com.ixretia.reporting.rest.client.AbstractRestStore;

import org.ixretia.reporting.model.ReportDefinitionsCollectionBean;
import org.ixretia.reporting.persistency.CategoryFilter;
import org.ixretia.reporting.persistency.ReportDefinitionsCollectionStore;
import org.ixretia.reporting.rest.RestUri;

public class ReportDefinitionsCollectionRestStore extends AbstractRestStore
        implements ReportDefinitionsCollectionStore {

    public ReportDefinitionsCollectionRestStore(ReportingService service) {
        super(service);
    }


    public ReportDefinitionsCollectionBean feed() {
        // Unlike the update URL, this one ends with a slash: "<endpoint>/rest/reports/".
        String url = new StringBuilder().
                append(RestUri.normalizeUri(service.getEndpointUrl())).
                append("/").
                append("rest").
                append("/").
                append("reports").append("/").
                toString();

        return (ReportDefinitionsCollectionBean) feedResource("urn:com:ixretia:reporting:kind:definitions:collection", url);
    }

    /**
     * Sends the whole collection to the write path, with no trailing slash.
     */
    public ReportDefinitionsCollectionBean update(ReportDefinitionsCollectionBean bean) {
        String url = new StringBuilder().
                append(RestUri.normalizeUri(service.getEndpointUrl())).
                append("/").
                append("restSecure").
                append("/").
                append("reports").
                toString();
        return (ReportDefinitionsCollectionBean) updateCollection(bean, url);
    }

    /**
     * feedAddPagingAndFilterParsToUrl gets the "reports" segment with the paging values and
     * filter, and its result follows "rest/"; which parameters appear is decided there.
     */
    public ReportDefinitionsCollectionBean feed(int firstEntry, int maxEntries, CategoryFilter filter) {
        String url =
                new StringBuilder().
                        append(RestUri.normalizeUri(service.getEndpointUrl())).
                        append("/").
                        append("rest").
                        append("/").
                        append(feedAddPagingAndFilterParsToUrl("reports", firstEntry, maxEntries, filter)).
                        toString();
        return (ReportDefinitionsCollectionBean) feedResource("urn:com:ixretia:reporting:kind:definitions:collection", url);
    }
}
