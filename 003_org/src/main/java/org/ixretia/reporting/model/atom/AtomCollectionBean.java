/*
 * Holds feed-level Atom data on top of AtomResourceBean: a set of subtitle TextBeans plus three
 * OpenSearch paging numbers. fromAtom and toAtom first hand the FeedDocument to the superclass for
 * the shared resource fields, then read or append the feed's subtitle elements. Any other non-null
 * object raises a ReportingException, and null is ignored. The paging numbers always appear in
 * toJson output. In XML they travel only through the protected toAtomOpenSearch and
 * fromAtomOpenSearch helpers, which fromAtom and toAtom here do not call.
 */
package org.ixretia.reporting.model.atom;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.xmlbeans.XmlInteger;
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
import org.w3.x2005.atom.AtomTextConstruct;
import org.w3.x2005.atom.FeedDocument;

/**
 * Bean contains data typical for Atom collection, like title, subtitles, ...
 *
 */
public class AtomCollectionBean extends AtomResourceBean implements Atomable, Jsonable {

    /**
     * Set of subtitles.
     */
    private Set subtitles;

    /**
     * Start index of position of this page in whole collection of documents.
     */
    protected int startIndex = 0;

    /**
     * Max. count of items on page.
     */
    protected int maxResults = 0;

    /**
     * Count of items in entire collection.
     */
    protected int totalResults = 0;


    /**
     * Starts with an empty, mutable subtitle set, and all three paging numbers stay 0.
     */
    public AtomCollectionBean() {
        this.subtitles = new HashSet();
    }

    /**
     * Wraps the subtitle array in an ArraySet and hands every other argument to the superclass.
     */
    public AtomCollectionBean(TextBean[] titles, TextBean[] subtitles, CategoryBean[] categories, LinkBean[] links, String owner, String id, Set acl, long updatedUtc) {
        super(titles, categories, links, owner, id, id, acl, updatedUtc);
        this.subtitles = new ArraySet(subtitles);
    }

    /**
     * Paging numbers are copied as plain ints, while subtitles come from TextBean.cloneArray
     * rather than from the source's own set.
     */
    public AtomCollectionBean(AtomCollectionBean fromBean) {
        super(fromBean);
        this.startIndex = fromBean.startIndex;
        this.maxResults = fromBean.maxResults;
        this.totalResults = fromBean.totalResults;
        this.setSubtitles(TextBean.cloneArray(fromBean.getSubtitles()));

        // Overwrites the titles that super(fromBean) set with a cloned array.
        this.setTitles(TextBean.cloneArray(fromBean.getTitles()));
    }

    /**
     * All state comes from fromAtom, subtitles included.
     */
    public AtomCollectionBean(FeedDocument atomFeed) throws ReportingException {
        fromAtom(atomFeed);
    }

    /**
     * Returns a new array on each call, so changing the array leaves the set untouched.
     */
    public TextBean[] getSubtitles() {
        return (TextBean[])subtitles.toArray(new TextBean[subtitles.size()]);
    }

    public void setSubtitles(TextBean[] subtitles) {
        this.subtitles = new ArraySet(subtitles);
    }

    /**
     * Returns the live set, not a copy, so changes made through it show up in toAtom and toJson.
     */
    public Set getSubtitlesAsSet() {
        return subtitles;
    }

    /**
     * Stores the caller's set as given; toAtom and toJson call isEmpty on it directly.
     */
    public void setSubtitlesAsSet(Set subtitles) {
        this.subtitles = subtitles;
    }

    /**
     * Replaces all subtitles with one entry in a fresh HashSet.
     */
    public void setSubtitle(TextBean content) {
        this.subtitles = new HashSet();
        subtitles.add(content);
    }

    public void fromAtom(Object xmlObject) throws ReportingException {
        if (xmlObject != null) {
            if (xmlObject instanceof FeedDocument) {
                super.fromAtom(xmlObject);

                FeedDocument.Feed feed = ((FeedDocument)xmlObject).getFeed();

                AtomTextConstruct[] atcs = feed.getSubtitleArray();
                // Subtitles are rebuilt from scratch after the superclass has read its fields, so
                // none survive from an earlier call. A feed without subtitle elements leaves an
                // empty set.
                subtitles = new HashSet();
                if (atcs != null && atcs.length > 0) {
                    for (int i = 0; i < atcs.length; i++) {
                        subtitles.add(new TextBean(atcs[i]));
                    }
                }
            }
            else {
                // Any non-null object that is not a FeedDocument is rejected, with its class name
                // put into the localized message.
                throw new ReportingException(new L10nCommons("AtomCollectionBean.incompatibleAtomType").arg(xmlObject.getClass().getName()));
            }
        }
    }

