package org.ixretia.reporting.model;

import com.ixretia.reporting.rest.schemas.RestSchemasHelper;
import com.ixretia.x2007.x01.reporting.RptdesignDocument;
import com.ixretia.x2007.x01.reporting.RptdesignParameterDocument;
import com.ixretia.x2007.x01.reporting.RptdesignParametersDocument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlObject;
import org.eclipse.birt.x2005.design.ReportDocument;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.RptdesignParameterBean;
import org.ixretia.reporting.localization.L10nCommons;
import org.ixretia.reporting.model.atom.AtomDocumentBean;
import org.ixretia.reporting.model.atom.AtomOptions;
import org.ixretia.reporting.model.atom.Atomable;
import org.ixretia.reporting.model.type.TextBean;
import org.ixretia.reporting.rest.NonCloseableInputStream;
import org.w3.x2005.atom.EntryDocument;

/**
 * A data bean representing report definition artifact. It holds both atom
 * metadata and report definition contents. These two items are reflected by the
 * atom feed format.
 * <p/>
 * Unless otherwise specified, all bean fields may be set to null, meaning
 * optionality of underlying atom items.
 */
public class ReportDefinitionBean extends AtomDocumentBean implements Atomable {

    /** Logger for the class. */
    private static final Log logger = LogFactory.getLog(ReportDefinitionBean.class);

    /** Kind of the report definition. */
    public static final CategoryBean kind = new CategoryBean("urn:com:ixretia:reporting:kind",
            "urn:com:ixretia:reporting:kind:definition", "report definition");

    /** Contents of .rptdesign. */
    protected InputStream rptdesign;

    /** Contents of .rptdesign parameters. */
    private RptdesignParametersBean rptdesignParameters;
    
    /**
     * Constructs a new blank report definition bean.
     */
    public ReportDefinitionBean() {
        // Every constructor path, and every atom conversion, calls maintainKind with this class's
        // kind, so each bean is marked as a report definition however it was built.
        maintainKind(kind);
    }

    /**
     * Fully constructs a report definition bean.
     * 
     * @param title localized titles. Cannot be null.
     * @param content localized contents. Cannot be null.
     * @param rptdesign .rptdesign file. Cannot be null.
     * @param categories category of the item. Optional.
     * @param links links of the item. Cannot be null but may be empty array.
     * @param author author of the item. Optional.
     * @param id id of the item. Cannot be null. Cannot be empty string.
     * @param self self uri of the item. Cannot be null.
     * @param authorisation an optional security mark for fine grain access authorisation.
     * @param updated last update date.
     * @param published item publication date.
     */
    public ReportDefinitionBean(TextBean[] title, TextBean[] content, byte[] rptdesign,
            CategoryBean[] categories, LinkBean[] links, String author, String id, String self,
            Set authorisation, long updated, long published) {
        super(title, content, categories, links, author, id, self, authorisation, updated, published);
        // The id must equal the self uri. The check runs after the superclass constructor, and a
        // null id fails here with a NullPointerException.
        if (!id.equals(self)) {
            throw new ReportingException(new L10nCommons("ReportDefinitionBean.1"));
        }
        maintainKind(kind);
        // The byte array is wrapped, not read, so a null rptdesign fails here with a
        // NullPointerException.
        this.rptdesign = new ByteArrayInputStream(rptdesign);
    }

