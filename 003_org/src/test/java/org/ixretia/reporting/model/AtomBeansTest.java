/*
 * Builds definition, document, execution and library beans, writes each one into an Atom entry,
 * serializes and reparses that entry, and rebuilds the bean from it to check that every field
 * survives. Some tests also check the JSON written from the rebuilt bean, and one checks the
 * errors raised for wrong XML types, a String in place of XML, and an id that differs from the
 * self name. XML payloads are compared by structure and text, not by bytes.
 */
package org.ixretia.reporting.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixretia.reporting.security.AclPermission;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xmlbeans.XmlObject;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.RptdesignParameterBean;
import org.ixretia.reporting.model.atom.Atomable;
import org.ixretia.reporting.model.type.TextBean;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.w3.x2005.atom.EntryDocument;
import org.w3.x2005.atom.FeedDocument;
import org.w3c.dom.Element;

/**
 * Definition, document, execution and library beans written to an Atom entry, read back, and
 * written as JSON.
 */
class AtomBeansTest {

    /**
     * Fixed epoch milliseconds, so the round trip can be compared exactly; published is earlier
     * than updated.
     */
    static final long UPDATED = 1700000000000L;
    static final long PUBLISHED = 1690000000000L;

    /**
     * A minimal library with one data source, used as the rptlibrary payload.
     */
    static final String LIBRARY = "<library xmlns=\"http://www.eclipse.org/birt/2005/design\" version=\"3.2.23\" id=\"1\">"
            + "<data-sources><script-data-source name=\"shared\" id=\"2\"/></data-sources></library>";

    /** Writes the bean into a new entry, serializes it and parses it again. */
    static EntryDocument.Entry roundTrip(Atomable bean) throws Exception {
        // Going through text and a fresh parse makes the bean read what a client would receive,
        // not the objects it built itself.
        EntryDocument doc = EntryDocument.Factory.newInstance();
        bean.toAtom(doc.addNewEntry());
        return EntryDocument.Factory.parse(doc.xmlText()).getEntry();
    }

    static TextBean[] texts(String text) {
        return new TextBean[] {new TextBean(text)};
    }

    /** Same root, same elements and same text, whatever namespace prefixes were used. */
    static void assertSameXml(byte[] expected, byte[] actual) throws Exception {
        // Compares the root's namespace, local name and version attribute joined into one string,
        // the count of all descendant elements, and the whole text content. Prefixes, attribute
        // order and any other attributes are not compared.
        Element e = parse(expected);
        Element a = parse(actual);
        assertEquals(e.getNamespaceURI() + e.getLocalName() + e.getAttribute("version"),
                a.getNamespaceURI() + a.getLocalName() + a.getAttribute("version"));
        assertEquals(e.getElementsByTagNameNS("*", "*").getLength(), a.getElementsByTagNameNS("*", "*").getLength());
        assertEquals(e.getTextContent(), a.getTextContent());
    }

