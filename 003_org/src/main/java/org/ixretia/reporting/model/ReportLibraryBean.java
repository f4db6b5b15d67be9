/*
 * Models a report library as an Atom entry whose rptlibrary extension carries a library design,
 * kept in memory as an InputStream of XML bytes. fromAtom lets the parent read the common entry
 * fields, then saves the first library element of the first extension as a standalone library
 * document and exposes its bytes as a new stream. toAtom runs the reverse path: it parses the
 * stream back into a library element and attaches it as an extension, but only when the options
 * ask for extensions. The constructors call maintainKind so the kind category stays attached, and
 * the entry constructor hands all its work to fromAtom.
 */
package org.ixretia.reporting.model;

import com.ixretia.reporting.rest.schemas.RestSchemasHelper;
import com.ixretia.x2007.x01.reporting.RptlibraryDocument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlObject;
import org.eclipse.birt.x2005.design.LibraryDocument;
import org.ixretia.reporting.ReportingConstants;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.localization.L10nCommons;
import org.ixretia.reporting.model.atom.AtomDocumentBean;
import org.ixretia.reporting.model.atom.AtomOptions;
import org.ixretia.reporting.model.atom.Atomable;
import org.ixretia.reporting.model.type.TextBean;
import org.w3.x2005.atom.EntryDocument;

/**
 * Report library bean.
 */