    /**
     * Fully constructs a report definition bean.
     * 
     * @param titlesAsSet localized titles. Cannot be null.
     * @param contentsAsSet localized contents. Cannot be null.
     * @param categoriesAsSet category of the item. Optional.
     * @param linksAsSet links of the item. Cannot be null but may be empty.
     *        array.
     * @param author author of the item. Optional.
     * @param id of the item. Cannot be null. Cannot be empty string.
     * @param self self uri of the item. Cannot be null.
     * @param updated last update date.
     * @param published item publication date.
     */
    public ReportDefinitionBean(Set titlesAsSet, Set contentsAsSet, Set categoriesAsSet, Set linksAsSet, String author, String id, String self,
            Date updated, Date published) {
        // All four sets must be non-null because toArray is called on each. Their elements must
        // match the target array type, or toArray throws ArrayStoreException. Authorisation is
        // always null, and rptdesign is left null.
        super((TextBean[]) titlesAsSet.toArray(new TextBean[0]), (TextBean[]) contentsAsSet
                .toArray(new TextBean[0]), (CategoryBean[]) categoriesAsSet
                .toArray(new CategoryBean[0]), (LinkBean[]) linksAsSet
                .toArray(new LinkBean[0]), author, id, self, null, updated.getTime(), published.getTime());
        if (!id.equals(self)) {
            throw new ReportingException(new L10nCommons("ReportDefinitionBean.2"));
        }
        maintainKind(kind);
    }

    /**
     * Constructs a new report definition bean from an existing report
     * definition bean.
     * 
     * @param reportDefinitionBean original report definition. Cannot be null.
     */
    public ReportDefinitionBean(ReportDefinitionBean reportDefinitionBean) {
        // Fields come from the source bean. rptdesignParameters are not carried over.
        super(reportDefinitionBean);
        maintainKind(kind);
        // The same stream object is shared with the source bean, so reading it through either bean
        // consumes it for both.
        this.rptdesign = reportDefinitionBean.getRptdesign();
    }

    /**
     * Fully constructs a report definition bean leaving rptdesign empty. Use
     * {@link #setRptdesign(InputStream)} to set it.
     *
     * @param author the author
     * @param id the id
     * @param self the self name
     * @param updatedOnDate   last update date
     * @param publishedOnDate  item publication date
     */
    public ReportDefinitionBean(String author, String id, String self, Date updatedOnDate,
            Date publishedOnDate) {
        // Titles, contents, categories and links are passed as null. Both dates must be non-null.
        // This check throws a plain RuntimeException carrying the localized message rather than a
        // ReportingException.
        super(null, null, null, null, author, id, self, null, updatedOnDate.getTime(), publishedOnDate.getTime());
        if (!id.equals(self)) {
            throw new RuntimeException(new L10nCommons("ReportDefinitionBean.3").getString());
        }
        maintainKind(kind);
    }
    
    /**
     * Constructs and loads a report definition bean from the atom entry object.
     * 
     * @param entry entry object.
     * @throws ReportingException when loading fails.
     */
    public ReportDefinitionBean(EntryDocument.Entry entry) throws ReportingException {
        // With a null entry, fromAtom returns at once, leaving every field unset and maintainKind
        // uncalled.
        fromAtom(entry);
    }

    /**
     * Returns rptdesign.
     * 
     * @return rptdesign.
     */
    public InputStream getRptdesign() {
        return rptdesign;
    }

    /**
     * Sets rptdesign.
     * 
     * @param rptdesign new rptdesign.
     */
    public void setRptdesign(InputStream rptdesign) {
        this.rptdesign = rptdesign;
    }

    /**
     * Returns executeUrl.
     * 
     * @return executeUrl.
     */
    public String getExecuteUrl() {
        // Only the first link indexed under "execute" is used. A missing or empty list yields
        // null.
        ArrayList list = (ArrayList) linksIndex.get("execute");
        if (list != null && list.size() > 0)
            return ((LinkBean) list.get(0)).getHref();
        else
            return null;
    }

