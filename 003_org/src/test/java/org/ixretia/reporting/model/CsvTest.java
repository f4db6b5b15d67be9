/*
 * Tests the CSV path both ways: ReportDataRowsCollectionBean.toCsv writes rows with every value
 * quoted and CRLF line ends, and CsvParser reads such text back into a ReportDataSet of
 * label-to-value maps. The row helper is also used by CollectionsTest.
 */
package org.ixretia.reporting.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.ixretia.reporting.model.csv.CsvParser;
import org.ixretia.reporting.model.type.ReportDataSet;
import org.junit.jupiter.api.Test;

/**
 * Data rows written as CSV, and that CSV read back into a data set.
 */
class CsvTest {

    /**
     * Pairs alternating label and value strings: ("sales", "region", "North", "amount", "10")
     * gives two cells, region=North and amount=10; a trailing unpaired label is dropped by the
     * integer division.
     */
    static ReportDataRowBean row(String resultSet, String... labelsAndValues) {
        ReportDataCellBean[] cells = new ReportDataCellBean[labelsAndValues.length / 2];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = new ReportDataCellBean(labelsAndValues[2 * i], labelsAndValues[2 * i + 1]);
        }
        ReportDataRowBean row = new ReportDataRowBean();
        row.setResultSet(resultSet);
        row.setDataCells(cells);
        return row;
    }

    static String csv(ReportDataRowBean... rows) throws Exception {
        ReportDataRowsCollectionBean collection = new ReportDataRowsCollectionBean();
        collection.setReportDataRows(rows);
        StringWriter out = new StringWriter();
        collection.toCsv(out);
        return out.toString();
    }

    @Test
    void rowsToCsvAndBackIntoDataSet() throws Exception {
        String csv = csv(row("sales", "region", "North", "amount", "10"), row("sales", "region", "South", "amount", "20"));
        // The header line comes from the labels and is written once for these two rows of the same
        // result set.
        assertEquals("\"region\",\"amount\"\r\n\"North\",\"10\"\r\n\"South\",\"20\"\r\n", csv);

        // The document and data set ids are taken from the arguments to parse, not from the CSV
        // text.
        ReportDataSet data = new CsvParser().parse(new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)), "d1", "sales");

        assertEquals("d1", data.getDocumentId());
        assertEquals("sales", data.getDataSetId());
        assertEquals(List.of(Map.of("region", "North", "amount", "10"), Map.of("region", "South", "amount", "20")),
                data.getData());
    }

    @Test
    void emptyLastCellIsKeptAndBlankHeaderGivesNoRows() throws Exception {
        CsvParser parser = new CsvParser();
        String csv = "\"region\",\"note\"\r\n\"North\",\"\"\r\n";

        assertEquals(List.of(Map.of("region", "North", "note", "")),
                parser.parse(new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)), "d1", "sales").getData());
        // A leading empty line leaves a blank header, and the parser then returns no rows instead
        // of taking the next line as the header.
        assertEquals(List.of(), parser.parse(new ByteArrayInputStream(("\r\n" + csv).getBytes(StandardCharsets.UTF_8)),
                "d1", "sales").getData());
    }

    @Test
    void eachResultSetGetsItsHeaderAndQuotesAreDoubled() throws Exception {
        // Two result sets: the second one gets its own header after an empty line, embedded quotes
        // are doubled, and a null value is written as nothing after the comma, unlike a quoted
        // empty string.
        String csv = csv(row("totals", "sum", "30"),
                row("notes", "say \"hi\"", "He said \"no\"", "empty", null));
        assertEquals("\"sum\"\r\n\"30\"\r\n\r\n\"say \"\"hi\"\"\",\"empty\"\r\n\"He said \"\"no\"\"\",\r\n", csv);
    }
}
