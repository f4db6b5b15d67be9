/*
 * Tests that each report collection bean keeps its content through a trip into an Atom feed and on
 * into JSON. roundTrip sets the OpenSearch paging values and writes the bean into a new
 * FeedDocument. It then serializes that document to XML text and parses it again before handing it
 * to the bean's reading constructor, so the checks see only what the XML carries and nothing left
 * over in memory. The four feed tests differ only in their entry beans and expected ids. The
 * data-rows test checks only the kind category, and the last test checks that an entry document is
 * refused for reading and for writing.
 */
package org.ixretia.reporting.model;

import static org.ixretia.reporting.model.AtomBeansTest.PUBLISHED;
import static org.ixretia.reporting.model.AtomBeansTest.UPDATED;
import static org.ixretia.reporting.model.AtomBeansTest.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.model.atom.AtomCollectionBean;
import org.ixretia.reporting.model.atom.AtomResourceBean;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.w3.x2005.atom.EntryDocument;
import org.w3.x2005.atom.FeedDocument;

/**
 * The four collections written to an Atom feed with OpenSearch paging, read back, and written as
 * JSON.
 */
class CollectionsTest {

    /**
     * Date forms of the shared millisecond values, because the resource bean constructors take
     * Date while the collection constructors and getUpdated use the raw number.
     */
    static final Date UPDATED_DATE = new Date(UPDATED);
    static final Date PUBLISHED_DATE = new Date(PUBLISHED);

    /**
     * Writes the collection (page 11..20 of 42) into a feed, serializes and parses it, reads it
     * back and checks what every collection carries; returns the JSON feed of the read bean.
     */
    static <C extends AtomCollectionBean> JSONObject roundTrip(C bean, Function<FeedDocument, C> reader,
            Function<C, AtomResourceBean[]> entries, List<String> ids) throws Exception {
        // Page 11..20 of 42: start index 11 with 10 results per page; all three must come back
        // from the feed and again from its JSON form.
        bean.setStartIndex(11);
        bean.setMaxResults(10);
        bean.setTotalResults(42);
        FeedDocument doc = FeedDocument.Factory.newInstance();
        bean.toAtom(doc);
        // Parsing xmlText() instead of passing doc on forces every value through its serialized
        // XML form.
        C back = reader.apply(FeedDocument.Factory.parse(doc.xmlText()));

        // Comparing the three values as one list reports all of them together when any one
        // differs.
        assertEquals(List.of(11, 10, 42), List.of(back.getStartIndex(), back.getMaxResults(), back.getTotalResults()));
        assertEquals("All", back.getTitle().getText());
        assertEquals("Everything stored", back.getSubtitles()[0].getText());
        assertEquals("olga", back.getOwner());
        assertEquals(UPDATED, back.getUpdated());
        // The term of the category under the kind scheme must equal the bean's own getKind(), so
        // each collection type marks its kind inside the feed.
        assertEquals(back.getKind(), back.getCategoriesByScheme("urn:com:ixretia:reporting:kind")[0].getTerm());
        // Entries come back in the order they were written, matched by id.
        assertEquals(ids, Arrays.stream(entries.apply(back)).map(AtomResourceBean::getId).toList());

        JSONObject feed = back.toJson().getJSONObject("feed");
        // In the JSON the page size is named itemsPerPage, not maxResults.
        assertEquals(List.of(11, 10, 42), List.of(feed.getInt("startIndex"), feed.getInt("itemsPerPage"), feed.getInt("totalResults")));
        assertEquals("Everything stored", feed.getJSONArray("subtitles").getJSONObject(0).getString("text"));
        assertEquals(ids.size(), feed.getJSONArray("entries").length());
        return feed;
    }

