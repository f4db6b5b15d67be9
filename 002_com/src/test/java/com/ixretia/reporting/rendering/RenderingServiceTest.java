/*
 * Starts the Spring rendering context with its three folder settings pointed into a temporary
 * directory, and runs the sample orders design into a report document once for the class. The
 * tests then check the rendering service against that document: HTML and PDF output, extraction of
 * a named result set and of one row by id, and the exceptions for an unsupported MIME type, an
 * unknown context handler and a missing document. Every test shares the static folder, context and
 * service, so each one relies on the document written in runSampleDesign.
 */
package com.ixretia.reporting.rendering;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IRunTask;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.rendering.DataRow;
import org.ixretia.reporting.rendering.RenderingService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The rendering service as the rendering context wires it, on a document run from the sample
 * design. The context (and with it the BIRT engine) is started once for all tests.
 */
class RenderingServiceTest {

    /**
     * Each name becomes the system property reporting.rendering.<name>, pointing at a subfolder of
     * the same name in the temp folder; "store" is where the HTML test later finds the image.
     */
    private static final String[] SETTINGS = {"documents", "temp", "store"};

    @TempDir
    static Path folder;

    private static ClassPathXmlApplicationContext context;
    private static RenderingService service;

    @BeforeAll
    static void runSampleDesign() throws Exception {
        for (String setting : SETTINGS) {
            // The properties are set before the context is created so they are already in place
            // while it is built.
            System.setProperty("reporting.rendering." + setting, folder.resolve(setting).toString());
        }
        context = new ClassPathXmlApplicationContext("context/reporting-rendering.xml");
        service = context.getBean("renderingService", RenderingService.class);

        IReportEngine engine = service.getReportEngine();
        // The design is read from the classpath next to this class and opened by the engine that
        // the service itself exposes.
        IRunTask runTask = engine.createRunTask(engine.openReportDesign(
                RenderingServiceTest.class.getResourceAsStream("example/orders.rptdesign")));
        // The document is written to documents/orders, the name that render and extractData pass
        // as their second argument.
        runTask.run(folder.resolve("documents/orders").toString());
        runTask.close();
    }

    @AfterAll
    static void closeContext() {
        // The context is closed first and only then are the properties cleared, so test classes
        // that run later do not see them.
        context.close();
        for (String setting : SETTINGS) {
            System.clearProperty("reporting.rendering." + setting);
        }
    }

    /**
     * Renders the "orders" document into the temp folder and reads the output back. The file name
     * is built from the MIME subtype: for "text/html", indexOf('/') is 4, substring(5) is "html",
     * giving orders.html; "application/pdf" gives orders.pdf. ISO-8859-1 maps each byte to one
     * char, so binary PDF output reads as a string without decoding errors.
     */
    private static String render(String mimeType, Map parameters) throws Exception {
        FileReportOutput output = new FileReportOutput();
        output.setDirectory(folder.toFile());
        output.setReportDocumentName("orders");
        // The base URL given here supplies the /reporting path that the HTML test expects in front
        // of root-relative links.
        service.render("orders", "orders", mimeType, parameters, output, "http://localhost:8080/reporting", Locale.ENGLISH);
        return Files.readString(folder.resolve("orders." + mimeType.substring(mimeType.indexOf('/') + 1)),
                StandardCharsets.ISO_8859_1);
    }

