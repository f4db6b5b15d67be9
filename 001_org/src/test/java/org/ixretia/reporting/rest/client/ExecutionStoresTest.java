/*
 * Checks that executions are read-only through the client. Each document created for a definition
 * shows up as one of its executions, which can be read singly, as the latest or as a feed. Create,
 * update and delete are refused.
 */
package org.ixretia.reporting.rest.client;

import static org.ixretia.reporting.rest.client.DefinitionStoresTest.ids;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.model.ReportExecutionBean;
import org.ixretia.reporting.model.ReportExecutionsCollectionBean;
import org.ixretia.reporting.persistency.ReportExecutionStore;
import org.ixretia.reporting.persistency.ReportExecutionsCollectionStore;
import org.junit.jupiter.api.Test;

class ExecutionStoresTest extends StandInServerTest {

    @Test
    void readsExecutionsAndTheirFeed() {
        String definition = definitionWithDocuments("executed", "run1", "run2");
        ReportExecutionStore store = service.getReportExecutionStore();
        // With documents run1 and then run2, the latest execution is run2, and it is already
        // finished.
        ReportExecutionBean last = (ReportExecutionBean) store.getLast(definition);
        assertEquals("run2", last.getId());
        assertTrue(last.isExecutionFinished());
        assertEquals("run1", store.get(definition, "run1").getId());

        ReportExecutionsCollectionStore collection = service.getReportExecutionsCollectionStore();
        // The feed takes only the definition name, so it lists every execution of it: run1 and
        // run2, in creation order.
        ReportExecutionsCollectionBean feed = collection.feed(definition);
        assertEquals(List.of("run1", "run2"), ids(feed.getReportExecutions()));
        // Writing the feed back returns the same executions in the same order.
        assertEquals(List.of("run1", "run2"), ids(collection.update(definition, feed).getReportExecutions()));
    }

    @Test
    void refusesToCreateUpdateOrDeleteExecutions() {
        ReportExecutionStore store = service.getReportExecutionStore();
        ReportExecutionBean bean = ReportExecutionBean.getDefaultInstance();
        // Each of the three write calls must throw ReportingException; no particular error code is
        // asserted.
        assertThrows(ReportingException.class, () -> store.create("executed", bean));
        assertThrows(ReportingException.class, () -> store.update(bean));
        assertThrows(ReportingException.class, () -> store.delete("executed", "run1"));
    }
}
