/*
 * Models a report document as an Atom entry. Besides the inherited entry fields, it holds report,
 * execution and rendering parameters, report parameter groups, execution categories, an execution
 * ACL set and an optional data stream. fromAtom reads the first parameters element and the first
 * execution element of an entry into these fields. toAtom writes them back, prefixing each
 * parameter name with its group name. Every constructor and both conversion methods call
 * maintainKind with the shared kind category, so the document kind stays attached. Execution
 * status is read back from categories under the execution status scheme.
 */
package org.ixretia.reporting.model;

import com.ixretia.reporting.rest.schemas.RestSchemasHelper;
import com.ixretia.x2007.x01.reporting.ExecutionDocument;
import com.ixretia.x2007.x01.reporting.ParameterDocument;
import com.ixretia.x2007.x01.reporting.ParametersDocument;

import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import org.apache.xmlbeans.XmlObject;
import org.ixretia.reporting.ReportingConstants;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.localization.L10nCommons;
import org.ixretia.reporting.model.atom.AtomDocumentBean;
import org.ixretia.reporting.model.atom.Atomable;
import org.ixretia.reporting.model.type.TextBean;
import org.w3.x2005.atom.CategoryDocument;
import org.w3.x2005.atom.EntryDocument;

public class ReportDocumentBean extends AtomDocumentBean implements Atomable, ReportingConstants {

    /**
     * Category that marks this resource as a report document; its second argument equals the
     * string getKind returns.
     */
    public static final CategoryBean kind = 
        new CategoryBean("urn:com:ixretia:reporting:kind", "urn:com:ixretia:reporting:kind:document", "report document");

    /**
     * Written into the execution element by toAtom and filled from the first execution element by
     * fromAtom; stays null until set or parsed.
     */
    private CategoryBean[] executionCategories;
    private ParametersBean reportParameters;
    private ParameterGroupsBean reportParameterGroups;
    private ParametersBean renderingParameters;
    private ParametersBean executionParameters;
    /**
     * toAtom looks only at whether this is null: any non-null set makes it add an acl child to the
     * execution element.
     */
    private Set executionAcl;
    /**
     * Stream held by reference for callers; nothing in this class reads or closes it.
     */
    protected InputStream dataToSave;

	public ReportDocumentBean() {
		super();
		maintainKind(kind);
	}

    /**
     * The superclass constructor runs first, then this class's fromAtom, which also fills the
     * parameter and execution-category fields from the entry.
     */
    public ReportDocumentBean(EntryDocument.Entry atomDoc) {
		super(atomDoc);
        fromAtom(atomDoc);
	}

	public ReportDocumentBean(TextBean[] titles, TextBean[] content, CategoryBean[] category, LinkBean[] link, String owner, String id, String selfName, Set acl, long updated, long published) {
		super(titles, content, category, link, owner, id, selfName, acl, updated, published);
		maintainKind(kind);
	}

    /**
     * Both dates must be non-null, since their getTime values are passed on as millisecond
     * timestamps; titles, content, categories, links and acl start as null.
     */
    public ReportDocumentBean(String owner, String id, String selfName, Date updated, Date published) {
		super(null, null, null, null, owner, id, selfName, null, updated.getTime(), published.getTime());
		maintainKind(kind);
	}

    /**
     * Shares the other bean's parameter beans, category array, ACL set and data stream rather than
     * duplicating them, so a change made through one bean to those objects shows in both.
     */
    public ReportDocumentBean(ReportDocumentBean rdb) {
        super(rdb);
        this.reportParameterGroups = rdb.reportParameterGroups;
        this.executionAcl = rdb.executionAcl;
        this.executionParameters = rdb.executionParameters;
        this.renderingParameters = rdb.renderingParameters;
        this.reportParameters = rdb.reportParameters;
        this.executionCategories = rdb.executionCategories;
        this.dataToSave = rdb.dataToSave;
        maintainKind(kind);
    }
    public InputStream getDataStream() {
        return dataToSave;
    }

