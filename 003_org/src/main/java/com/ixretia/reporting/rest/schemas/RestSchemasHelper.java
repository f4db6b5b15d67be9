package com.ixretia.reporting.rest.schemas;

import com.ixretia.x2007.x01.reporting.AclDocument;
import com.ixretia.x2007.x01.reporting.ControlDocument;
import com.ixretia.x2007.x01.reporting.ExecutionDocument;
import com.ixretia.x2007.x01.reporting.ParametersDocument;
import com.ixretia.x2007.x01.reporting.RptdesignDocument;
import com.ixretia.x2007.x01.reporting.RptdesignParametersDocument;
import com.ixretia.x2007.x01.reporting.RptlibraryDocument;

import java.util.Arrays;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlAnySimpleType;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.w3.x2005.atom.EntryDocument;

/**
 * Reads and adds the reporting extension elements (rptdesign, rptdesign-parameters, rptlibrary,
 * parameters, execution, acl, control) that Atom feeds and entries carry among their foreign
 * elements. The schemas leave those elements to a wildcard, so they have no generated accessors
 * on the feed or entry.
 */
public class RestSchemasHelper {

    public static RptdesignDocument.Rptdesign[] getRptdesignArray(EntryDocument.Entry entry) {
        return getChildren(entry, RptdesignDocument.type, new RptdesignDocument.Rptdesign[0]);
    }

    /**
     * Appends a copy of the given rptdesign to the entry.
     *
     * @return the rptdesign element added to the entry
     */
    public static RptdesignDocument.Rptdesign addNewRptdesign(EntryDocument.Entry entry, RptdesignDocument.Rptdesign rptdesign) {
        return (RptdesignDocument.Rptdesign) addNewChild(entry, RptdesignDocument.type, rptdesign);
    }

    public static RptdesignParametersDocument.RptdesignParameters[] getRptdesignParametersArray(EntryDocument.Entry entry) {
        return getChildren(entry, RptdesignParametersDocument.type, new RptdesignParametersDocument.RptdesignParameters[0]);
    }

    /**
     * Appends a copy of the given rptdesign parameters to the entry.
     *
     * @return the rptdesign-parameters element added to the entry
     */
    public static RptdesignParametersDocument.RptdesignParameters addNewRptdesignParameters(EntryDocument.Entry entry, RptdesignParametersDocument.RptdesignParameters rptdesignParameters) {
        return (RptdesignParametersDocument.RptdesignParameters) addNewChild(entry, RptdesignParametersDocument.type, rptdesignParameters);
    }

    public static RptlibraryDocument.Rptlibrary[] getRptlibraryArray(EntryDocument.Entry entry) {
        return getChildren(entry, RptlibraryDocument.type, new RptlibraryDocument.Rptlibrary[0]);
    }

    /**
     * Appends a copy of the given rptlibrary to the entry.
     *
     * @return the rptlibrary element added to the entry
     */
    public static RptlibraryDocument.Rptlibrary addNewRptlibrary(EntryDocument.Entry entry, RptlibraryDocument.Rptlibrary rptlibrary) {
        return (RptlibraryDocument.Rptlibrary) addNewChild(entry, RptlibraryDocument.type, rptlibrary);
    }

    public static ParametersDocument.Parameters[] getParametersArray(EntryDocument.Entry entry) {
        return getChildren(entry, ParametersDocument.type, new ParametersDocument.Parameters[0]);
    }

    /**
     * Appends a copy of the given parameters to the entry.
     *
     * @return the parameters element added to the entry
     */
    public static ParametersDocument.Parameters addNewParameters(EntryDocument.Entry entry, ParametersDocument.Parameters parameters) {
        return (ParametersDocument.Parameters) addNewChild(entry, ParametersDocument.type, parameters);
    }

    public static ExecutionDocument.Execution[] getExecutionArray(EntryDocument.Entry entry) {
        return getChildren(entry, ExecutionDocument.type, new ExecutionDocument.Execution[0]);
    }

    /**
     * Appends a copy of the given execution to the entry.
     *
     * @return the execution element added to the entry
     */
    public static ExecutionDocument.Execution addNewExecution(EntryDocument.Entry entry, ExecutionDocument.Execution execution) {
        return (ExecutionDocument.Execution) addNewChild(entry, ExecutionDocument.type, execution);
    }

    /**
     * @param feedOrEntry an Atom feed or entry element
     */
    public static AclDocument.Acl[] getAclArray(XmlObject feedOrEntry) {
        return getChildren(feedOrEntry, AclDocument.type, new AclDocument.Acl[0]);
    }

    /**
     * Appends a copy of the given acl to an Atom feed or entry element.
     *
     * @return the acl element added
     */
    public static AclDocument.Acl addNewAcl(XmlObject feedOrEntry, AclDocument.Acl acl) {
        return (AclDocument.Acl) addNewChild(feedOrEntry, AclDocument.type, acl);
    }

    /**
     * Appends a control element holding the given text to an Atom feed or entry element.
     */
    public static void addNewControl(XmlObject feedOrEntry, String control) {
        XmlCursor cursor = feedOrEntry.newCursor();
        try {
            cursor.toEndToken();
            cursor.insertElementWithText(ControlDocument.type.getDocumentElementName(), control);
        } finally {
            cursor.dispose();
        }
    }

    /**
     * Wraps a string as an xs:anySimpleType value, the type of xml:base in the Atom schema.
     */
    public static XmlAnySimpleType stringToAnySimpleType(String value) {
        XmlAnySimpleType simpleType = XmlAnySimpleType.Factory.newInstance();
        simpleType.setStringValue(value);
        return simpleType;
    }

    /**
     * Returns the child elements named as the document type's root element. They come typed by
     * the global element declaration, which the parent's lax wildcard looks up in the schema type
     * system its document was made with.
     */
    private static <T extends XmlObject> T[] getChildren(XmlObject parent, SchemaType documentType, T[] empty) {
        XmlObject[] children = parent.selectChildren(documentType.getDocumentElementName());
        return Arrays.asList(children).toArray(empty);
    }

    /**
     * Appends an element named as the document type's root element as the last child of parent
     * and copies the content and attributes of value into it.
     */
    private static XmlObject addNewChild(XmlObject parent, SchemaType documentType, XmlObject value) {
        QName name = documentType.getDocumentElementName();
        XmlCursor cursor = parent.newCursor();
        try {
            cursor.toEndToken();
            cursor.insertElement(name);
            cursor.toPrevSibling();
            return cursor.getObject().set(value);
        } finally {
            cursor.dispose();
        }
    }
}
