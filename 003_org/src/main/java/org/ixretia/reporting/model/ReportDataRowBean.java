/*
 * Models one row of report data as an Atom entry. The entry fields come from the AtomDocumentBean
 * base. The result set the row belongs to is a category under a fixed scheme, and the cell values
 * sit in a separate array. The constructors and both Atom conversions pass the datarow kind
 * category to maintainKind. toCsv writes the cells as one quoted CSV line, using the separators
 * from CsvOptions.
 */
package org.ixretia.reporting.model;

import java.io.IOException;
import java.io.Writer;
import java.util.Date;
import java.util.Set;

import org.apache.xmlbeans.XmlObject;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.localization.L10nCommons;
import org.ixretia.reporting.model.atom.AtomDocumentBean;
import org.ixretia.reporting.model.csv.CsvOptions;
import org.ixretia.reporting.model.csv.Csvable;
import org.ixretia.reporting.model.type.TextBean;
import org.w3.x2005.atom.EntryDocument;

public class ReportDataRowBean  extends AtomDocumentBean implements Csvable {
    
    /**
     * This datarow category is what maintainKind receives. getKind returns a different, document
     * kind string.
     */
    public static final CategoryBean kind = new CategoryBean("urn:com:ixretia:reporting:kind",
                                                             "urn:com:ixretia:reporting:kind:datarow",
                                                             "report document data row");
    
    private ReportDataCellBean[] dataCells;

    
    public ReportDataRowBean() {
        super();     
        maintainKind(kind);
    }
    
    public ReportDataRowBean(EntryDocument.Entry entry) {
        super(entry);
        // Parses through the override below, which also applies the kind. A null entry leaves the
        // kind unapplied.
        fromAtom(entry);
    }
    
    public ReportDataRowBean(TextBean[] titles,
                             TextBean[] contents, 
                             CategoryBean[] categories, 
                             LinkBean[] links, 
                             String owner, 
                             String id, 
                             String selfName, 
                             Set acl,
                             long updated,
                             long published) 
    {
        super(titles, contents, categories, links, owner, id, selfName, acl, updated, published);
        maintainKind(kind);
    }  
    
    public ReportDataRowBean(String owner, 
    						 String id, 
    						 String selfName, 
    						 Date updated, 
    						 Date published)
    {
        // Both dates must be non-null, because getTime is called on them. They are passed on as
        // epoch milliseconds.
        super(null, null, null, null, owner, id, selfName, null, updated.getTime(), published.getTime());
        maintainKind(kind);
    }
    
    public ReportDataRowBean(ReportDataRowBean rdrb) {
        super(rdrb);
        // Shares the cell array with the source row. A cell changed through either row shows in
        // both.
        this.dataCells = rdrb.dataCells;
        
        maintainKind(kind);
    }

    /**
     * Returns <code>Entry</code> document kind. 
     */
    public String getKind() {
        
        return "urn:com:ixretia:reporting:kind:document";
    }

    /**
     * Return resultset data row belongs to.
     * @return the term of the first resultset category, or null if there is none
     */
    public String getResultSet() {
		// Only the first category in the result-set scheme counts, even if there are several.
		CategoryBean[] resultSetCategories = getCategoriesByScheme("urn:com:ixretia:reporting:data:resultset");
		if (resultSetCategories != null && resultSetCategories.length > 0) {
			return resultSetCategories[0].getTerm();
		}
		
		return null;
	}
    
    public void setResultSet(String resultSet) {
        
        // Drops every existing result-set category first, so the row keeps one. The new category
        // uses the name as both term and label.
        removeCategories(getCategoriesByScheme("urn:com:ixretia:reporting:data:resultset"));        
        addCategory(new CategoryBean("urn:com:ixretia:reporting:data:resultset", 
                                     resultSet,
                                     resultSet));
    }
    
    public ReportDataCellBean[] getDataCells() {
        return this.dataCells;
    }
    
    public void setDataCells(ReportDataCellBean[] dataCells) {
        this.dataCells = dataCells;
    }

    public void fromAtom(Object source) 
      throws ReportingException 
    {
         
        // Null input is accepted and leaves the bean unchanged. Any type other than an Entry
        // raises ReportingException.
        if (source == null) {
            // Just return
        } else if (source instanceof EntryDocument.Entry) {
            super.fromAtom(source);
            maintainKind(kind);
        } else {
            throw new ReportingException(
                            new L10nCommons("ReportDataRowBean.1").arg(source.getClass().getName()));
        }
    }
    
    public void toAtom(XmlObject source) {
        
        if (source == null) {
            // Just return
        } else if (source instanceof EntryDocument.Entry) {
            // The kind is set before the base writes the entry. This override writes no cell data
            // itself.
            maintainKind(kind);
            super.toAtom(source);
        } else {
            throw new ReportingException(
                new L10nCommons("ReportDataRowBean.2").arg(source.getClass().getName()));
        }
    }

    
    public void toCsv(Writer output) throws IOException {

    	// Uses default CsvOptions.
    	toCsv(output, new CsvOptions());
    }
    
    public void toCsv(Writer output, CsvOptions csvOptions) throws IOException {

        if (dataCells != null) {
            String cell;
            for (int i = 0; i < dataCells.length; i++) {
                
                cell = dataCells[i].getValue();
                // A null value writes nothing between separators, giving an empty field. An empty
                // string writes "".
                if (cell != null) {
                    if (cell.indexOf('\"') != -1) {
                        // Embedded quotes are doubled as CSV requires. Example: say "hi" is
                        // written as "say ""hi""".
                        cell = cell.replaceAll("\"", "\"\"");
                    }
                    
                    output.write('\"');
                    output.write(cell);
                    output.write('\"');
                }
                
                // The last cell ends with the row separator instead of the cell separator. An
                // empty cell array writes nothing at all, not even a row end.
                if (i < dataCells.length - 1) {
                    output.write(csvOptions.getCellSeparator());    
                } else {
                    output.write(csvOptions.getRowSeparator());
                }
            }
        }
    }
}