    public void setDataStream(InputStream is) {
        this.dataToSave = is;
    }


    /**
     * When no execution parameters are set, a new empty map is returned so callers never get null;
     * entries put into that fallback map are not kept by this bean.
     */
    public HashMap getExecutionParametersAsMap() {
        if (executionParameters != null) {
            return executionParameters.getMap();
        } else {
            return new HashMap();
        }
    }

    public HashMap getRenderingParametersAsMap() {
        if (renderingParameters != null) {
            return renderingParameters.getMap();
        } else {
            return new HashMap();
        }
    }

    public HashMap getReportParametersAsMap() {
        if (reportParameters != null) {
            return reportParameters.getMap();
        } else {
            return new HashMap();
        }
    }

    /**
     * Uses the same empty-map fallback as the other map getters when no groups are set.
     */
    public HashMap getReportParameterGroupsAsMap() {
        if (reportParameterGroups != null) {
            return reportParameterGroups.getMap();
        } else {
            return new HashMap();
        }
    }


    /**
     * A null argument is ignored; anything other than an Atom entry raises ReportingException
     * naming the argument's class.
     */
    public void fromAtom(Object entryAsObject) throws ReportingException {
        if (entryAsObject != null) {
            if (entryAsObject instanceof EntryDocument.Entry) {
                super.fromAtom(entryAsObject);
                // Applied after the inherited parse so the document kind is present whatever
                // categories the entry carried.
                maintainKind(kind);

                EntryDocument.Entry entry = (EntryDocument.Entry) entryAsObject;

                // report parameters
                ParametersDocument.Parameters[] parametersArray = RestSchemasHelper.getParametersArray(entry);
                // Only the first parameters element is read; if it is missing or has no parameter
                // children, the four parameter fields keep their earlier values.
                if (parametersArray != null && parametersArray.length > 0) {
                    ParametersDocument.Parameters p = parametersArray[0];
                    ParameterDocument.Parameter[] parameterArray = p.getParameterArray();
                    if (parameterArray != null && parameterArray.length > 0) {
                        // All four beans are built from the same parameter array, each given the
                        // name prefix that toAtom writes for its group, so a round trip uses
                        // matching names.
                        reportParameters = new ParametersBean(parameterArray, "report.");

                        executionParameters = new ParametersBean(parameterArray, "execution.");

                        renderingParameters = new ParametersBean(parameterArray, "rendering.");

                        reportParameterGroups = new ParameterGroupsBean(parameterArray);
                    }
                }

                // execution categories
                ExecutionDocument.Execution[] executionArray = RestSchemasHelper.getExecutionArray(entry);
                // Only the first execution element is read; its categories replace
                // executionCategories in order, and with no categories the field is left
                // unchanged.
                if (executionArray != null && executionArray.length > 0) {
                    ExecutionDocument.Execution e = executionArray[0];
                    CategoryDocument.Category[] categoryArray = e.getCategoryArray();
                    if (categoryArray != null && categoryArray.length > 0) {
                        executionCategories = new CategoryBean[categoryArray.length];
                        for (int i = 0; i < categoryArray.length; i ++) {
                            executionCategories[i] = new CategoryBean(categoryArray[i]);
                        }
                    }
                }
            } else {
                throw new ReportingException(new L10nCommons("ReportDocumentBean.1").arg(entryAsObject.getClass().getName()));
            }
        }
    }