    @Test
    void rendersHtmlWithRowsImageAndLinks() throws Exception {
        // An empty parameter map here and null in rendersPdf are both accepted.
        String html = render("text/html", new HashMap());

        assertTrue(html.contains("Apples") && html.contains("Pears") && html.contains("Plums"), html);

        // The design's embedded image is written by HTMLImageHandler into the store's folder under
        // the name the store chose, and the page refers to that name.
        assertTrue(html.contains("src=\"orders.logo.png.png\""), html);
        // The image lands in the store folder, not beside orders.html, yet the page refers to it
        // by bare name.
        byte[] image = Files.readAllBytes(folder.resolve("store/orders.logo.png.png"));
        // The written image must match the expected bytes exactly.
        assertArrayEquals(Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAJElEQVR42mP4sEABjhQSDsARLnGGQaiBGEXI4oNRw2g8DAoNAPzBeBB11OHmAAAAAElFTkSuQmCC"),
                image);

        // Root-relative links get the base URL's path, absolute ones stay, and drill-through links
        // follow the report URI pattern.
        assertTrue(html.contains("href=\"/reporting/help/orders.html\""), html);
        assertTrue(html.contains("href=\"http://example.com/fruit/pears\""), html);
        assertTrue(html.contains("href=\"/reporting/rest/reports/order-details.rptdesign?item=Apples"), html);
    }

    @Test
    void rendersPdf() throws Exception {
        // Null parameters are accepted.
        String pdf = render("application/pdf", null);

        // Checks only the PDF header and the end-of-file marker, not the page content.
        assertTrue(pdf.startsWith("%PDF-"));
        assertTrue(pdf.contains("%%EOF"));
    }

    @Test
    void extractsNamedResultSet() {
        // The third argument names the result set. Row ids are the set name, "_" and a 1-based row
        // number, so rows[1] is "orders_2".
        DataRow[] rows = service.extractData("orders", "orders", "orders", Locale.ENGLISH);

        assertEquals(3, rows.length);
        assertEquals("orders_2", rows[1].getID());
        assertEquals("Pears", rows[1].getCells()[0].getValue());
        // Cell values come back as text, so the quantity is "7" and not a number.
        assertEquals("7", rows[1].getCells()[1].getValue());
        assertTrue(rows[1].getCells()[2].isLink());
        // An unknown result set name gives an empty array, not null and not an exception.
        assertEquals(0, service.extractData("orders", "orders", "no-such-set", Locale.ENGLISH).length);
    }

    @Test
    void extractsRowById() {
        // The id "orders_3" selects the third row, which is why its first cell holds Plums.
        DataRow row = service.extractDataRow("orders", "orders", "orders_3", Locale.ENGLISH);

        assertEquals("orders_3", row.getID());
        assertEquals("Plums", row.getCells()[0].getValue());
        // A row past the end or an id without a row number gives no row.
        assertNull(service.extractDataRow("orders", "orders", "orders_9", Locale.ENGLISH));
        assertNull(service.extractDataRow("orders", "orders", "orders", Locale.ENGLISH));
    }

    @Test
    void rejectsUnsupportedMimeTypeAndUnknownContextHandler() {
        // The message names the rejected MIME type exactly.
        ReportingException e = assertThrows(ReportingException.class, () -> render("application/x-unknown", null));
        assertEquals("Unsupported MIME type: application/x-unknown", e.getMessage());

        // The "context-handler" parameter picks a handler by name, and an unknown name fails
        // instead of falling back to the MIME type.
        Map parameters = new HashMap();
        parameters.put("context-handler", "no-such-handler");
        e = assertThrows(ReportingException.class, () -> render("text/html", parameters));
        assertEquals("Unknown rendering context handler: no-such-handler", e.getMessage());
    }

    @Test
    void failsOnMissingDocument() {
        // The output points at a document name for which no document was run.
        FileReportOutput output = new FileReportOutput();
        output.setDirectory(folder.toFile());
        output.setReportDocumentName("missing");

        // Null parameters, base URL and locale still reach the missing-document failure.
        assertThrows(ReportingException.class,
                () -> service.render("orders", "missing", "text/html", null, output, null, null));
        assertThrows(ReportingException.class, () -> service.extractData("orders", "missing", "orders", null));
        assertThrows(ReportingException.class, () -> service.extractDataRow("orders", "missing", "orders_1", null));
        // The failed render leaves no partial missing.html behind.
        assertFalse(new File(folder.toFile(), "missing.html").exists());
    }
}
