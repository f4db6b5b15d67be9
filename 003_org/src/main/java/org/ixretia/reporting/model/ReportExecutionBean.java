/*
 * Models one run of a report as an Atom entry carrying execution parameters and an execution
 * status category. getInstance derives a run from a ReportDocumentBean. The static
 * setExecutionStatus maps a numeric code to a waiting, finished or failed category, which the
 * isExecution checks read back. fromAtom and toAtom move the execution parameters through the
 * first parameters element of an entry, with names prefixed execution. Every constructor and both
 * conversions keep the kind category attached.
 */
package org.ixretia.reporting.model;

import com.ixretia.reporting.rest.schemas.RestSchemasHelper;
import com.ixretia.x2007.x01.reporting.ParameterDocument;
import com.ixretia.x2007.x01.reporting.ParametersDocument;

import java.util.HashMap;
import java.util.Set;

import org.apache.xmlbeans.XmlObject;
import org.ixretia.reporting.ReportingConstants;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.localization.L10nCommons;
import org.ixretia.reporting.model.atom.AtomDocumentBean;
import org.ixretia.reporting.model.atom.AtomResourceBean;
import org.ixretia.reporting.model.atom.Atomable;
import org.ixretia.reporting.model.type.TextBean;
import org.w3.x2005.atom.EntryDocument;

public class ReportExecutionBean extends AtomDocumentBean implements ReportingConstants, Atomable {

    public static final CategoryBean kind = 
        new CategoryBean("urn:com:ixretia:reporting:kind", "urn:com:ixretia:reporting:kind:execution", "report execution");

    /**
     * Written by toAtom with the execution. prefix and filled by fromAtom from the first
     * parameters element.
     */
    private ParametersBean executionParameters;

	public ReportExecutionBean() {
		super();
		maintainKind(kind);
	}

    public ReportExecutionBean(EntryDocument.Entry atomDoc) {
		super(atomDoc);
        fromAtom(atomDoc);
	}

	public ReportExecutionBean(TextBean[] titles, TextBean[] content, CategoryBean[] category,
                LinkBean[] link, String owner, String id, Set acl, long updated, long published) {
		// The id is passed as both the id and the self name.
		super(titles, content, category, link, owner, id, id, acl, updated, published);
		maintainKind(kind);
	}

    /**
     * Shares the other bean's parameter bean rather than copying it.
     */
    public ReportExecutionBean(ReportExecutionBean re) {
        super(re);
        executionParameters = re.executionParameters;
        maintainKind(kind);
    }

    /**
     * Returns a new empty map when no parameters are set, so callers never get null.
     */
    public HashMap getExecutionParametersAsMap() {
        if (executionParameters != null) {
            return executionParameters.getMap();
        } else {
            return new HashMap();
        }
    }

    public ParametersBean getExecutionParameters() {
        return executionParameters;
    }

    public void setExecutionParameters(ParametersBean executionParameters) {
        if (executionParameters != null) {
            executionParameters.setPrefix("execution.");
        }
        this.executionParameters = executionParameters;
    }

    /**
     * Titles, contents and links are copied through cloneArray, but categories come from the
     * document's execution categories and acl from its execution ACL. Updated and published start
     * at 0, and the self name, first set to the id, is then replaced with the document's own.
     */
    public static ReportExecutionBean getInstance(ReportDocumentBean rd) {
        ReportExecutionBean execution = new ReportExecutionBean(TextBean.cloneArray(rd.getTitles()),
                TextBean.cloneArray(rd.getContents()),
                CategoryBean.cloneArray(rd.getExecutionCategories()),
                LinkBean.cloneArray(rd.getLinks()),
                rd.getOwner(),
                rd.getId(),
                rd.getExecutionAcl(),0,0);
        execution.setSelfName(rd.getSelfName());
        // The document's parameter bean is shared, and setExecutionParameters calls setPrefix on
        // that same object.
        execution.setExecutionParameters(rd.getExecutionParameters());
        // Code 1 marks the new run as waiting.
        execution.setExecutionStatus(1);
        return execution;
    }

    public void setExecutionStatus(int status) {
        setExecutionStatus(this, status);
    }

    public CategoryBean getExecutionStatus() {
        CategoryBean[] catbs = getCategoriesByScheme("urn:com:ixretia:reporting:execution:status");
        if (catbs != null && catbs.length > 0) {
            return catbs[0];
        }
        return null;
    }

    /**
     * Each status check compares the first status category's term exactly, so a run with no status
     * is none of failed, waiting or finished.
     */
    public boolean isExecutionFailed() {
        CategoryBean cat;
        if ((cat = getExecutionStatus()) != null && "failed".equals(cat.getTerm())) {
            return true;
        }
        return false;
    }

