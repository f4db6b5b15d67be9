/*
 * Reads and replaces the collection of executions belonging to one report definition at
 * "<endpoint>/rest/reports/<definition>/executions". feed and update take their URL from getUrl,
 * while the paged feed builds one with paging and filter parameters. Results are cast to
 * ReportExecutionsCollectionBean.
 */
package org.ixretia.reporting.rest.client;

import com.ixretia.reporting.rest.client.AbstractRestStore;
import com.ixretia.reporting.rest.client.localization.L10nRestClient;

import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.model.ReportExecutionsCollectionBean;
import org.ixretia.reporting.persistency.CategoryFilter;
import org.ixretia.reporting.persistency.ReportExecutionsCollectionStore;
import org.ixretia.reporting.rest.RestUri;

public class ReportExecutionsCollectionRestStore extends AbstractRestStore
        implements ReportExecutionsCollectionStore {

    public ReportExecutionsCollectionRestStore(ReportingService service) {
        super(service);
    }

    /**
     * A null definition name fails here with the noDef message, so feed and update send no request
     * for it.
     */
    private String getUrl(String definitionName) {
        if (definitionName == null) {
            throw new ReportingException(new L10nRestClient("ReportExecutionsCollectionRestStore.noDef"));
        }
        String url = new StringBuilder()
                .append(RestUri.normalizeUri(service.getEndpointUrl()))
                .append("/").append("rest")
                .append("/").append("reports")
                .append("/").append(definitionName)
                .append("/").append("executions")
                .toString();
        return url;
    }

    public ReportExecutionsCollectionBean feed(String definitionName) {
        return (ReportExecutionsCollectionBean) feedResource("urn:com:ixretia:reporting:kind:executions:collection",
                getUrl(definitionName));
    }

    public ReportExecutionsCollectionBean update(String definitionName, ReportExecutionsCollectionBean bean) {
        // The collection is sent to the same "rest" URL that feed reads from.
        return (ReportExecutionsCollectionBean) updateCollection(bean, getUrl(definitionName));
    }

    public ReportExecutionsCollectionBean feed(String definitionName, int firstEntry, int maxEntries, CategoryFilter filter) {
        // normalizeUri covers the endpoint and definition path together; "/" and the "executions"
        // segment with paging and filter parameters from feedAddPagingAndFilterParsToUrl follow
        // it.
        String url = RestUri.normalizeUri(new StringBuilder().append(service.getEndpointUrl()).append("/")
                .append("rest").append("/").append("reports").append("/").append(definitionName).toString()) + "/"
                + feedAddPagingAndFilterParsToUrl("executions", firstEntry, maxEntries, filter);
        return (ReportExecutionsCollectionBean) feedResource("urn:com:ixretia:reporting:kind:executions:collection", url);
    }
}