    /**
     * Null is ignored and a non-entry argument raises ReportingException naming its class.
     */
    public void toAtom(XmlObject entryAsObject) {
        if (entryAsObject != null) {
            if (entryAsObject instanceof EntryDocument.Entry) {
                // Runs before the inherited serialization so the kind category is among the
                // categories written.
                maintainKind(kind);
                super.toAtom(entryAsObject);
                EntryDocument.Entry entry = (EntryDocument.Entry) entryAsObject;
                // The parameters element is built only when some parameters or groups are set.
                if (reportParameters != null || reportParameterGroups != null
                        || executionParameters != null || renderingParameters != null) {
                    // All prefixed parameters go into this one parameters element, in the order
                    // report, report groups, execution, rendering.
                    ParametersDocument.Parameters p = ParametersDocument.Parameters.Factory.newInstance();

                    // report parameters
                    if (reportParameters != null) {
                        String[] parameterNames = reportParameters.getParameterNames();
                        if (parameterNames != null && parameterNames.length > 0) {
                            for (int i = 0; i < parameterNames.length; i ++) {
                                ParameterDocument.Parameter parameter = p.addNewParameter();
                                // For example, a report parameter named year is written as
                                // report.year, matching the prefix fromAtom gives ParametersBean.
                                parameter.setName("report." + parameterNames[i]);
                                parameter.setStringValue(reportParameters.getParameter(parameterNames[i]));
                            }
                        }
                    }

                    // report parameter groups
                    if (reportParameterGroups != null) {
                        String[] groupNames = reportParameterGroups.getGroupNames();
                        for (int i = 0; i < groupNames.length; i ++) {
                            ParametersBean parameters = reportParameterGroups.getGroupParameters(groupNames[i]);
                            String[] parameterNames = parameters.getParameterNames();
                            if (parameterNames != null && parameterNames.length > 0) {
                                for (int j = 0; j < parameterNames.length; j ++) {
                                    ParameterDocument.Parameter parameter = p.addNewParameter();
                                    // For example, parameter year in group g1 is written as
                                    // report.parameterGroup.g1.year.
                                    parameter.setName("report.parameterGroup." + groupNames[i] + "." + parameterNames[j]);
                                    parameter.setStringValue(parameters.getParameter(parameterNames[j]));
                                }
                            }
                        }
                    }

                    // execution parameters
                    if (executionParameters != null) {
                        String[] parameterNames = executionParameters.getParameterNames();
                        if (parameterNames != null && parameterNames.length > 0) {
                            for (int i = 0; i < parameterNames.length; i ++) {
                                ParameterDocument.Parameter parameter = p.addNewParameter();
                                parameter.setName("execution." + parameterNames[i]);
                                parameter.setStringValue(executionParameters.getParameter(parameterNames[i]));
                            }
                        }
                    }

                    // rendering parameters
                    if (renderingParameters != null) {
                        String[] parameterNames = renderingParameters.getParameterNames();
                        if (parameterNames != null && parameterNames.length > 0) {
                            for (int i = 0; i < parameterNames.length; i ++) {
                                ParameterDocument.Parameter parameter = p.addNewParameter();
                                parameter.setName("rendering." + parameterNames[i]);
                                parameter.setStringValue(renderingParameters.getParameter(parameterNames[i]));
                            }
                        }
                    }

                    // The element is attached whenever any of the four fields is non-null, even if
                    // none of them held a name, which leaves an empty parameters element.
                    RestSchemasHelper.addNewParameters(entry, p);
                }
                // execution categories
                ExecutionDocument.Execution execution = null;
                // Each category is serialized into a fresh category child of a newly created
                // execution element.
                if (executionCategories != null && executionCategories.length > 0) {
                    execution = ExecutionDocument.Execution.Factory.newInstance();
                    for (int i = 0; i < executionCategories.length; i ++) {
                        CategoryDocument.Category category = execution.addNewCategory();
                        executionCategories[i].toAtom(category);
                    }
                }

                // execution acl
                if (executionAcl != null) {
                    // The execution element is created here when there were no categories, so an
                    // ACL alone still produces one.
                    if (execution == null) {
                        execution = ExecutionDocument.Execution.Factory.newInstance();
                    }
                    // Added for any non-null set, including an empty one.
                    execution.addNewAcl();
                }

                // No execution element is attached when there are neither execution categories nor
                // an ACL.
                if (execution != null) {
                    RestSchemasHelper.addNewExecution(entry, execution);
                }
            } else {
                throw new ReportingException(new L10nCommons("ReportDocumentBean.2").arg(entryAsObject.getClass().getName()));
            }
        }
    }

