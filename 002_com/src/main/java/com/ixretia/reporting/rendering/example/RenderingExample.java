package com.ixretia.reporting.rendering.example;

import com.ixretia.reporting.rendering.FileRenderingServiceStore;
import com.ixretia.reporting.rendering.FileReportDocumentLoader;
import com.ixretia.reporting.rendering.FileReportOutput;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IRunTask;
import org.ixretia.reporting.rendering.DataRow;
import org.ixretia.reporting.rendering.RenderingService;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Example of the rendering service: loads the rendering context, runs a report design into a report
 * document in the loader's folder, renders that document through the service into the store's
 * folder, and prints the rows that extractData and extractDataRow return.
 *
 * <p>Arguments: [design.rptdesign] [format ...]. Without a design the sample orders.rptdesign is
 * run; without formats html and pdf are rendered. A format is an engine format name (html, pdf,
 * doc, ...) or a MIME type.</p>
 */
public class RenderingExample {

    public static void main(String[] args) throws BirtException {
        List formats = new ArrayList(Arrays.asList(args));
        String designPath = null;
        if (!formats.isEmpty() && ((String) formats.get(0)).endsWith(".rptdesign")) {
            designPath = (String) formats.remove(0);
        }
        if (formats.isEmpty()) {
            formats = Arrays.asList("html", "pdf");
        }

        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("context/reporting-rendering.xml");
        try {
            RenderingService service = context.getBean("renderingService", RenderingService.class);
            FileReportDocumentLoader loader = context.getBean("reportDocumentLoader", FileReportDocumentLoader.class);
            FileRenderingServiceStore store = context.getBean("renderingServiceStore", FileRenderingServiceStore.class);
            IReportEngine engine = service.getReportEngine();

            // The design's file name without extension names both the report and its document.
            String reportName;
            IReportRunnable design;
            if (designPath == null) {
                reportName = "orders";
                design = engine.openReportDesign(RenderingExample.class.getResourceAsStream("orders.rptdesign"));
            } else {
                reportName = new File(designPath).getName().replaceFirst("\\.rptdesign$", "");
                design = engine.openReportDesign(new File(designPath).getAbsolutePath());
            }

            IRunTask runTask = engine.createRunTask(design);
            try {
                runTask.run(new File(loader.getDirectory(), reportName).getPath());
            } finally {
                runTask.close();
            }
            System.out.println("Report document: " + new File(loader.getDirectory(), reportName));

            FileReportOutput output = new FileReportOutput();
            output.setDirectory(store.getDirectory());
            output.setReportDocumentName(reportName);
            for (int i = 0; i < formats.size(); i++) {
                String format = (String) formats.get(i);
                String mimeType = format.indexOf('/') < 0 ? engine.getMIMEType(format) : format;
                if (mimeType == null) {
                    mimeType = format;
                }

                service.render(reportName, reportName, mimeType, null, output, null, null);
                // FileReportOutput names the file after the document and the MIME subtype.
                System.out.println("Rendered " + mimeType + ": "
                        + new File(store.getDirectory(), reportName + '.' + mimeType.substring(mimeType.lastIndexOf('/') + 1)));
            }

            // A null result set name extracts the rows of every result set.
            DataRow[] rows = service.extractData(reportName, reportName, null, null);
            System.out.println("extractData: " + rows.length + " rows");
            for (int i = 0; i < rows.length; i++) {
                printRow(rows[i]);
            }
            if (rows.length > 0) {
                String id = rows[rows.length - 1].getID();
                System.out.println("extractDataRow(" + id + "):");
                printRow(service.extractDataRow(reportName, reportName, id, null));
            }
        } finally {
            context.close();
        }
    }

    private static void printRow(DataRow row) {
        StringBuffer line = new StringBuffer("  ").append(row.getID()).append(':');
        DataRow.Cell[] cells = row.getCells();
        for (int i = 0; i < cells.length; i++) {
            line.append(' ').append(cells[i].getColumnName()).append('=').append(cells[i].getValue());
            if (cells[i].isLink()) {
                line.append(" (link)");
            }
        }
        System.out.println(line);
    }
}
