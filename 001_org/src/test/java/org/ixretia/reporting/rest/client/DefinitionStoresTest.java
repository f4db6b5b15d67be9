/*
 * Exercises the definition store and the definitions feed against the test server. A definition is
 * created either from a bean with a chosen name or from a raw design stream with a server-given
 * id, and its design content is read back. The tests find the latest definition overall or by
 * category, update by bean and by stream, and delete. They also page a category-filtered feed and
 * write a changed page back.
 */
package org.ixretia.reporting.rest.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.model.ReportDefinitionBean;
import org.ixretia.reporting.model.ReportDefinitionsCollectionBean;
import org.ixretia.reporting.model.atom.AtomResourceBean;
import org.ixretia.reporting.model.type.TextBean;
import org.ixretia.reporting.persistency.ReportDefinitionStore;
import org.ixretia.reporting.persistency.ReportDefinitionsCollectionStore;
import org.junit.jupiter.api.Test;

class DefinitionStoresTest extends StandInServerTest {

    @Test
    void createsReadsUpdatesAndDeletesDefinitions() throws IOException {
        ReportDefinitionStore store = service.getReportDefinitionStore();
        assertEquals("fromBean", store.create(definition("tagged"), "fromBean").getId());
        String fromStream = store.create(design()).getId();

        assertTrue(new String(store.get("fromBean").getRptdesign().readAllBytes(), UTF_8).contains("salesTable"));
        assertTrue(raw(store, fromStream).contains("Sales by region"));
        // Without a filter the latest is the stream definition created last; with the "tagged"
        // filter it is fromBean, the only definition in that category.
        assertEquals(fromStream, store.getLast().getId());
        assertEquals("fromBean", store.getLast(filter("tagged")).getId());

        ReportDefinitionBean bean = store.get("fromBean");
        bean.setTitle(new TextBean("Renamed"));
        assertEquals("Renamed", store.update(bean, "fromBean").getTitle().getText());
        String changed = new String(design().readAllBytes(), UTF_8).replace("Sales by region", "Updated sales");
        // Updating from a stream keeps the id, and the changed title text is then found in the raw
        // XML.
        assertEquals(fromStream, store.update(stream(changed), fromStream).getId());
        assertTrue(raw(store, fromStream).contains("Updated sales"));

        assertEquals("fromBean", store.delete("fromBean").getId());
        assertThrows(ReportingException.class, () -> store.get("fromBean"));
    }

    @Test
    void pagesFiltersAndUpdatesTheDefinitionsFeed() {
        for (int i = 0; i < 3; i++) {
            service.getReportDefinitionStore().create(definition("paged"), "paged" + i);
        }
        ReportDefinitionsCollectionStore store = service.getReportDefinitionsCollectionStore();
        // The first argument is a 1-based start index and the second a count. Start 2 with count 2
        // over paged0, paged1 and paged2 selects paged1 and paged2, while totalResults still
        // counts all three.
        ReportDefinitionsCollectionBean page = store.feed(2, 2, filter("paged"));
        assertEquals(3, page.getTotalResults());
        assertEquals(List.of("paged1", "paged2"), ids(page.getReportDefinitions()));

        page.getReportDefinitions()[0].setTitle(new TextBean("Retitled"));
        // update(page) writes the page's entries back, so the title change on paged1 becomes
        // visible through the definition store.
        assertEquals(List.of("paged1", "paged2"), ids(store.update(page).getReportDefinitions()));
        assertEquals("Retitled", service.getReportDefinitionStore().get("paged1").getTitle().getText());
        assertTrue(ids(store.feed().getReportDefinitions()).containsAll(List.of("paged0", "paged1", "paged2")));
    }

    private static String raw(ReportDefinitionStore store, String name) {
        // Asking for application/xml returns the raw design as a ByteArrayOutputStream, decoded
        // here as UTF-8.
        return ((ByteArrayOutputStream) store.get(name, "application/xml")).toString(UTF_8);
    }

    /**
     * Maps entries to their ids in order; also used by the document, execution and library tests.
     */
    static List<String> ids(AtomResourceBean[] beans) {
        return Arrays.stream(beans).map(AtomResourceBean::getId).toList();
    }
}