    public boolean isExecutionWaiting() {
        CategoryBean cat;
        if ((cat = getExecutionStatus()) != null && "waiting".equals(cat.getTerm())) {
            return true;
        }
        return false;
    }
    public boolean isExecutionFinished() {
        CategoryBean cat;
        if ((cat = getExecutionStatus()) != null && "finished".equals(cat.getTerm())) {
            return true;
        }
        return false;
    }
    /**
     * A null argument is ignored; anything other than an Atom entry raises ReportingException
     * naming its class.
     */
    public void fromAtom(Object entryAsObject) throws ReportingException {
        if (entryAsObject != null) {
            if (entryAsObject instanceof EntryDocument.Entry) {
                super.fromAtom(entryAsObject);
                // Applied after the inherited parse so the execution kind is present whatever
                // categories the entry carried.
                maintainKind(kind);

                EntryDocument.Entry entry = (EntryDocument.Entry) entryAsObject;

                // execution parameters
                ParametersDocument.Parameters[] parametersArray = RestSchemasHelper.getParametersArray(entry);
                // Only the first parameters element is read, and executionParameters keeps its
                // earlier value if that element is missing or has no parameter children.
                if (parametersArray != null && parametersArray.length > 0) {
                    ParametersDocument.Parameters p = parametersArray[0];
                    ParameterDocument.Parameter[] parameters = p.getParameterArray();
                    if (parameters != null && parameters.length > 0) {
                        executionParameters = new ParametersBean(parameters, "execution.");
                    }
                }
            } else {
                throw new ReportingException(new L10nCommons("ReportExecutionBean.1").arg(entryAsObject.getClass().getName()));
            }
        }
    }

    public void toAtom(XmlObject entryAsObject) throws ReportingException  {
        if (entryAsObject != null) {
            if (entryAsObject instanceof EntryDocument.Entry) {
                // Runs before the inherited serialization so the kind category is among those
                // written.
                maintainKind(kind);
                super.toAtom(entryAsObject);
                EntryDocument.Entry entry = (EntryDocument.Entry) entryAsObject;
                // execution parameters
                if (executionParameters != null) {
                    ParametersDocument.Parameters p = ParametersDocument.Parameters.Factory.newInstance();
                    String[] parameterNames = executionParameters.getParameterNames();
                    if (parameterNames != null && parameterNames.length > 0) {
                        for (int i = 0; i < parameterNames.length; i ++) {
                            ParameterDocument.Parameter parameter = p.addNewParameter();
                            parameter.setName("execution." + parameterNames[i]);
                            parameter.setStringValue(executionParameters.getParameter(parameterNames[i]));
                        }
                    }
                    RestSchemasHelper.addNewParameters(entry, p);
                }
            } else {
                throw new ReportingException(new L10nCommons("ReportExeuctionBean.2").arg(entryAsObject.getClass().getName()));
            }

        }
    }

    /**
     * Builds an unsaved run with a localized English title and content and the term-only
     * categories default-metadata and anonymous-execution; no status or parameters are set.
     */
    public static ReportExecutionBean getDefaultInstance() {
        ReportExecutionBean instance = new ReportExecutionBean();

        TextBean[] textBean = new TextBean[1];
        textBean[0] = new TextBean();
        textBean[0].setXhtmlText(new L10nCommons("ReportExecutionBean.defaultTitle").getString());
        textBean[0].setLang("en");
        instance.setTitles(textBean);

        instance.addCategory(new CategoryBean("default-metadata"));
        instance.addCategory(new CategoryBean("anonymous-execution"));
        
        textBean = new TextBean[1];
        textBean[0] = new TextBean();
        textBean[0].setXhtmlText(new L10nCommons("ReportExecutionBean.defaultContent").getString());
        textBean[0].setLang("en");
        instance.setContents(textBean);

        return instance;
    }

    /**
     * Status categories already present are removed first, so only the one added here remains.
     * Code 1 maps to waiting and 3 to finished; any other value, such as 0 or 2, becomes failed.
     */
    public static void setExecutionStatus(AtomResourceBean instance, int status) {
        instance.removeCategories(instance.getCategoriesByScheme("urn:com:ixretia:reporting:execution:status"));
        switch (status) {
            case 1: instance.addCategory(
                    new CategoryBean("urn:com:ixretia:reporting:execution:status", "waiting", "waiting"));
                break;
            case 3: instance.addCategory(
                    new CategoryBean("urn:com:ixretia:reporting:execution:status", "finished", "finished"));
                break;
            default: instance.addCategory(
                    new CategoryBean("urn:com:ixretia:reporting:execution:status", "failed", "failed"));
        }
    }

    /**
     * Returns a fixed value equal to the term of kind.
     */
    public String getKind() {
        return "urn:com:ixretia:reporting:kind:execution";
    }

}
