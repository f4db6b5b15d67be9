/*
 * Checks that CsvRestStore, taken from the tools context whose base URI the base class points at
 * the test server, reads a document's result sets as lists of column-to-value rows.
 */
package org.ixretia.reporting.rest.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixretia.reporting.rest.client.CsvRestStore;

import java.util.List;
import java.util.Map;

import org.ixretia.reporting.ReportingContext;
import org.ixretia.reporting.model.type.ReportDataSet;
import org.junit.jupiter.api.Test;

class CsvDatasetRestStoreTest extends StandInServerTest {

    @Test
    void readsResultSetsThroughTheToolsContext() throws Exception {
        // Creates the definition "extracted" with one document named "data".
        String definition = definitionWithDocuments("extracted", "data");
        CsvRestStore store = ReportingContext.initialize().getBean(CsvRestStore.class);

        ReportDataSet sales = store.getCsvDataSet("data", definition, "salesTable");
        assertEquals(List.of(Map.of("region", "North", "amount", "10"), Map.of("region", "South", "amount", "20"),
                Map.of("region", "West", "amount", "30")), sales.getData());

        // Several result sets come back in the order of the requested ids, so index 1 is
        // regionsTable.
        List<ReportDataSet> both = store.getCsvDataSets("data", definition, List.of("salesTable", "regionsTable"));
        assertEquals("regionsTable", both.get(1).getDataSetId());
        assertEquals(List.of(Map.of("region", "North"), Map.of("region", "South"), Map.of("region", "West")),
                both.get(1).getData());
    }
}
