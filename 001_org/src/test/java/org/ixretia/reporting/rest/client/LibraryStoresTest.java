/*
 * Exercises the library store and the libraries feed the same way the definition tests do. A
 * library is created from a bean with a chosen name or from a raw library stream, and its content
 * is read back. The tests find the latest library overall or by category, update by bean and by
 * stream, and delete. They also page a category-filtered feed and write a page back.
 */
package org.ixretia.reporting.rest.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.ixretia.reporting.rest.client.DefinitionStoresTest.ids;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.model.CategoryBean;
import org.ixretia.reporting.model.ReportLibrariesCollectionBean;
import org.ixretia.reporting.model.ReportLibraryBean;
import org.ixretia.reporting.model.type.TextBean;
import org.ixretia.reporting.persistency.ReportLibrariesCollectionStore;
import org.ixretia.reporting.persistency.ReportLibraryStore;
import org.junit.jupiter.api.Test;

class LibraryStoresTest extends StandInServerTest {

    /**
     * Minimal library XML whose comments property is filled in by formatted, so each library's
     * content can be told apart by a marker word such as first, second or third.
     */
    private static final String LIBRARY = "<library xmlns=\"http://www.eclipse.org/birt/2005/design\" version=\"3.2.23\" id=\"1\">"
            + "<property name=\"comments\">%s</property></library>";

    @Test
    void createsReadsUpdatesAndDeletesLibraries() throws IOException {
        ReportLibraryStore store = service.getReportLibraryStore();
        assertEquals("common", store.create(library("shared", "first"), "common").getId());
        String fromStream = store.create(stream(LIBRARY.formatted("second"))).getId();

        // getRptlibrary returns the stored library as a stream, and its text must contain the
        // comment the library was created with.
        assertTrue(new String(store.get("common").getRptlibrary().readAllBytes(), UTF_8).contains("first"));
        assertTrue(raw(store, fromStream).contains("second"));
        assertEquals(fromStream, store.getLast().getId());
        // Only common carries the shared category, so the filtered latest is common even though
        // the stream library was created after it.
        assertEquals("common", store.getLast(filter("shared")).getId());

        ReportLibraryBean bean = store.get("common");
        bean.setTitle(new TextBean("Renamed"));
        assertEquals("Renamed", store.update(bean, "common").getTitle().getText());
        // The stream update keeps the server-given id and replaces the content, so the raw XML now
        // holds the word third.
        assertEquals(fromStream, store.update(stream(LIBRARY.formatted("third")), fromStream).getId());
        assertTrue(raw(store, fromStream).contains("third"));

        assertEquals("common", store.delete("common").getId());
        assertThrows(ReportingException.class, () -> store.get("common"));
    }

    @Test
    void pagesFiltersAndUpdatesTheLibrariesFeed() {
        for (int i = 0; i < 3; i++) {
            service.getReportLibraryStore().create(library("pagedLib", "lib" + i), "lib" + i);
        }
        ReportLibrariesCollectionStore store = service.getReportLibrariesCollectionStore();
        // Start index 1 and count 2 over lib0, lib1 and lib2 give the first two entries, while
        // totalResults is still 3.
        ReportLibrariesCollectionBean page = store.feed(1, 2, filter("pagedLib"));
        assertEquals(3, page.getTotalResults());
        assertEquals(List.of("lib0", "lib1"), ids(page.getReportLibraries()));

        // The second entry, lib1, is retitled, and after update(page) the new title is read back
        // through the library store.
        page.getReportLibraries()[1].setTitle(new TextBean("Retitled"));
        assertEquals(List.of("lib0", "lib1"), ids(store.update(page).getReportLibraries()));
        assertEquals("Retitled", service.getReportLibraryStore().get("lib1").getTitle().getText());
        assertTrue(ids(store.feed().getReportLibraries()).containsAll(List.of("lib0", "lib1", "lib2")));
    }

    /**
     * Builds a default library bean tagged with the category and carrying the library XML with the
     * given comment.
     */
    private static ReportLibraryBean library(String category, String comment) {
        ReportLibraryBean bean = ReportLibraryBean.getDefaultInstance();
        bean.addCategory(new CategoryBean(category));
        bean.setRptlibrary(stream(LIBRARY.formatted(comment)));
        return bean;
    }

    private static String raw(ReportLibraryStore store, String name) {
        return ((ByteArrayOutputStream) store.get(name, "application/xml")).toString(UTF_8);
    }
}
