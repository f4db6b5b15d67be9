package org.ixretia.reporting.rest.client;

import com.ixretia.reporting.rest.client.AbstractRestStore;

import org.ixretia.reporting.model.ParametersBean;
import org.ixretia.reporting.model.ReportDocumentBean;
import org.ixretia.reporting.persistency.ReportDocumentStore;

public class ReportDocumentRestStore extends AbstractRestStore implements ReportDocumentStore {

    public ReportDocumentRestStore(ReportingService service) {
        super(service);
    }

    public Object create(String reportDefinitionName, ReportDocumentBean bean) {
        checkReportDefinitionName(reportDefinitionName);
        // The URL ends in "documents/", addressing the collection; for definition "sales" it is
        // "restSecure/reports/sales/documents/".
        String url = service.resolveUrl("restSecure/reports/" + reportDefinitionName + "/" +
                "documents" + "/");
        return createResource(bean, url);
    }

    public Object create(String reportDefinitionName, ReportDocumentBean bean, String preferredName) {
        // Sets the id on the caller's bean before delegating, so the bean is changed even if
        // create then fails.
        bean.setId(preferredName);
        return create(reportDefinitionName, bean);
    }

    public Object get(String reportDefinitionName, String documentName) {
        checkReportDefinitionName(reportDefinitionName);
        String url = service.resolveUrl("rest/reports/" + reportDefinitionName + "/" +
                "documents" + "/" +
                documentName);
        return getResource("urn:com:ixretia:reporting:kind:document", url);
    }

    public Object get(String reportDefinitionName, String documentName, String mime, ParametersBean renderingParameters) {
        checkReportDefinitionName(reportDefinitionName);
        String url = service.resolveUrl("rest/reports/" + reportDefinitionName + "/" +
                "documents" + "/" +
                documentName);
        if (renderingParameters != null) {
            url +=
                    "?query=" +
                            renderingParameters.toUrlParametersString();
        }
        // Null defaults to Atom, so only a non-Atom mime type returns a raw stream from getStream;
        // Atom returns the parsed resource.
        if (mime == null) {
            mime = "application/atom+xml";
        }
        if ("application/atom+xml".equals(mime)) {
            return getResource("urn:com:ixretia:reporting:kind:document", url);
        } else {
            return getStream(url, mime);
        }
    }

    public Object get(String reportDefinitionName, String documentName, String mime) {
        return get(reportDefinitionName, documentName, mime, null);
    }

    public Object getLast(String definitionName, String mime) {
        // "last" is passed as the document name, with no rendering parameters.
        return get(definitionName, "last", mime);
    }

    public ReportDocumentBean update(String definitionName, ReportDocumentBean bean) {
        // The bean id is checked before the definition name and then becomes the last path
        // segment.
        checkBeanId(bean);
        checkReportDefinitionName(definitionName);
        String url = service.resolveUrl("restSecure/reports/" + definitionName + "/" +
                "documents" + "/" + bean.getId());
        return (ReportDocumentBean) updateResource(bean, url);
    }

    public ReportDocumentBean delete(String definitionName, String documentName) {
        checkReportDefinitionName(definitionName);
        String url = service.resolveUrl("restSecure/reports/" + definitionName + "/" +
                "documents" + "/" + documentName);
        return (ReportDocumentBean) deleteResource(url, "urn:com:ixretia:reporting:kind:document");
    }
}