    public ParametersBean getExecutionParameters() {
        return executionParameters;
    }

    /**
     * setPrefix is called on the caller's own object, not on a copy, before it is stored.
     */
    public void setExecutionParameters(ParametersBean executionParameters) {
        if (executionParameters != null) {
            executionParameters.setPrefix("execution.");
        }
        this.executionParameters = executionParameters;
    }

    public ParametersBean getRenderingParameters() {
        return renderingParameters;
    }

    public void setRenderingParameters(ParametersBean renderingParameters) {
        if (renderingParameters != null) {
            renderingParameters.setPrefix("rendering.");
        }
        this.renderingParameters = renderingParameters;
    }

    public CategoryBean[] getExecutionCategories() {
        return executionCategories;
    }

    /**
     * Despite its name, this stores the array as executionCategories: the value
     * getExecutionCategories returns and toAtom writes.
     */
    public void setReportCategories(CategoryBean[] reportCategories) {
        this.executionCategories = reportCategories;
    }


    public ParameterGroupsBean getReportParameterGroups() {
        return reportParameterGroups;
    }

    /**
     * Unlike the other parameter setters, this applies no prefix.
     */
    public void setReportParameterGroups(ParameterGroupsBean reportParameterGroups) {
        this.reportParameterGroups = reportParameterGroups;
    }

    public ParametersBean getReportParameters() {
        return reportParameters;
    }

    public void setReportParameters(ParametersBean reportParameters) {
        if (reportParameters != null) {
            reportParameters.setPrefix("report.");
        }
        this.reportParameters = reportParameters;
    }

    /**
     * Builds an unsaved document with a localized English title and content and two term-only
     * categories, default-metadata and anonymous-execution; no parameters are set.
     */
    public static ReportDocumentBean getDefaultInstance() {
        ReportDocumentBean instance = new ReportDocumentBean();

        TextBean[] textBean = new TextBean[1];
        textBean[0] = new TextBean();
        textBean[0].setXhtmlText(new L10nCommons("ReportDocumentBean.defaultTitle").getString());
        textBean[0].setLang("en");
        instance.setTitles(textBean);
        
        instance.addCategory(new CategoryBean("default-metadata"));
        instance.addCategory(new CategoryBean("anonymous-execution"));

        textBean = new TextBean[1];
        textBean[0] = new TextBean();
        textBean[0].setXhtmlText(new L10nCommons("ReportDocumentBean.defaultContent").getString());
        textBean[0].setLang("en");
        instance.setContents(textBean);

        return instance;
    }

    /**
     * After this call, toAtom writes an execution bean created with no added parameters and one
     * rendering parameter, rendering.alt with value application/pdf, because the setters give both
     * beans their prefixes.
     */
    public void setDefaultExecutionAndRenderingParameters() {
        ParametersBean pb = new ParametersBean();
        setExecutionParameters(pb);
        pb = new ParametersBean();
        pb.addParameter("alt", "application/pdf");
        setRenderingParameters(pb);
    }

    public Set getExecutionAcl() {
        return executionAcl;
    }

    public void setExecutionAcl(Set executionAcl) {
        this.executionAcl = executionAcl;
    }

    public CategoryBean getExecutionStatus() {
        // Returns the first category under the execution status scheme, or null when there is
        // none; ReportExecutionBean.setExecutionStatus writes these categories.
        CategoryBean[] catbs = getCategoriesByScheme("urn:com:ixretia:reporting:execution:status");
        if (catbs != null && catbs.length > 0) {
            return catbs[0];
        }
        return null;
    }

    public boolean isExecutionFinished() {
        CategoryBean cat;
        // True only when the status term is exactly finished; a document with no status counts as
        // not finished.
        if ((cat = getExecutionStatus()) != null && "finished".equals(cat.getTerm())) {
            return true;
        }
        return false;
    }
    /**
     * Returns a fixed value equal to the term of kind.
     */
    public String getKind() {
        return "urn:com:ixretia:reporting:kind:document";
    }

}
