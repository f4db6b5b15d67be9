/*
 * Tests RestUri, which reads a full request URL against a context path and tells which kind of
 * REST address it is, with the decoded names and query string it carries. Both /rest and
 * /restSecure prefixes are accepted. The kind checks do not overlap: an address one segment longer
 * than a definition, library or document is no longer that kind. Two static helpers split a query
 * string off a bare path.
 */
package org.ixretia.reporting.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.ixretia.reporting.ReportingException;
import org.junit.jupiter.api.Test;

/**
 * Request URIs of the REST interface recognised by their kind, with the names they carry.
 */
class RestUriTest {

    /**
     * Fixes host and context "/reporting", so each test passes only the part after the context.
     */
    static RestUri uri(String path) {
        return new RestUri("http://localhost:8080/reporting" + path, "/reporting");
    }

    @Test
    void definitionAndLibraryUris() {
        RestUri definition = uri("/rest/reports/sales/");
        assertTrue(definition.isDefinitionUri());
        assertEquals("sales", definition.getDefinitionName());
        // The base URI keeps scheme, host and context with a trailing slash and drops the rest of
        // the path.
        assertEquals("http://localhost:8080/reporting/", definition.getBaseUri());

        RestUri library = uri("/restSecure/libraries/shared");
        assertFalse(library.isDefinitionUri());
        assertTrue(library.isLibraryUri());
        assertEquals("shared", library.getLibraryName());

        // The reports collection without a name is not a definition URI, and a URL under another
        // context is not read as one either.
        assertFalse(uri("/rest/reports").isDefinitionUri());
        assertFalse(new RestUri("http://localhost:8080/other/rest/reports/sales", "/reporting").isDefinitionUri());
    }

    @Test
    void contextWithoutSlashAndEncodedNamesAreRead() {
        // The context may be given without its leading slash.
        assertEquals("sales", new RestUri("http://localhost:8080/reporting/rest/reports/sales", "reporting").getDefinitionName());
        // Percent escapes are decoded in names and in the query string: %20 gives a space and %26
        // gives &.
        RestUri encoded = uri("/rest/reports/sales%20north?query=a%26b");
        assertEquals("sales north", encoded.getDefinitionName());
        assertEquals("query=a&b", encoded.getQueryString());
    }

    @Test
    void bundleUris() {
        RestUri definition = uri("/restSecure/reports/sales/bundle");
        assertFalse(definition.isDefinitionUri());
        assertTrue(definition.isDefinitionBundleUri());
        assertEquals("sales", definition.getDefinitionName());

        RestUri library = uri("/rest/libraries/shared/bundle");
        assertFalse(library.isLibraryUri());
        assertTrue(library.isLibraryBundleUri());
        assertEquals("shared", library.getLibraryName());
    }

    @Test
    void documentAndResourceUris() {
        RestUri document = uri("/rest/reports/sales/documents/d1");
        assertFalse(document.isDefinitionUri());
        assertTrue(document.isDocumentUri());
        assertEquals("sales", document.getDefinitionName());
        assertEquals("d1", document.getDocumentName());

        RestUri documents = uri("/rest/reports/sales/documents");
        assertFalse(documents.isDocumentUri());
        assertTrue(documents.isDocumentsCollectionUri());

        // The query string is split off first, so the slash in "text/csv" is not read as a path
        // segment.
        RestUri resource = uri("/rest/reports/sales/documents/d1/content?alt=text/csv&dataset=rows");
        assertFalse(resource.isDocumentUri());
        assertTrue(resource.isResourceUri());
        assertEquals("content", resource.getResourceName());
        assertEquals("d1", resource.getDocumentName());
        assertEquals("sales", resource.getDefinitionName());
        assertEquals("alt=text/csv&dataset=rows", resource.getQueryString());
    }

    @Test
    void executionUris() {
        RestUri execution = uri("/restSecure/reports/sales/executions/last");
        assertFalse(execution.isDocumentUri());
        assertTrue(execution.isExecutionUri());
        assertEquals("last", execution.getExecutionName());
        assertEquals("sales", execution.getDefinitionName());

        RestUri executions = uri("/rest/reports/sales/executions");
        assertFalse(executions.isExecutionUri());
        assertTrue(executions.isExecutionsCollectionUri());
    }

    @Test
    void invalidUrlIsRejected() {
        // A raw space makes the URL invalid, so the constructor throws with the full URL in its
        // message.
        ReportingException e = assertThrows(ReportingException.class, () -> uri("/rest/reports/a b"));
        assertEquals("Invalid reporting URL http://localhost:8080/reporting/rest/reports/a b", e.getMessage());
    }

    @Test
    void queryStringIsSplitOffARequestUri() {
        // Both static helpers split at the first "?" of a path that has no host.
        assertEquals("/bi/rest/reports/stock-levels", RestUri.stripQueryString("/bi/rest/reports/stock-levels?alt=pdf"));
        assertEquals("alt=pdf", RestUri.getQueryString("/bi/rest/reports/stock-levels?alt=pdf"));
    }
}