    static Element parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, getNamespaceURI and getLocalName return null and the "*"
        // lookup by namespace finds nothing.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
    }

    /**
     * Turns an Atom date with offset into epoch milliseconds so it can be compared with UPDATED or
     * PUBLISHED.
     */
    static long millis(String atomDate) {
        return OffsetDateTime.parse(atomDate).toInstant().toEpochMilli();
    }

    @Test
    void definitionWithRptdesignAndParametersSurvivesAtomEntry() throws Exception {
        byte[] design;
        try (InputStream in = getClass().getResourceAsStream("/sales.rptdesign")) {
            design = in.readAllBytes();
        }
        AclEntryBean ace = new AclEntryBean(AclPermission.PERM_WRITE, "editors", AclEntryBean.PRINCIPAL_TYPE_GROUP);
        CategoryBean region = new CategoryBean("urn:test:region", "north", "North");
        // The id and the self name are both "sales"; the last error test shows that a mismatch is
        // rejected.
        ReportDefinitionBean bean = new ReportDefinitionBean(texts("Sales"), texts("Sales by region"), design,
                new CategoryBean[] {region},
                new LinkBean[] {new LinkBean("http://h/reporting/rest/reports/sales", "self", null),
                        new LinkBean("http://h/reporting/restSecure/reports/sales", "edit", "application/atom+xml")},
                "olga", "sales", "sales", new HashSet(Set.of(ace)), UPDATED, PUBLISHED);
        RptdesignParameterBean parameter = new RptdesignParameterBean();
        parameter.setName("region");
        parameter.setDisplayName("Region");
        parameter.setHelpText("Sales region");
        parameter.setPromptText("Region?");
        parameter.setTypeName("string");
        parameter.setParameterType("scalar");
        // The parameters holder must be set before a parameter can be added through the getter.
        bean.setRptdesignParameters(new RptdesignParametersBean());
        bean.getRptdesignParameters().addParameter(parameter);

        ReportDefinitionBean back = new ReportDefinitionBean(roundTrip(bean));

        assertEquals("sales", back.getId());
        assertEquals("olga", back.getOwner());
        assertEquals(UPDATED, back.getUpdated());
        assertEquals(PUBLISHED, back.getPublished());
        assertEquals("Sales", back.getTitle().getText());
        assertEquals("Sales by region", back.getContents()[0].getText());
        // Besides the region category, the rebuilt bean carries the definition kind category.
        assertEquals(Set.of(region, ReportDefinitionBean.kind), Set.of(back.getCategories()));
        assertEquals("http://h/reporting/rest/reports/sales", back.getSelfUrl());
        // The self name is the last path segment of the self link.
        assertEquals("sales", back.getSelfName());
        assertEquals("http://h/reporting/restSecure/reports/sales", back.getLink("edit", "application/atom+xml").getHref());
        assertEquals(1, back.getAcl().size());
        assertEquals(ace, back.getAcl().iterator().next());
        // Compared by structure, since writing and reparsing may change namespace prefixes.
        assertSameXml(design, back.getRptdesign().readAllBytes());
        RptdesignParameterBean p = back.getRptdesignParameters().getParameters()[0];
        assertEquals(List.of("region", "Region", "Sales region", "Region?", "string", "scalar"), List.of(p.getName(),
                p.getDisplayName(), p.getHelpText(), p.getPromptText(), p.getTypeName(), p.getParameterType()));

        // JSON is wrapped under "entry", and dates are written as strings with an offset, checked
        // here by converting them back.
        JSONObject json = back.toJson().getJSONObject("entry");
        assertEquals("sales", json.getString("id"));
        assertEquals("olga", json.getJSONObject("author").getString("name"));
        assertEquals(UPDATED, millis(json.getString("updated")));
        assertEquals(PUBLISHED, millis(json.getString("published")));
        assertEquals("Sales", json.getJSONArray("titles").getJSONObject(0).getString("text"));
        assertEquals("Sales by region", json.getJSONArray("contents").getJSONObject(0).getString("text"));
        // Two categories, the region plus the kind, and the two links.
        assertEquals(2, json.getJSONArray("categories").length());
        assertEquals(2, json.getJSONArray("links").length());
        // An ACL entry appears in JSON as principal, type and permission, all as lowercase
        // strings.
        assertEquals(Map.of("principal", "editors", "type", "group", "permission", "write"),
                json.getJSONArray("acl").getJSONObject(0).toMap());
    }

    @Test
    void documentWithParametersAndExecutionSurvivesAtomEntry() throws Exception {
        // The default instance supplies the XHTML title and content that are checked after the
        // round trip.
        ReportDocumentBean doc = ReportDocumentBean.getDefaultInstance();
        doc.setId("d1");
        doc.setOwner("olga");
        ParametersBean report = new ParametersBean();
        report.addParameter("region", "North");
        doc.setReportParameters(report);
        // This sets rendering to alt=application/pdf; the timeout is then added to the execution
        // parameters.
        doc.setDefaultExecutionAndRenderingParameters();
        doc.getExecutionParameters().addParameter("timeout", "60");
        doc.setReportCategories(new CategoryBean[] {new CategoryBean("urn:test:schedule", "daily", null)});
        // Status 3 is the value that makes isExecutionFinished true after the round trip.
        ReportExecutionBean.setExecutionStatus(doc, 3);

        ReportDocumentBean back = new ReportDocumentBean(roundTrip(doc));

        assertEquals(Map.of("region", "North"), back.getReportParametersAsMap());
        assertEquals(Map.of("timeout", "60"), back.getExecutionParametersAsMap());
        assertEquals(Map.of("alt", "application/pdf"), back.getRenderingParametersAsMap());
        assertEquals(List.of(new CategoryBean("urn:test:schedule", "daily", null)), List.of(back.getExecutionCategories()));
        assertTrue(back.isExecutionFinished());
        // After the round trip the categories are default-metadata, anonymous-execution, the
        // document kind and the status category.
        assertEquals(Set.of(new CategoryBean("default-metadata"), new CategoryBean("anonymous-execution"),
                ReportDocumentBean.kind, back.getExecutionStatus()), Set.of(back.getCategories()));
        // the default title and content are XHTML fragments
        TextBean title = back.getTitle();
        assertEquals(TextBean.XHTML, title.getType());
        assertEquals("en", title.getLang());
        assertTrue(title.getText().contains(">Report document</"), title.getText());
        assertTrue(back.getContents()[0].getText().contains(">A report document</"));

        JSONObject json = back.toJson().getJSONObject("entry");
        assertEquals("d1", json.getString("id"));
        assertEquals("xhtml", json.getJSONArray("contents").getJSONObject(0).getString("type"));
    }

    @Test
    void lonePresetParametersAndParameterGroupsSurviveAtomEntry() throws Exception {
        // A plain constructor with only the default execution and rendering parameters; the alt
        // parameter must survive even when it stands alone.
        ReportDocumentBean doc = new ReportDocumentBean();
        doc.setDefaultExecutionAndRenderingParameters();
        assertEquals(Map.of("alt", "application/pdf"), new ReportDocumentBean(roundTrip(doc)).getRenderingParametersAsMap());

        ParametersBean group = new ParametersBean();
        group.addParameter("region", "North");
        doc.setReportParameterGroups(new ParameterGroupsBean());
        doc.getReportParameterGroups().addGroup("sales", group);
        ReportDocumentBean back = new ReportDocumentBean(roundTrip(doc));
        assertEquals(Map.of("region", "North"), back.getReportParameterGroups().getGroupParameters("sales").getMap());
        // The URL form of a group parameter is report.parameterGroup.<group>.<name>=<value>.
        assertEquals("report.parameterGroup.sales.region=North", back.getReportParameterGroups().toUrlParametersString());
    }

    @Test
    void relLookupsFollowTheLinks() {
        // A library with empty payload bytes and no content, built only to test link lookups.
        ReportLibraryBean bean = new ReportLibraryBean(texts("Shared"), null, new byte[0], null,
                new LinkBean[] {new LinkBean("http://h/reporting/rest/libraries/shared", "self", null)},
                "olga", "shared", null, UPDATED, PUBLISHED);
        assertEquals("http://h/reporting/rest/libraries/shared", bean.getSelfUrl());

        // Once the links are replaced by an empty set, the self URL is gone, so lookups read the
        // current links every time.
        bean.setLinksAsSet(new HashSet());
        assertNull(bean.getSelfUrl());
    }

    @Test
    void executionOfDocumentSurvivesAtomEntry() throws Exception {
        // A document with no title or content, from which the execution bean is derived.
        ReportDocumentBean doc = new ReportDocumentBean(null, null, null, null, "olga", "d1", "d1", null, UPDATED, PUBLISHED);
        ParametersBean execution = new ParametersBean();
        execution.addParameter("timeout", "60");
        doc.setExecutionParameters(execution);

        ReportExecutionBean back = new ReportExecutionBean(roundTrip(ReportExecutionBean.getInstance(doc)));

        assertEquals("d1", back.getId());
        assertEquals("olga", back.getOwner());
        // A new execution comes back waiting, and the timeout parameter comes back with it.
        assertTrue(back.isExecutionWaiting());
        assertEquals(Map.of("timeout", "60"), back.getExecutionParametersAsMap());
        // The category under the kind's scheme carries getKind() as its term.
        assertEquals(back.getKind(), back.getCategoriesByScheme(ReportExecutionBean.kind.getScheme())[0].getTerm());
        // The JSON holds two categories, which the round trip keeps.
        assertEquals(2, back.toJson().getJSONObject("entry").getJSONArray("categories").length());
    }

    @Test
    void libraryWithRptlibrarySurvivesAtomEntry() throws Exception {
        byte[] library = LIBRARY.getBytes(StandardCharsets.UTF_8);
        ReportLibraryBean bean = new ReportLibraryBean(texts("Shared"), texts("Shared data sources"), library, null,
                new LinkBean[] {new LinkBean("http://h/reporting/rest/libraries/shared", "self", null)},
                "olga", "shared", null, UPDATED, PUBLISHED);

        ReportLibraryBean back = new ReportLibraryBean(roundTrip(bean));

        assertEquals("shared", back.getId());
        assertEquals("shared", back.getSelfName());
        assertEquals("Shared", back.getTitle().getText());
        assertEquals(Set.of(ReportLibraryBean.kind), Set.of(back.getCategories()));
        assertSameXml(library, back.getRptlibrary().readAllBytes());
        assertEquals(UPDATED, millis(back.toJson().getJSONObject("entry").getString("updated")));
    }

    @Test
    void wrongTypesAndMismatchedIdsAreRejected() {
        // A feed document stands in for the entry in each failing call.
        XmlObject feed = FeedDocument.Factory.newInstance();
        String name = feed.getClass().getName();

        // The message ends with the runtime class name of the XML object that was passed.
        ReportingException e = assertThrows(ReportingException.class, () -> new ReportDefinitionBean().fromAtom(feed));
        assertEquals("Unable to read a report definition from " + name, e.getMessage());
        e = assertThrows(ReportingException.class, () -> new ReportExecutionBean().toAtom(feed));
        assertEquals("Unable to write a report execution to " + name, e.getMessage());
        // A String in place of XML is rejected the same way.
        assertThrows(ReportingException.class, () -> new ReportDocumentBean().fromAtom("entry"));
        assertThrows(ReportingException.class, () -> new ReportLibraryBean().toAtom(feed));
        // a definition's id must be its self name
        assertThrows(ReportingException.class, () -> new ReportDefinitionBean(texts("t"), texts("c"), new byte[0],
                null, new LinkBean[0], "olga", "a", "b", null, UPDATED, PUBLISHED));
    }

    @Test
    void defaultTitleAndContentAreOneXhtmlDiv() {
        // The default texts are single XHTML divs declared with single-quoted xmlns.
        ReportDefinitionBean bean = ReportDefinitionBean.getDefaultInstance();

        assertEquals("<div xmlns='http://www.w3.org/1999/xhtml'>Report definition</div>", bean.getTitle().getText());
        assertEquals("<div xmlns='http://www.w3.org/1999/xhtml'>A report definition</div>", bean.getContents()[0].getText());
    }

    @Test
    void plainTextContentKeepsItsTypeAndLang() throws Exception {
        EntryDocument doc = EntryDocument.Factory.newInstance();
        // The text is written straight into a content element, with no bean around it.
        new TextBean("Bonjour", TextBean.TEXT, "fr").toAtom(doc.addNewEntry().addNewContent());

        TextBean back = new TextBean(EntryDocument.Factory.parse(doc.xmlText()).getEntry().getContentArray(0));

        // The type comes back as the string "text", and the language "fr" is kept.
        assertEquals(List.of("Bonjour", "text", "fr"), List.of(back.getText(), back.getTypeAsString(), back.getLang()));
    }
}
