/*
 * Reads and replaces the collection of documents belonging to one report definition at
 * "<endpoint>/rest/reports/<definition>/documents". The unpaged feed and update share getUrl,
 * while the paged feed builds its own URL with paging and filter parameters. Results are cast to
 * ReportDocumentsCollectionBean.
 */
package org.ixretia.reporting.rest.client;

import com.ixretia.reporting.rest.client.AbstractRestStore;
import com.ixretia.reporting.rest.client.localization.L10nRestClient;

import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.model.ReportDocumentsCollectionBean;
import org.ixretia.reporting.persistency.CategoryFilter;
import org.ixretia.reporting.persistency.ReportDocumentsCollectionStore;
import org.ixretia.reporting.rest.RestUri;

public class ReportDocumentsCollectionRestStore extends AbstractRestStore
        implements ReportDocumentsCollectionStore {

    public ReportDocumentsCollectionRestStore(ReportingService service) {
        super(service);
    }

    /**
     * Rejects a null definition name with the noDef message before any request is made; otherwise
     * it normalizes the endpoint and appends the four segments.
     */
    private String getUrl(String definitionName) {
        if (definitionName == null) {
            throw new ReportingException(new L10nRestClient("ReportDocumentsCollectionRestStore.noDef"));
        }
        String url = new StringBuilder()
                .append(RestUri.normalizeUri(service.getEndpointUrl()))
                .append("/").append("rest")
                .append("/").append("reports")
                .append("/").append(definitionName)
                .append("/").append("documents")
                .toString();
        return url;
    }

    public ReportDocumentsCollectionBean feed(String definitionName) {
        String url = getUrl(definitionName);

        return (ReportDocumentsCollectionBean) feedResource("urn:com:ixretia:reporting:kind:documents:collection", url);
    }

    /**
     * Update goes to the same "rest" URL that feed reads from, not a "restSecure" one.
     */
    public ReportDocumentsCollectionBean update(String definitionName, ReportDocumentsCollectionBean bean) {
        String url = getUrl(definitionName);

        return (ReportDocumentsCollectionBean) updateCollection(bean, url);
    }

    public ReportDocumentsCollectionBean feed(String definitionName, int firstEntry, int maxEntries, CategoryFilter filter) {
        // Here normalizeUri is applied to the endpoint and definition path together; "/" and the
        // result of feedAddPagingAndFilterParsToUrl for "documents" are appended afterwards.
        String url = RestUri.normalizeUri(
                 new StringBuilder().
                         append(service.getEndpointUrl()).
                         append("/").
                         append("rest").
                         append("/").
                         append("reports").
                         append("/").
                         append(definitionName).
                         toString()) +
                         "/" + feedAddPagingAndFilterParsToUrl("documents", firstEntry, maxEntries, filter) ;
        return (ReportDocumentsCollectionBean) feedResource("urn:com:ixretia:reporting:kind:documents:collection", url);
    }
}
