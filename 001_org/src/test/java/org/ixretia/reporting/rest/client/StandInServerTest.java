package org.ixretia.reporting.rest.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.ixretia.reporting.model.CategoryBean;
import org.ixretia.reporting.model.ReportDefinitionBean;
import org.ixretia.reporting.model.ReportDocumentBean;
import org.ixretia.reporting.persistency.CategoryFilter;
import org.ixretia.reporting.stub.ReportingServerStub;
import org.junit.jupiter.api.BeforeAll;

/**
 * Base of the client tests: one stand-in reporting server per JVM on a free port (the tools
 * context's base URI points at it), and a service logged in to it.
 */
abstract class StandInServerTest {

    static final String USER = "tester";

    static final String PASSWORD = "secret";

    private static ReportingServerStub server;

    static ReportingService service;

    @BeforeAll
    static synchronized void connect() throws IOException {
        if (server == null) {
            server = new ReportingServerStub(0, USER, PASSWORD);
            server.start();
            System.setProperty("reporting.http.base.uri", server.getEndpoint());
        }
        service = new ReportingService(USER, PASSWORD, server.getEndpoint());
    }

    static String endpoint() {
        return server.getEndpoint();
    }

    static InputStream design() {
        return StandInServerTest.class.getResourceAsStream("/sales.rptdesign");
    }

    static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A definition of the sales design tagged with the category term.
     */
    static ReportDefinitionBean definition(String category) {
        ReportDefinitionBean bean = ReportDefinitionBean.getDefaultInstance();
        bean.addCategory(new CategoryBean(category));
        bean.setRptdesign(design());
        return bean;
    }

    /**
     * Creates a definition of the sales design and a document of it; returns the definition name.
     */
    static String definitionWithDocuments(String name, String... documents) {
        service.getReportDefinitionStore().create(definition(name), name);
        for (String document : documents) {
            service.getReportDocumentStore().create(name, ReportDocumentBean.getDefaultInstance(), document);
        }
        return name;
    }

    static CategoryFilter filter(String term) {
        CategoryFilter filter = new CategoryFilter(CategoryFilter.MODE_AND);
        filter.addCategoryEntry(null, term);
        return filter;
    }
}
