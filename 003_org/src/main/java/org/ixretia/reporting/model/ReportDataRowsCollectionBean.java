/*
 * Models a collection of report data rows as an Atom feed built on AtomCollectionBean. fromAtom
 * turns each feed entry into a ReportDataRowBean and reads OpenSearch data. toAtom writes the base
 * feed, then one entry per row, then OpenSearch data. toJson puts the rows' JSON under "entries"
 * in the base feed's JSON object. toCsv runs through the rows in order and writes a header of
 * column labels each time the result set changes.
 */
package org.ixretia.reporting.model;

import java.io.IOException;
import java.io.Writer;
import java.util.Set;

import org.apache.xmlbeans.XmlObject;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.localization.L10nCommons;
import org.ixretia.reporting.model.atom.AtomCollectionBean;
import org.ixretia.reporting.model.atom.AtomOptions;
import org.ixretia.reporting.model.csv.CsvOptions;
import org.ixretia.reporting.model.csv.Csvable;
import org.ixretia.reporting.model.type.TextBean;
import org.w3.x2005.atom.EntryDocument;
import org.w3.x2005.atom.FeedDocument;

public class ReportDataRowsCollectionBean extends AtomCollectionBean implements Csvable {


    /**
     * getId returns this constant on every call, and setId ignores its argument. An id given to a
     * constructor or read from a feed is therefore never what getId reports.
     */
    public static final String ID = "urn:ixretia2:reporting:collection:reportddata";

    public static final CategoryBean kind = new CategoryBean("urn:com:ixretia:reporting:kind",
            												 "urn:com:ixretia:reporting:kind:datarows:collection",
                                                             "report document data");
    
    private ReportDataRowBean[] reportDataRows;

    public ReportDataRowsCollectionBean() {
        // No kind is applied here. fromAtom, toAtom and toJson apply it later.
        super();
    }
    
    public ReportDataRowsCollectionBean(FeedDocument feedDocument) 
    {
        super(feedDocument);
        fromAtom(feedDocument);
    }
    
    public ReportDataRowsCollectionBean(TextBean[] titles,
                                        TextBean[] subtitles,
                                        ReportDataRowBean[] reportDataRows,
                                        CategoryBean[] categories, 
                                        LinkBean[] links,
                                        String owner,
                                        String id,
                                        Set acl,
                                        long updatedUtc
    ) {
        super(titles, subtitles, categories, links, owner, id, acl, updatedUtc);
        maintainKind(kind);
        this.reportDataRows = reportDataRows;
    }

    
    public String getId() {
        return ID;
    }

    public void setId(String id) {
    	
    }

    public String getKind() {
        return "urn:com:ixretia:reporting:kind:datarows:collection";
    }
    
    public ReportDataRowBean[] getReportDataRows() {
        return this.reportDataRows;
    }
    
    public void setReportDataRows(ReportDataRowBean[] reportDataRows) {
        this.reportDataRows = reportDataRows;
    }

    public void fromAtom(Object feedDocument) 
      throws ReportingException 
    {
         
        if (feedDocument == null) {
            // Just return
        } else if (feedDocument instanceof FeedDocument) {
            
            super.fromAtom(feedDocument);
            maintainKind(kind);
            
            // Parse entries
            FeedDocument.Feed feed = ((FeedDocument)feedDocument).getFeed();
            EntryDocument.Entry[] entryArray = feed.getEntryArray(); 
            // A feed with no entries yields an empty array, not null.
            if (entryArray != null && entryArray.length > 0) {

                reportDataRows = new ReportDataRowBean[entryArray.length];
                for (int i = 0; i < entryArray.length; i++) {
                    // Each row constructor parses its entry and applies the datarow kind.
                    reportDataRows[i] = new ReportDataRowBean(entryArray[i]);
                }
            } else {
                reportDataRows = new ReportDataRowBean[0];
            }
            
            fromAtomOpenSearch(feed);

        } else {
            throw new ReportingException(
                            new L10nCommons("ReportDataRowsCollectionBean.1").arg(feedDocument.getClass().getName()));
        }
    }
    
