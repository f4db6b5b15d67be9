/*
 * Tests that ServiceDocumentBean finds the report definitions and library collection addresses by
 * href in an AtomPub service document.
 */
package org.ixretia.reporting.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.w3.x2007.app.ServiceDocument;

/**
 * The collection addresses read from an AtomPub service document.
 */
class ServiceDocumentTest {

    @Test
    void reportsAndLibrariesCollectionsAreFound() throws Exception {
        // The reports href is returned as written, trailing slash included, and the untitled
        // "other" collection between the two is passed over.
        String xml = "<service xmlns='http://www.w3.org/2007/app' xmlns:atom='http://www.w3.org/2005/Atom'>"
                + "<workspace><atom:title>Reporting</atom:title>"
                + "<collection href='http://localhost:8080/reporting/rest/reports/'><atom:title>Reports</atom:title></collection>"
                + "<collection href='http://localhost:8080/reporting/rest/other'/>"
                + "<collection href='http://localhost:8080/reporting/rest/libraries'><atom:title>Libraries</atom:title></collection>"
                + "</workspace></service>";

        ServiceDocumentBean bean = new ServiceDocumentBean(ServiceDocument.Factory.parse(xml));

        assertEquals("http://localhost:8080/reporting/rest/reports/", bean.getReportDefinitionsCollectionUrl());
        assertEquals("http://localhost:8080/reporting/rest/libraries", bean.getReportLibraryCollectionUrl());
    }
}
