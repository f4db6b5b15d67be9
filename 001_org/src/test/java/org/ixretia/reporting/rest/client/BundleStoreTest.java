/*
 * Tests that the bundle store keeps per-language resource bundles for definitions and for
 * libraries on the test server. Each test creates a bundle, reads it back as text, replaces it,
 * reads the new text and deletes it. It then expects a later read to fail with DOCUMENT_NOT_FOUND.
 */
package org.ixretia.reporting.rest.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.ixretia.reporting.ReportingErrorCodes;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.persistency.ReportBundleStore;
import org.junit.jupiter.api.Test;

class BundleStoreTest extends StandInServerTest {

    @Test
    void keepsTheBundlesOfADefinition() {
        // The definition must exist before a bundle can be attached to it; definitionWithDocuments
        // with no document names creates only the definition and returns its name.
        String definition = definitionWithDocuments("bundled");
        ReportBundleStore store = service.getReportBundleStore();
        store.createDefinitionBundle(definition, stream("title=Sales"), "en");
        assertEquals("title=Sales", store.getDefinitionBundle(definition, "en").toString());
        store.updateDefinitionBundle(definition, stream("title=Revenue"), "en");
        assertEquals("title=Revenue", store.getDefinitionBundle(definition, "en").toString());
        store.deleteDefinitionBundle(definition, "en");
        // After deletion the read must throw with the DOCUMENT_NOT_FOUND code rather than return
        // an empty bundle.
        assertEquals(ReportingErrorCodes.DOCUMENT_NOT_FOUND,
                assertThrows(ReportingException.class, () -> store.getDefinitionBundle(definition, "en")).getCode());
    }

    @Test
    void keepsTheBundlesOfALibrary() {
        // No name is given here, so the server chooses the id, and getLast right after create is
        // taken as the id of the library just made.
        service.getReportLibraryStore().create(stream(
                "<library xmlns=\"http://www.eclipse.org/birt/2005/design\" version=\"3.2.23\" id=\"1\"/>"));
        String library = service.getReportLibraryStore().getLast().getId();
        ReportBundleStore store = service.getReportBundleStore();
        store.createLibraryBundle(library, stream("label=Total"), "fr");
        assertEquals("label=Total", store.getLibraryBundle(library, "fr").toString());
        store.updateLibraryBundle(library, stream("label=Somme"), "fr");
        assertEquals("label=Somme", store.getLibraryBundle(library, "fr").toString());
        store.deleteLibraryBundle(library, "fr");
        assertEquals(ReportingErrorCodes.DOCUMENT_NOT_FOUND,
                assertThrows(ReportingException.class, () -> store.getLibraryBundle(library, "fr")).getCode());
    }
}