    public void toAtom(XmlObject xmlObject, AtomOptions options) {
        if (xmlObject != null) {
            if (xmlObject instanceof FeedDocument) {
                super.toAtom(xmlObject, options);
                FeedDocument.Feed feed = ((FeedDocument)xmlObject).getFeed();

                // Appends one subtitle element per TextBean, in the set's iteration order, after
                // the superclass has written its own elements.
                if (!subtitles.isEmpty()) {
                    for (Iterator i = subtitles.iterator(); i.hasNext();) {
                        TextBean cont = (TextBean)i.next();
                        AtomTextConstruct atc = feed.addNewSubtitle();
                        cont.toAtom(atc, options);
                    }
                }
            }
            else {
                throw new ReportingException(new L10nCommons("AtomCollectionBean.incompatibleType").arg(xmlObject.getClass().getName()));
            }
        }
    }

    /**
     * Uses default options, whose serializeExtensions is true.
     */
    public void toAtom(XmlObject xmlObject) throws ReportingException {
        toAtom(xmlObject, new AtomOptions());
    }

    /**
     * Add OpenSearch information to feed document.
     *
     * @param feed Feed document with OpenSearch extension
     */
    protected void toAtomOpenSearch(FeedDocument.Feed feed) {

        // Each value is written as its decimal string; for example, startIndex 20, maxResults 10
        // and totalResults 57 become 20, 10 and 57. The elements are added, not replaced, so a
        // second call adds a second set of them.
        XmlInteger xmlValue = feed.addNewStartIndex();
        xmlValue.setStringValue("" + startIndex);

        xmlValue = feed.addNewItemsPerPage();
        xmlValue.setStringValue("" + maxResults);

        xmlValue = feed.addNewTotalResults();
        xmlValue.setStringValue("" + totalResults);

    }

    /**
     * Load OpenSearch information from feed document to this bean.
     *
     * @param feed Feed document with OpenSearch extension
     */
    protected void fromAtomOpenSearch(FeedDocument.Feed feed) {

        // Reads only the first element of each kind, and an absent or null element leaves the
        // field at its current value. BigInteger.intValue keeps the low 32 bits, so numbers beyond
        // the int range wrap around.
        if (feed.getStartIndexArray() != null && feed.getStartIndexArray().length > 0) {
            BigInteger bi = feed.getStartIndexArray(0);
            if (bi != null) {
                startIndex = bi.intValue();
            }
        }

        if (feed.getItemsPerPageArray() != null && feed.getItemsPerPageArray().length > 0) {
            BigInteger bi = feed.getItemsPerPageArray(0);
            if (bi != null) {
                maxResults = bi.intValue();
            }
        }


        if (feed.getTotalResultsArray() != null && feed.getTotalResultsArray().length > 0) {
            BigInteger bi = feed.getTotalResultsArray(0);
            if (bi != null) {
                totalResults = bi.intValue();
            }
        }
    }

    public JSONObject toJson(JsonOptions options) {
        JSONObject wrapper;
        JSONObject json;
        
        try {
            wrapper = new JSONObject();
            
            // Produces {xmlbase?, feed: {superclass fields, startIndex, itemsPerPage,
            // totalResults, subtitles?}}. Note that maxResults is published under the key
            // itemsPerPage.
            if (getXmlBase() != null) {
                wrapper.put("xmlbase", getXmlBase());
            }
            json = super.toJson(options);
            
            json.put("startIndex", startIndex);
            json.put("itemsPerPage", maxResults);
            json.put("totalResults", totalResults);

            wrapper.put("feed", json);

            // json is already inside wrapper as the same object, so subtitles added now still
            // appear in the returned wrapper.
            if (!subtitles.isEmpty()) {
                json.put("subtitles", textbeansToJSON(getSubtitles()));
            }

        } catch (JSONException ex) {
            // JSON failures are rethrown as ReportingException with the original exception kept as
            // the cause.
            throw new ReportingException(new L10nCommons("AtomCollectionBean.jsonFailed"), ex);
        }
        return wrapper;
    }

    public JSONObject toJson() throws ReportingException {
        return toJson(new JsonOptions());
    }

    public int getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getTotalResults() {
        return totalResults;
    }

    public void setTotalResults(int totalResults) {
        this.totalResults = totalResults;
    }
}