    @Test
    void definitionsFeed() throws Exception {
        ReportDefinitionBean[] definitions = {new ReportDefinitionBean("olga", "a", "a", UPDATED_DATE, PUBLISHED_DATE),
                new ReportDefinitionBean("olga", "b", "b", UPDATED_DATE, PUBLISHED_DATE)};
        // The reading constructor is passed as the reader and the typed getter as the entry list;
        // the returned JSON feed lets this test check one entry further.
        JSONObject feed = roundTrip(new ReportDefinitionsCollectionBean(texts("All"), texts("Everything stored"),
                definitions, null, null, "olga", "reports", null, UPDATED),
                ReportDefinitionsCollectionBean::new, ReportDefinitionsCollectionBean::getReportDefinitions, List.of("a", "b"));
        // Each JSON entry is an object wrapping its fields under "entry"; the second one carries
        // id "b", so the array keeps the written order.
        assertEquals("b", feed.getJSONArray("entries").getJSONObject(1).getJSONObject("entry").getString("id"));
    }

    @Test
    void documentsFeed() throws Exception {
        ReportDocumentBean[] documents = {new ReportDocumentBean("olga", "d1", "d1", UPDATED_DATE, PUBLISHED_DATE)};
        roundTrip(new ReportDocumentsCollectionBean(texts("All"), texts("Everything stored"), documents, null, null,
                "olga", "documents", null, UPDATED),
                ReportDocumentsCollectionBean::new, ReportDocumentsCollectionBean::getReportDocuments, List.of("d1"));
    }

    @Test
    void executionsFeed() throws Exception {
        ReportExecutionBean[] executions = {
                new ReportExecutionBean(texts("Run 1"), null, null, null, "olga", "e1", null, UPDATED, PUBLISHED),
                new ReportExecutionBean(texts("Run 2"), null, null, null, "olga", "e2", null, UPDATED, PUBLISHED)};
        roundTrip(new ReportExecutionsCollectionBean(texts("All"), texts("Everything stored"), executions, null, null,
                "olga", "executions", null, UPDATED),
                ReportExecutionsCollectionBean::new, ReportExecutionsCollectionBean::getReportExecutions, List.of("e1", "e2"));
    }

    @Test
    void librariesFeed() throws Exception {
        ReportLibraryBean[] libraries = {new ReportLibraryBean("olga", "l1", "l1", UPDATED_DATE, PUBLISHED_DATE)};
        roundTrip(new ReportLibrariesCollectionBean(texts("All"), texts("Everything stored"), libraries, null, null,
                "olga", "libraries", null, UPDATED),
                ReportLibrariesCollectionBean::new, ReportLibrariesCollectionBean::getReportLibraries, List.of("l1"));
    }

    @Test
    void dataRowsFeedIsOfItsOwnKind() throws Exception {
        // Built through setters with no title, subtitle or paging, so roundTrip's title and paging
        // checks cannot apply here; only the kind category is checked.
        ReportDataRowsCollectionBean rows = new ReportDataRowsCollectionBean();
        rows.setOwner("olga");
        // One row made by the CSV test helper: result set "sales" with a single cell region=North.
        rows.setReportDataRows(new ReportDataRowBean[] {CsvTest.row("sales", "region", "North")});
        FeedDocument doc = FeedDocument.Factory.newInstance();
        rows.toAtom(doc);
        ReportDataRowsCollectionBean back = new ReportDataRowsCollectionBean(FeedDocument.Factory.parse(doc.xmlText()));

        assertEquals(back.getKind(), back.getCategoriesByScheme("urn:com:ixretia:reporting:kind")[0].getTerm());
    }

    @Test
    void entriesAreNoFeeds() {
        // An entry element rather than a feed is given to the collection beans, which must refuse
        // it.
        EntryDocument.Entry entry = EntryDocument.Factory.newInstance().addNewEntry();
        ReportingException e = assertThrows(ReportingException.class,
                () -> new ReportDefinitionsCollectionBean().fromAtom(entry));
        // The message names the runtime class of the element that was passed.
        assertEquals("Unable to read report definitions from " + entry.getClass().getName(), e.getMessage());
        // Writing with toAtom refuses an entry just as reading with fromAtom does.
        assertThrows(ReportingException.class, () -> new ReportDocumentsCollectionBean().toAtom(entry));
        assertThrows(ReportingException.class, () -> new ReportExecutionsCollectionBean().fromAtom(entry));
        assertThrows(ReportingException.class, () -> new ReportLibrariesCollectionBean().toAtom(entry));
    }
}
