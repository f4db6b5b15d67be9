/*
 * Exercises the document store and the documents feed for one definition. A document is created
 * with a chosen name or with a server-given id and rendered as PDF and HTML with rendering
 * parameters. The tests find the latest document, update it and delete it, then page the feed and
 * write a page back.
 */
package org.ixretia.reporting.rest.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.ixretia.reporting.rest.client.DefinitionStoresTest.ids;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.model.ParametersBean;
import org.ixretia.reporting.model.ReportDocumentBean;
import org.ixretia.reporting.model.ReportDocumentsCollectionBean;
import org.ixretia.reporting.model.type.TextBean;
import org.ixretia.reporting.persistency.ReportDocumentStore;
import org.ixretia.reporting.persistency.ReportDocumentsCollectionStore;
import org.junit.jupiter.api.Test;

class DocumentStoresTest extends StandInServerTest {

    @Test
    void createsRendersUpdatesAndDeletesDocuments() {
        String definition = definitionWithDocuments("documented");
        ReportDocumentStore store = service.getReportDocumentStore();
        // The created document's execution must already be finished, so it can be rendered
        // straight away.
        ReportDocumentBean created = (ReportDocumentBean) store.create(definition, ReportDocumentBean.getDefaultInstance(), "first");
        assertTrue(created.isExecutionFinished());
        assertEquals("first", ((ReportDocumentBean) store.get(definition, "first")).getId());

        // Rendering parameters carry the rendering prefix; html-embedding=true must yield an HTML
        // fragment with no <html> element, as checked below.
        ParametersBean rendering = new ParametersBean(ParametersBean.RENDERING_PARAMETER_PREFIX);
        rendering.addParameter("html-embedding", "true");
        // With a MIME type, get returns the rendered bytes as a ByteArrayOutputStream; the PDF is
        // checked only for its %PDF header.
        String pdf = ((ByteArrayOutputStream) store.get(definition, "first", "application/pdf", rendering)).toString(UTF_8);
        assertTrue(pdf.startsWith("%PDF"));
        String html = ((ByteArrayOutputStream) store.get(definition, "first", "text/html", rendering)).toString(UTF_8);
        assertTrue(html.contains("North") && !html.contains("<html"));

        ReportDocumentBean second = (ReportDocumentBean) store.create(definition, ReportDocumentBean.getDefaultInstance());
        // With a null filter, getLast returns the document that was just created without a name.
        assertEquals(second.getId(), ((ReportDocumentBean) store.getLast(definition, null)).getId());
        second.setTitle(new TextBean("Retitled"));
        assertEquals("Retitled", store.update(definition, second).getTitle().getText());
        assertEquals("first", store.delete(definition, "first").getId());
        assertThrows(ReportingException.class, () -> store.get(definition, "first"));
    }

    @Test
    void pagesAndUpdatesTheDocumentsFeed() {
        String definition = definitionWithDocuments("fed", "one", "two", "three");
        ReportDocumentsCollectionStore store = service.getReportDocumentsCollectionStore();
        // Start index 2 and count 1 over the documents one, two and three select only two, while
        // totalResults still counts all three.
        ReportDocumentsCollectionBean page = store.feed(definition, 2, 1, null);
        assertEquals(3, page.getTotalResults());
        assertEquals(List.of("two"), ids(page.getReportDocuments()));

        page.getReportDocuments()[0].setTitle(new TextBean("Retitled"));
        assertEquals(List.of("two"), ids(store.update(definition, page).getReportDocuments()));
        assertEquals("Retitled", ((ReportDocumentBean) service.getReportDocumentStore().get(definition, "two")).getTitle().getText());
        // The unpaged feed lists the documents in creation order.
        assertEquals(List.of("one", "two", "three"), ids(store.feed(definition).getReportDocuments()));
    }
}
