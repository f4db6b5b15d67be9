package org.ixretia.reporting.rest.client.example;

import com.ixretia.reporting.rest.client.CsvRestStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.ixretia.reporting.ReportingContext;
import org.ixretia.reporting.model.ReportDefinitionBean;
import org.ixretia.reporting.model.ReportDocumentBean;
import org.ixretia.reporting.model.type.ReportDataSet;
import org.ixretia.reporting.rest.client.ReportingService;

/**
 * Example use of the reporting REST client: connects to an endpoint, creates a definition from a
 * .rptdesign file, creates a document of it, saves the document as PDF and HTML, reads one result
 * set as CSV through the tools context and prints the definitions feed.
 * <p>
 * Arguments: endpoint user password rptdesign resultSet [outputFolder]. The CSV is read from the
 * tools context's base URI (setting reporting.http.base.uri), which defaults to the endpoint here.
 */
public class ReportingClientExample {

    public static void main(String[] args) throws Exception {
        if (args.length < 5) {
            System.err.println("Usage: ReportingClientExample endpoint user password rptdesign resultSet [outputFolder]");
            System.exit(2);
        }
        File folder = new File(args.length > 5 ? args[5] : ".");
        folder.mkdirs();

        ReportingService service = new ReportingService(args[1], args[2], args[0]);
        ReportDefinitionBean definition;
        try (InputStream rptdesign = new FileInputStream(args[3])) {
            definition = service.getReportDefinitionStore().create(rptdesign);
        }
        ReportDocumentBean document = (ReportDocumentBean) service.getReportDocumentStore().create(definition.getId(),
                ReportDocumentBean.getDefaultInstance());
        System.out.println("Created document " + document.getId() + " of definition " + definition.getId());

        save(service.getReportDocumentStore().get(definition.getId(), document.getId(), "application/pdf"),
                new File(folder, "report.pdf"));
        save(service.getReportDocumentStore().get(definition.getId(), document.getId(), "text/html"),
                new File(folder, "report.html"));

        if (System.getProperty("reporting.http.base.uri") == null) {
            System.setProperty("reporting.http.base.uri", args[0]);
        }
        CsvRestStore csvStore = ReportingContext.initialize().getBean(CsvRestStore.class);
        ReportDataSet dataSet = csvStore.getCsvDataSet(document.getId(), definition.getId(), args[4]);
        File csv = new File(folder, args[4] + ".csv");
        try (PrintWriter writer = new PrintWriter(csv, "UTF-8")) {
            List<Map<String, String>> rows = dataSet.getData();
            if (!rows.isEmpty()) {
                writer.println(String.join(",", rows.get(0).keySet()));
            }
            for (Map<String, String> row : rows) {
                writer.println(String.join(",", row.values()));
            }
        }
        System.out.println("Wrote " + csv + " (" + dataSet.getData().size() + " rows)");

        System.out.println("Definitions:");
        for (ReportDefinitionBean bean : service.getReportDefinitionsCollectionStore().feed().getReportDefinitions()) {
            System.out.println("  " + bean.getId() + "  " + (bean.getTitle() == null ? "" : bean.getTitle().getText()));
        }
    }

    private static void save(Object content, File file) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            ((ByteArrayOutputStream) content).writeTo(out);
        }
        System.out.println("Wrote " + file);
    }
}
