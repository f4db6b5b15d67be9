/*
 * Checks the service object itself: login and the service document, and refusal of wrong or
 * missing credentials. It also checks that a missing resource and HTTP 404 both map to
 * DOCUMENT_NOT_FOUND, and the argument checks on definition names and language codes.
 */
package org.ixretia.reporting.rest.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixretia.reporting.rest.client.http.ReportingServiceHttpClient;

import org.hp.ixretia.http.CredentialsList;
import org.ixretia.reporting.ReportingErrorCodes;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.model.ReportLibraryBean;
import org.ixretia.reporting.model.ServiceDocumentBean;
import org.ixretia.reporting.persistency.ReportDocumentStore;
import org.junit.jupiter.api.Test;

class ReportingServiceTest extends StandInServerTest {

    @Test
    void logsInAndReadsTheServiceDocument() {
        ServiceDocumentBean document = service.get();
        // The service document's collection URLs are the endpoint followed by /rest/reports and
        // /rest/libraries.
        assertEquals(endpoint() + "/rest/reports", document.getReportDefinitionsCollectionUrl());
        assertEquals(endpoint() + "/rest/libraries", document.getReportLibraryCollectionUrl());
    }

    @Test
    void refusesAWrongPassword() {
        // A wrong password fails in the constructor itself, with an error code whose local part is
        // unauthorized.
        ReportingException e = assertThrows(ReportingException.class, () -> new ReportingService(USER, "wrong", endpoint()));
        assertEquals("unauthorized", e.getCode().getLocalPart());
    }

    @Test
    void createsNeedTheLogin() {
        // A service built with null credentials can still be constructed, but creating a
        // definition or a library is refused as unauthorized.
        ReportingService anonymous = new ReportingService((CredentialsList) null, endpoint());
        assertEquals("unauthorized", assertThrows(ReportingException.class,
                () -> anonymous.getReportDefinitionStore().create(definition("anonymous"))).getCode().getLocalPart());
        assertEquals("unauthorized", assertThrows(ReportingException.class,
                () -> anonymous.getReportLibraryStore().create(ReportLibraryBean.getDefaultInstance())).getCode().getLocalPart());
    }

    @Test
    void reportsAMissingResourceAsDocumentNotFound() {
        ReportingException e = assertThrows(ReportingException.class,
                () -> service.getReportDocumentStore().get("missing", "document"));
        assertEquals(ReportingErrorCodes.DOCUMENT_NOT_FOUND, e.getCode());
        // handleException is called directly with status 404 and a null first argument, and must
        // give the same code as a read of a real missing document.
        e = assertThrows(ReportingException.class, () -> ReportingServiceHttpClient.handleException(null, 404, endpoint()));
        assertEquals(ReportingErrorCodes.DOCUMENT_NOT_FOUND, e.getCode());
    }

    @Test
    void rejectsANullOrAbsoluteDefinitionName() {
        ReportDocumentStore store = service.getReportDocumentStore();
        // A null definition name and an absolute URL under the endpoint are each refused with
        // exactly these messages.
        assertEquals("The report definition name must not be null.",
                assertThrows(ReportingException.class, () -> store.get(null, "document")).getMessage());
        assertEquals("The report definition name must be a name or a relative path, not an absolute URL.",
                assertThrows(ReportingException.class, () -> store.get(endpoint() + "/rest/reports/r", "document")).getMessage());
    }

    @Test
    void rejectsANullLanguageCode() {
        // The bundle store refuses a null language code with this message.
        assertEquals("The language code must not be null.", assertThrows(ReportingException.class,
                () -> service.getReportBundleStore().getDefinitionBundle("r", null)).getMessage());
    }
}
