/*
 * Gives read access to single report executions under a definition, at
 * "rest/reports/<definition>/executions/<execution>". get checks the definition name and fetches
 * with the execution kind URN, and getLast asks for the execution named "last". Both create
 * methods, update and delete throw a ReportingException with a not-supported message and never
 * contact the service.
 */
package org.ixretia.reporting.rest.client;

import com.ixretia.reporting.rest.client.AbstractRestStore;
import com.ixretia.reporting.rest.client.localization.L10nRestClient;

import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.model.ReportExecutionBean;
import org.ixretia.reporting.persistency.ReportExecutionStore;

public class ReportExecutionRestStore extends AbstractRestStore implements ReportExecutionStore {

    public ReportExecutionRestStore(ReportingService service) {
        super(service);
    }

    public ReportExecutionBean get(String definitionName, String executionName) {
        checkReportDefinitionName(definitionName);
        String url = service.resolveUrl("rest/reports/" +
                definitionName + "/" + "executions" + "/" +
                executionName);
        return (ReportExecutionBean) getResource("urn:com:ixretia:reporting:kind:execution", url);
    }

    /**
     * Declared to return Object, but it delegates to get, so the value is a ReportExecutionBean.
     */
    public Object getLast(String definitionName) {
        return get(definitionName, "last");
    }

    /**
     * The arguments are ignored; the exception is thrown on every call.
     */
    public ReportExecutionBean create(String definitionName, ReportExecutionBean bean, String preferredExecutionName) {
        throw new ReportingException(new L10nRestClient("ReportExecutionRestStore.createNotSupported"));
    }

    public ReportExecutionBean create(String definitionName, ReportExecutionBean bean) {
        throw new ReportingException(new L10nRestClient("ReportExecutionRestStore.createNotSupported"));
    }

    public ReportExecutionBean update(ReportExecutionBean execution) {
        throw new ReportingException(new L10nRestClient("ReportExecutionRestStore.updateNotSupported"));
    }

    public ReportExecutionBean delete(String definitionName, String name) {
        throw new ReportingException(new L10nRestClient("ReportExecutionRestStore.deleteNotSupported"));
    }

}