public class ReportLibraryBean extends AtomDocumentBean implements Atomable,
        ReportingConstants {

    private static final Log logger = LogFactory.getLog(ReportLibraryBean.class);

    /**
     * Report resource kind.
     */
    public final static CategoryBean kind = new CategoryBean("urn:com:ixretia:reporting:kind", "urn:com:ixretia:reporting:kind:library", "report library");

    /**
     * Library design as readable XML bytes; while it is null, toAtom writes no extension.
     */
    protected InputStream rptlibrary;


    /**
     * Constructor.
     */
    public ReportLibraryBean() {
        super();
        maintainKind(kind);
    }


    /**
     * rptlibrary must be a non-null array, because ByteArrayInputStream needs a buffer to wrap;
     * each call wraps the bytes in a fresh stream.
     */
    public ReportLibraryBean(final TextBean[] titles, final TextBean[] contents,
                             final byte[] rptlibrary, final CategoryBean[] categories, LinkBean[] links,
                             final String owner, final String id, final Set acl, final long updated,
                             final long published) {

        // The id is passed in both the id and the self-URL positions, the same positions that the
        // owner/id/selfUrl constructor below fills separately.
        super(titles, contents, categories, links, owner, id, id, acl, updated,
                published);

        maintainKind(kind);
        this.rptlibrary = new ByteArrayInputStream(rptlibrary);
    }

    public ReportLibraryBean(final String owner, final String id, final String selfUrl, final Date modified, final Date created) {

        // modified and created must be non-null because getTime is called on them; titles,
        // contents, categories, links and acl stay null, and no design stream is set.
        super(null, null, null, null, owner, id, selfUrl, null, modified.getTime(), created.getTime());
        maintainKind(kind);
    }

    /**
     * ReportLibraryBean constructor
     *
     * @param reportLibraryBean
     */
    public ReportLibraryBean(final ReportLibraryBean reportLibraryBean) {
        super(reportLibraryBean);
        // The copy shares the source's stream object rather than its bytes, so reading it through
        // one bean moves the position seen by the other.
        this.rptlibrary = reportLibraryBean.rptlibrary;
        maintainKind(kind);
    }

    /**
     * Constructor
     *
     * @param entryDoc
     */
    public ReportLibraryBean(final EntryDocument.Entry entryDoc) {

        // A null entry skips all parsing, including the maintainKind call inside fromAtom.
        fromAtom(entryDoc);
    }


    public InputStream getRptlibrary() {
        return rptlibrary;
    }

    public void setRptlibrary(final InputStream rptlibrary) {
        this.rptlibrary = rptlibrary;
    }


    /**
     * Parses report library entry from Atom entry.
     *
     * @param atomInput
     * @throws org.ixretia.reporting.ReportingException
     *
     */
    public void fromAtom(final Object atomInput) throws ReportingException {

        if (atomInput != null) {
            if (atomInput instanceof EntryDocument.Entry) {

                // The parent reads the common entry fields first, and maintainKind runs afterwards
                // so the kind category is put back whatever categories were parsed.
                super.fromAtom(atomInput);
                maintainKind(kind);

                final EntryDocument.Entry entryDoc = (EntryDocument.Entry) atomInput;

                // read the rptlibrary extension
                final RptlibraryDocument.Rptlibrary[] rptlibraryBeans = RestSchemasHelper.getRptlibraryArray(entryDoc);

                ByteArrayOutputStream stream = null;

                // Only the first rptlibrary extension and its first library element are used, and
                // any others are ignored; when there are none, the current stream is left
                // unchanged.
                if (rptlibraryBeans != null && rptlibraryBeans.length > 0) {

                    final LibraryDocument.Library[] libraryBeans = rptlibraryBeans[0].getLibraryArray();

                    if (libraryBeans!=null && libraryBeans.length > 0){

                        // serialize the library bean and save it into the
                        // InputStream
                        try{
                            stream = new ByteArrayOutputStream();
                            // Wrapping the element in a new LibraryDocument makes save write a
                            // complete library document, which toAtom can later read back with
                            // LibraryDocument.Factory.parse.
                            final LibraryDocument libDoc = LibraryDocument.Factory.newInstance();
                            libDoc.setLibrary(libraryBeans[0]);
                            libDoc.save(stream);

                            // set report library
                            this.setRptlibrary(new ByteArrayInputStream(stream.toByteArray()));

                        } catch (IOException e) {
                            logger.error(new L10nCommons("ReportLibraryBean.4"), e);
                            throw new ReportingException(new L10nCommons("ReportlibraryBean.5"),e);
                        }
                        finally {
                            // A failure to close is only logged, so it never hides a stream that
                            // has already been set.
                            if (stream != null){
                                try{
                                    stream.close();
                                }catch(IOException e){
                                    logger.error(new L10nCommons("ReportLibraryBean.6"), e);
                                }
                            }
                        }
                    }

                }

            } else {
                // Any non-null input that is not an Atom entry is rejected with its class name in
                // the message; a null input is ignored without error.
                throw new ReportingException(new L10nCommons(
                        "ReportLibraryBean.7").arg(atomInput.getClass().getName()));
            }
        }
    }

    /**
     * Serializes bean to atom entry.
     *
     * @param atomOutput
     * @param flags
     */
    public void toAtom(final XmlObject atomOutput, final AtomOptions flags) {

        if (atomOutput != null) {
            if (atomOutput instanceof EntryDocument.Entry) {
                maintainKind(kind);
                // The parent always gets default options; flags only decides whether this method
                // adds the library extension.
                super.toAtom(atomOutput, new AtomOptions());

                // The extension is written only when flags is non-null and serializeExtensions is
                // set.
                if (flags!= null && flags.serializeExtensions){
                    final EntryDocument.Entry entryDoc = (EntryDocument.Entry) atomOutput;
                    final InputStream stream = this.getRptlibrary();

                    if (stream != null) {

                        // create report library bean
                        final RptlibraryDocument.Rptlibrary rptlibraryBean = RptlibraryDocument.Rptlibrary.Factory.newInstance();

                        // open stream as library document and construct library bean
                        try{
                            // Parsing reads the stream from its current position, and any failure,
                            // not only an IOException, is logged and rethrown as a
                            // ReportingException.
                            final LibraryDocument libDoc = LibraryDocument.Factory.parse(stream);
                            rptlibraryBean.setLibraryArray(new LibraryDocument.Library[]{libDoc.getLibrary()});

                        } catch (Exception e) {
                            logger.error(new L10nCommons("ReportDefinitionBean.8"),e);
                            throw new ReportingException(new L10nCommons("ReportDefinitionBean.9"),e);
                        }

                        // create report library extension in entry document
                        RestSchemasHelper.addNewRptlibrary(entryDoc, rptlibraryBean);
                    }
                }
            } else {
                throw new ReportingException(new L10nCommons("ReportLibraryBean.10")
                        .arg(atomOutput.getClass().getName()));
            }
        }
    }

    /**
     * Serializes bean to atom entry.
     *
     * @param atomOutput
     * @throws ReportingException
     */
    public void toAtom(final XmlObject atomOutput) throws ReportingException {
        // Delegates with a new AtomOptions, so whether extensions are written depends on that
        // object's default serializeExtensions value.
        toAtom(atomOutput, new AtomOptions());
    }


    /**
     * Creates ReportLibraryBean with default content.
     *
     * @return
     */
    public static ReportLibraryBean getDefaultInstance() {

        // Builds a library with one English title, one English content text and a single
        // default-metadata category, with the texts taken from localized messages; no design
        // stream is set.
        final ReportLibraryBean reportLibrary = new ReportLibraryBean();
        reportLibrary.setTitles(new TextBean[]{new TextBean()});
        reportLibrary.getTitles()[0].setXhtmlText(new L10nCommons(
                "ReportLibraryBean.12").getString());
        reportLibrary.getTitles()[0].setLang("en");

        // setCategories replaces the category array, and toAtom calls maintainKind again before it
        // writes.
        reportLibrary.setCategories(new CategoryBean[]{new CategoryBean("default-metadata")});
        reportLibrary.setContents(new TextBean[]{new TextBean()});
        reportLibrary.getContents()[0].setXhtmlText(new L10nCommons(
                "ReportLibraryBean.15").getString());
        reportLibrary.getContents()[0].setLang("en");

        return reportLibrary;
    }
    
    /**
     * Returns the kind of resource.
     * 
     * @return Resource kind.
     */
    public String getKind() {
        // Matches the term of the kind category declared above.
        return "urn:com:ixretia:reporting:kind:library";
    }
}
