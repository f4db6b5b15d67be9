package com.ixretia.reporting.security;

import com.ixretia.x2007.x01.reporting.AceDocument;
import com.ixretia.x2007.x01.reporting.AclDocument;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlException;
import org.ixretia.reporting.model.AclEntryBean;
import org.ixretia.reporting.model.DefaultAclBean;
import org.ixretia.reporting.model.ReportDefinitionBean;
import org.ixretia.reporting.model.ReportDefinitionsCollectionBean;
import org.ixretia.reporting.model.ReportDocumentBean;
import org.ixretia.reporting.model.ReportDocumentsCollectionBean;
import org.ixretia.reporting.model.ReportExecutionBean;
import org.ixretia.reporting.model.ReportExecutionsCollectionBean;
import org.ixretia.reporting.model.ReportLibrariesCollectionBean;
import org.ixretia.reporting.model.ReportLibraryBean;

/**
 * Class handles default ACL operations.
 * 
 */
public class DefaultAclPropertyStore extends DefaultAclStore
{
    /**
     * Sets default private ACL for report definitions.
     * 
     * @param source XML representation of default ACL.
     */
    public void setDefaultRDefAcl(String source)
    {
        // Each setter stores its ACL under a class name key, and a later call for the same key
        // replaces the earlier entry.
        setDefaultAcl(source, ReportDefinitionBean.class.getName());
    }

    /**
     * Sets default private ACL for report definitions collection.
     * 
     * @param source XML representation of default ACL.
     */
    public void setDefaultRDefsAcl(String source)
    {
        setDefaultAcl(source, ReportDefinitionsCollectionBean.class.getName());
    }

    /**
     * Sets default private ACL for report documents.
     * 
     * @param source XML representation of default ACL.
     */
    public void setDefaultRDocAcl(String source)
    {
        setDefaultAcl(source, ReportDocumentBean.class.getName());
    }

    /**
     * Sets default private ACL for report documents.
     * 
     * @param source XML representation of default ACL without share permissions.
     */
    public void setDefaultRDocNotShareAcl(String source)
    {
        // This is stored under the ReportDocumentBean class name plus ".notshare", separate from
        // the setDefaultRDocAcl entry; it is used only when that exact key is passed as className.
        setDefaultAcl(source, ReportDocumentBean.class.getName() + NOT_SHARE_DEFAULT_ACL_SUFFIX);
    }

    /**
     * Sets default private ACL for report executions.
     * 
     * @param source XML representation of default ACL.
     */
    public void setDefaultRExeAcl(String source)
    {
        setDefaultAcl(source, ReportExecutionBean.class.getName());
    }

    /**
     * Sets default private ACL for report documents collection.
     * 
     * @param source XML representation of default ACL.
     */
    public void setDefaultRDocsAcl(String source)
    {
        setDefaultAcl(source, ReportDocumentsCollectionBean.class.getName());
    }

    /**
     * Sets default private ACL for report executions collection.
     * 
     * @param source XML representation of default ACL.
     */
    public void setDefaultRExesAcl(String source)
    {
        setDefaultAcl(source, ReportExecutionsCollectionBean.class.getName());
    }

    /**
     * Sets default private ACL for resource libraries.
     * 
     * @param source XML representation of default ACL.
     */
    public void setDefaultRLibAcl(String source)
    {
        setDefaultAcl(source, ReportLibraryBean.class.getName());
    }

    /**
     * Sets default private ACL for resource libraries collection.
     * 
     * @param source XML representation of default ACL.
     */
    public void setDefaultRLibsAcl(String source)
    {
        setDefaultAcl(source, ReportLibrariesCollectionBean.class.getName());
    }

    /**
     * Sets default ACL for the class name.
     * 
     * @param source XML representation of default ACL.
     * @param className class name to assign ACl
     */
    protected void setDefaultAcl(String source, String className)
    {
        AclDocument aclDoc = null;
        //initialize 
        try
        {
            // A parse failure is rethrown unchecked before anything is stored, so the previous
            // entry for className stays in place.
            aclDoc = AclDocument.Factory.parse(source);
        } catch (XmlException e1)
        {
            throw new RuntimeException(e1);
        }
        
        AceDocument.Ace[] aceDocs = aclDoc.getAcl().getAceArray();
        
        DefaultAclBean dacl = new DefaultAclBean();
        Set<AclEntryBean> aclEntries = new HashSet<AclEntryBean>();
        //iterate thru Ace elements
        for (int i = 0; i < aceDocs.length; i++)
        {

            AceDocument.Ace ace = aceDocs[i];
            AclEntryBean entry = new AclEntryBean();
            // An unknown permission name leaves the entry with a null permission.
            entry.setPermission(AclPermission.fromString(ace.getPermission()));
            // 1 = group, 0 = user
            entry.setPrincipalType(("group".equals(ace.getPrincipal().getType()) ?  AclEntryBean.PRINCIPAL_TYPE_GROUP : AclEntryBean.PRINCIPAL_TYPE_USER));
            //Principal name
            XmlCursor c = ace.getPrincipal().newCursor();
            // The principal name is the element's whole text content; the cursor is disposed to
            // release it.
            String pName = c.getTextValue();
            c.dispose();
            entry.setPrincipalName(pName);
            aclEntries.add(entry);
        }
        dacl.setClassName(className);
        dacl.setAclEntries(aclEntries);
        // No owner is set on this entry.
        className2DefaultAcl.put(className, dacl);
    }


    /**
     * Sets default default ACl and ownership for passed class name.
     *
     * @param defaultAcl default ACL set list
     * @param defaultOwner dafault ownership
     * @param clazz passed classname
     */
    public void setDefaultAcl(AclEntryBean[] defaultAcl, String defaultOwner, Class clazz) {
      DefaultAclBean dacl = new DefaultAclBean();
      dacl.setOwner(defaultOwner);
      // A null array throws NullPointerException. Entries considered equal by AclEntryBean
      // collapse into one.
      dacl.setAclEntries(new HashSet<AclEntryBean>(Arrays.asList(defaultAcl)));
      className2DefaultAcl.put(clazz.getName(), dacl);
    }


}
