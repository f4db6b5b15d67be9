/*
 * Holds entry-level Atom data on top of AtomResourceBean: a set of content TextBeans and a
 * publication time in epoch milliseconds. fromAtom accepts only an EntryDocument.Entry. It lets
 * the superclass read the shared fields, then rebuilds contents and takes the first published
 * date. toAtom and toJson mirror this path, writing published only when it is non-zero, so 0 acts
 * as unset and is dropped on output.
 */
package org.ixretia.reporting.model.atom;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.xmlbeans.XmlObject;
import org.json.JSONException;
import org.json.JSONObject;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.localization.L10nCommons;
import org.ixretia.reporting.model.CategoryBean;
import org.ixretia.reporting.model.LinkBean;
import org.ixretia.reporting.model.json.JsonOptions;
import org.ixretia.reporting.model.json.Jsonable;
import org.ixretia.reporting.model.type.ArraySet;
import org.ixretia.reporting.model.type.TextBean;
import org.w3.x2005.atom.AtomDateConstruct;
import org.w3.x2005.atom.EntryDocument;

/**
 * Bean contains data typical for Atom entry, like title, contents, ...
 *
 */
public class AtomDocumentBean extends AtomResourceBean implements Jsonable {

    /**
     * Set of contents.
     */
    private Set contents;


    /**
     * Entry created and published date.
     */
    private long published;

    /**
     * Starts with an empty, mutable content set and published 0, which the writers treat as
     * absent.
     */
    public AtomDocumentBean() {
        contents = new HashSet();
    }

    /**
     * The set is created before fromAtom runs, so a null entry still leaves an empty set rather
     * than none.
     */
    public AtomDocumentBean(EntryDocument.Entry atomEntry) throws ReportingException {
        this.contents = new HashSet();
        fromAtom(atomEntry);
    }


    public AtomDocumentBean(AtomDocumentBean fromBean) {
        super(fromBean);

        // The copy keeps a reference to fromBean's own contents set. setContents and setContent
        // clear and refill that set in place, so calling either on one bean changes both.
        this.contents = fromBean.contents;

        this.published = fromBean.published;
    }

    public AtomDocumentBean(TextBean[] titles, TextBean[] contents, CategoryBean[] categories, LinkBean[] links, String owner, String id, String name, Set acl, long updated, long published) {
        super(titles, categories, links, owner, id, name, acl, updated);
        this.contents = new ArraySet(contents);
        this.published = published;
    }

    public TextBean[] getContents() {
        return (TextBean[])contents.toArray(new TextBean[contents.size()]);
    }

    /**
     * Clears and refills the current set in place rather than swapping it, so anyone holding
     * getContentsAsSet sees the new contents.
     */
    public void setContents(TextBean[] contents) {
        this.contents.clear();
        this.contents.addAll(new ArraySet(contents));
    }

    public void setContent(TextBean content) {
        this.contents.clear();
        this.contents.add(content);
    }

    public Set getContentsAsSet() {
        return contents;
    }

    public void setContentsAsSet(Set contents) {
        this.contents = contents;
    }

    /**
     * A published value of 0 gives the epoch date, not null.
     */
    public Date getPublishedOnDate() {
        return new Date(published);
    }

    /**
     * A null date is ignored and the previous value is kept.
     */
    public void setPublishedOnDate(Date date) {
        if (date != null) {
            this.published = date.getTime();
        }
    }

    public void setPublished(long published) {
        this.published = published;
    }

    public long getPublished() {
        return published;
    }


    public void fromAtom(Object xmlObject) throws ReportingException {
        if (xmlObject != null) {
            if (xmlObject instanceof EntryDocument.Entry) {
                super.fromAtom(xmlObject);

                EntryDocument.Entry entry = (EntryDocument.Entry)xmlObject;
                EntryDocument.Entry.Content[] arrCont = entry.getContentArray();
                // Both branches install a fresh set, so contents from an earlier call never
                // survive, and an entry without content elements yields an empty set.
                if (arrCont != null && arrCont.length > 0) {
                    this.contents = new HashSet();
                    for (int i = 0; i < arrCont.length; i++) {
                        this.contents.add(new TextBean(arrCont[i]));
                    }
                }
                else {
                    this.contents = new HashSet();
                }

                // Reads only the first published element; without one, published keeps its
                // previous value.
                AtomDateConstruct[] adc = entry.getPublishedArray();
                if (adc != null && adc.length > 0) {
                    Calendar cal = entry.getPublishedArray(0).getCalendarValue();
                    this.published = cal.getTimeInMillis();
                }
            }
            else {
                throw new ReportingException(new L10nCommons("AtomDocumentBean.incompatibleAtomType").arg(xmlObject.getClass().getName()));
            } 
        }
    }

    public void toAtom(XmlObject xmlObject, AtomOptions options) {
        if (xmlObject != null) {
            if (xmlObject instanceof EntryDocument.Entry) {
                super.toAtom(xmlObject, options);
                EntryDocument.Entry entry = (EntryDocument.Entry)xmlObject;

                // Zero means not set, so an entry published exactly at the epoch gets no published
                // element.
                if (this.published != 0) {
                    AtomDateConstruct adc = entry.addNewPublished();
                    adc.setDateValue(new Date(this.published));
                }
                
                // The null check covers a null passed to setContentsAsSet.
                if (contents != null && !contents.isEmpty()) {
                    for (Iterator i = contents.iterator(); i.hasNext();) {
                        TextBean cont = (TextBean)i.next();
                        EntryDocument.Entry.Content atc = entry.addNewContent();
                        cont.toAtom(atc, options);
                    }
                }
            } else {
                // Any non-null object other than an Entry is rejected, with its class name in the
                // localized message.
                throw new ReportingException(new L10nCommons("AtomDocumentBean.incompatibleType").arg(
                    xmlObject.getClass().getName()));
            }
        }
    }

    public void toAtom(XmlObject xmlObject) {
        toAtom(xmlObject, new AtomOptions());
    }

    public JSONObject toJson(JsonOptions options) {
        JSONObject json;
        JSONObject wrapper;

        try {
            json = super.toJson(options);

            wrapper = new JSONObject();

            if (getXmlBase() != null) {
                wrapper.put("xmlbase", getXmlBase());
            }
            // json is placed in wrapper before published and contents are added, which works
            // because wrapper holds that same object.
            wrapper.put("entry", json);

            if (published != 0) {
                // Formats the date through an AtomDateConstruct, so the JSON carries the same text
                // form as the XML published element.
                AtomDateConstruct adc = AtomDateConstruct.Factory.newInstance();
                adc.setDateValue(new Date(this.published));
                
                json.put("published", adc.getStringValue());
            }

            if (contents != null && !contents.isEmpty()) {
                json.put("contents", textbeansToJSON(getContents()));
            }

        } catch (JSONException ex) {
            // JSON failures are rethrown as ReportingException with the original exception kept as
            // the cause.
            throw new ReportingException(new L10nCommons("AtomDocumentBean.jsonFailed"), ex);
        }
        return wrapper;
    }

    public JSONObject toJson() throws ReportingException {
        return toJson(new JsonOptions());
    }


}