    /**
     * {@inheritDoc}
     */
    public void fromAtom(Object entryAsObject) throws ReportingException {
        if (entryAsObject != null) {
            if (entryAsObject instanceof EntryDocument.Entry) {
                // super.fromAtom loads the base atom fields first, and the kind is applied again
                // on top of what was loaded.
                super.fromAtom(entryAsObject);
                maintainKind(kind);
                EntryDocument.Entry entry = (EntryDocument.Entry) entryAsObject;

                // Only the first rptdesign element and its first report are read. When none is
                // present, any existing rptdesign stream is kept unchanged.
                RptdesignDocument.Rptdesign[] rptdesigns = RestSchemasHelper.getRptdesignArray(entry);
                if (rptdesigns != null && rptdesigns.length > 0){
                    ReportDocument.Report[] reports = rptdesigns[0].getReportArray();
                    if (reports != null && reports.length > 0) {
                        ByteArrayOutputStream buffer = null;
                        try{
                            buffer = new ByteArrayOutputStream();
                            // The report is copied into a standalone document and saved to memory,
                            // so the bean exposes a fresh stream that does not depend on the
                            // entry.
                            ReportDocument reportDocument = ReportDocument.Factory.newInstance();
                            reportDocument.setReport(reports[0]);
                            reportDocument.save(buffer);
                            this.setRptdesign(new ByteArrayInputStream(buffer.toByteArray()));
                        } catch (IOException e) {
                            logger.error(new L10nCommons("ReportDefinitionBean.4"),e);
                            throw new ReportingException(new L10nCommons("ReportDefinitionBean.5"), e);
                        } 
                        finally {
                            // Closing a ByteArrayOutputStream has no effect. A failure here is
                            // only logged and does not replace an exception thrown above.
                            if (buffer != null) 
                                try {
                                    buffer.close(); 
                                } catch (IOException e) {
                                    logger.error(new L10nCommons("ReportDefinitionBean.6"), e);
                                }
                        }
                    }
                }
                
                RptdesignParametersDocument.RptdesignParameters[] rptdesignParametersArray = RestSchemasHelper.getRptdesignParametersArray(entry);
                // Only the first parameters element is read. Without one, any parameters already
                // on the bean are kept.
                if (rptdesignParametersArray != null && rptdesignParametersArray.length > 0) {
                    RptdesignParameterDocument.RptdesignParameter[] rptdesignParameters = rptdesignParametersArray[0].getRptdesignParameterArray();
                    if (rptdesignParameters != null && rptdesignParameters.length > 0) {
                        RptdesignParametersBean rptdesignParametersBean = new RptdesignParametersBean();
                        // The parameters bean is attached before it is filled. Parameters are
                        // added in entry order.
                        this.setRptdesignParameters(rptdesignParametersBean);
                        for (int i = 0; i < rptdesignParameters.length; i++) {
                            RptdesignParameterBean rptdesignParameterBean = new RptdesignParameterBean();
                            rptdesignParameterBean.setDisplayName(rptdesignParameters[i].getDisplayName());
                            rptdesignParameterBean.setHelpText(rptdesignParameters[i].getHelpText());
                            rptdesignParameterBean.setName(rptdesignParameters[i].getName());
                            rptdesignParameterBean.setParameterType(rptdesignParameters[i].getParameterType());
                            rptdesignParameterBean.setPromptText(rptdesignParameters[i].getPromptText());
                            rptdesignParameterBean.setTypeName(rptdesignParameters[i].getTypeName());
                            rptdesignParametersBean.addParameter(rptdesignParameterBean);
                        }
                    }
                }
            } else {
                // Any non-null object that is not an atom entry is rejected, and its class name is
                // put in the message.
                throw new ReportingException(new L10nCommons("ReportDefinitionBean.7")
                        .arg(entryAsObject.getClass().getName()));
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void toAtom(XmlObject entryAsObject, AtomOptions atomOptions) {
        if (entryAsObject != null) {
            if (entryAsObject instanceof EntryDocument.Entry) {
                // The kind is applied before super.toAtom so it is in place when the base class
                // writes the entry.
                maintainKind(kind);
                super.toAtom(entryAsObject, atomOptions);
                EntryDocument.Entry entry = (EntryDocument.Entry) entryAsObject;
                // The rptdesign content is written only when options are given and
                // serializeExtensions is set. The parameters below are written regardless of
                // options.
                if (atomOptions != null && atomOptions.serializeExtensions) {
                    InputStream rptdesignInputStream = this.getRptdesign();
                    if (rptdesignInputStream != null) {
                        try {
                            RptdesignDocument.Rptdesign rptdesign = RptdesignDocument.Rptdesign.Factory.newInstance();
                            // Parsing reads through NonCloseableInputStream. The underlying stream
                            // is closed only in the finally block, whether parsing succeeds or
                            // fails.
                            NonCloseableInputStream rptdesignStream = new NonCloseableInputStream(rptdesignInputStream);
                            ReportDocument reportDocument = ReportDocument.Factory.parse(rptdesignStream);
                            rptdesign.setReportArray(new ReportDocument.Report[]{reportDocument.getReport()});
                            RestSchemasHelper.addNewRptdesign(entry, rptdesign);
                        } catch (Exception e) {
                            logger.error(new L10nCommons("ReportDefinitionBean.8"), e);
                            throw new ReportingException(new L10nCommons("ReportDefinitionBean.9"), e);
                        } finally {
                            try {
                                // After this the stream is exhausted and closed, so it serializes
                                // once. A later call with serializeExtensions parses an empty
                                // stream and throws ReportingException.
                                rptdesignInputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // Parameters are written only when at least one is present. The order is the same
                // as in the bean.
                if (rptdesignParameters != null && rptdesignParameters.getParameters() != null && rptdesignParameters.getParameters().length > 0) {
                    RptdesignParametersDocument.RptdesignParameters params = RptdesignParametersDocument.RptdesignParameters.Factory.newInstance();
                    RptdesignParameterBean[] parameters = rptdesignParameters.getParameters();
                    for (int i = 0; i < parameters.length; i++) {
                        RptdesignParameterDocument.RptdesignParameter param = params.addNewRptdesignParameter();
                        param.setDisplayName(parameters[i].getDisplayName());
                        param.setHelpText(parameters[i].getHelpText());
                        param.setName(parameters[i].getName());
                        param.setPromptText(parameters[i].getPromptText());
                        param.setTypeName(parameters[i].getTypeName());
                        param.setParameterType(parameters[i].getParameterType());
                    }
                    RestSchemasHelper.addNewRptdesignParameters(entry, params);
                }
            } else {
                throw new ReportingException(new L10nCommons("ReportDefinitionBean.10")
                        .arg(entryAsObject.getClass().getName()));
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void toAtom(XmlObject entryAsObject) {
        // Uses a default AtomOptions, so whether extensions are written depends on that default.
        toAtom(entryAsObject, new AtomOptions());
    }

    /**
     * Return default report definition instance.
     * 
     * @return default instance.
     */
    public static ReportDefinitionBean getDefaultInstance() {
        // This builds a bean with one English title, one English content taken from localization
        // keys, and the single category "default-metadata". id, self and rptdesign stay unset.
        ReportDefinitionBean reportDefinitionBean = new ReportDefinitionBean();
        TextBean localizedTitle = new TextBean();
        localizedTitle.setXhtmlText(new L10nCommons("ReportDefinitionBean.12").getString());
        localizedTitle.setLang("en");
        TextBean[] titles = { localizedTitle };
        reportDefinitionBean.setTitles(titles);
        CategoryBean[] categories = { new CategoryBean("default-metadata") };
        reportDefinitionBean.setCategories(categories);
        TextBean localizedContent = new TextBean();
        localizedContent.setXhtmlText(new L10nCommons("ReportDefinitionBean.15").getString());
        localizedContent.setLang("en");
        TextBean[] contents = { localizedContent };
        reportDefinitionBean.setContents(contents);
        return reportDefinitionBean;
    }

    /**
     * This returns the same term as the kind constant above.
     */
    public String getKind() {
        return "urn:com:ixretia:reporting:kind:definition";
    }

    public RptdesignParametersBean getRptdesignParameters() {
        return rptdesignParameters;
    }

    public void setRptdesignParameters(RptdesignParametersBean rptdesignParameters) {
        this.rptdesignParameters = rptdesignParameters;
    }

}