    public void toAtom(XmlObject feedDocument) {
        
        // Uses default AtomOptions.
        toAtom(feedDocument, new AtomOptions());
    }

    public void toAtom(XmlObject feedDocument, AtomOptions atomOptions) {
        
        if (feedDocument == null) {
            // Just return
        } else if (feedDocument instanceof FeedDocument) {
            
            // The kind is set before the base writes the feed.
            maintainKind(kind);
            super.toAtom(feedDocument, atomOptions);
            
            FeedDocument.Feed feed = ((FeedDocument)feedDocument).getFeed();            
            if (reportDataRows != null && reportDataRows.length > 0) {                
                for (int i = 0; i < reportDataRows.length; i++) {
                    // Entries are appended in array order, one fresh entry per row. A null or
                    // empty row array adds none.
                    EntryDocument.Entry newEntry = feed.addNewEntry();                    
                    reportDataRows[i].toAtom(newEntry, atomOptions);
                }            
            } 
            
            toAtomOpenSearch(feed);

        } else {
            throw new ReportingException(
                new L10nCommons("ReportDataRowsCollectionBean.2").arg(feedDocument.getClass().getName()));
        }
    }

    
    public JSONObject toJson() {
        
        try {
            maintainKind(kind);
            JSONObject jsonFeed = super.toJson();        
            // The base JSON must contain a "feed" object. Otherwise get throws JSONException,
            // which the catch turns into ReportingException.
            JSONObject jsonResource = (JSONObject) jsonFeed.get("feed");
            
            if (reportDataRows != null && reportDataRows.length > 0) {
                JSONArray jsonEntries = new JSONArray();
                for (int i = 0; i < reportDataRows.length; i++) {
                    jsonEntries.put(reportDataRows[i].toJson());
                }
                
                // The "entries" key appears only when there is at least one row.
                jsonResource.put("entries", jsonEntries);            
            } 
    
            return jsonFeed;
        
        } catch (JSONException e) {
            throw new ReportingException(new L10nCommons("ReportDataRowsCollectionBean.jsonFailed"), e);
        }
    }

    public void toCsv(Writer output) throws IOException {
        
        toCsv(output, new CsvOptions());
    }
    
    public void toCsv(Writer output, CsvOptions csvOptions) throws IOException {
        
        if (reportDataRows != null) {
            
            ReportDataCellBean[] dataCells;
            // Result set of the last header written. Starting at null means the first row that has
            // cells always gets a header, with no separator before it.
            String resultSet = null;
            String column;            
            
            for (int i = 0; i < reportDataRows.length; i++) {
                
                String newResultSet = reportDataRows[i].getResultSet();                
                dataCells = reportDataRows[i].getDataCells();

                // A header is written only when the row's result set differs from the one last
                // given a header. A row with null cells never triggers a header. Example: result
                // sets A, A, B give header A, row, row, separator, header B, row.
                if (! newResultSet.equals(resultSet) && dataCells != null) {
                    
                    if (resultSet != null) {
                        // The result-set separator goes only between groups, never before the
                        // first header.
                        output.write(csvOptions.getResultSetSeparator());
                    }
                    
                    // Output header row                    
                    for (int ci = 0; ci < dataCells.length; ci++) {
                                                
                        column = dataCells[ci].getColumnLabel();
                        // Labels are quoted, and their quotes doubled, the same way as cell
                        // values.
                        if (column.indexOf('\"') != -1) {
                            column = column.replaceAll("\"", "\"\"");
                        }
                        
                        output.write('\"');
                        output.write(column);
                        output.write('\"');
                        
                        if (ci < dataCells.length - 1) {
                            output.write(csvOptions.getCellSeparator());    
                        } else {                            
                            output.write(csvOptions.getRowSeparator());
                        }                        
                    }
                    resultSet = newResultSet;
                }                
                // Every row is written, whether or not a header came before it, using the same
                // options.
                reportDataRows[i].toCsv(output, csvOptions);
            }         
        }
	}

}
