package org.ixretia.reporting.model;

import java.util.Set;

import org.apache.xmlbeans.XmlObject;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.localization.L10nCommons;
import org.ixretia.reporting.model.atom.AtomCollectionBean;
import org.ixretia.reporting.model.atom.Atomable;
import org.ixretia.reporting.model.type.TextBean;
import org.w3.x2005.atom.EntryDocument;
import org.w3.x2005.atom.FeedDocument;

/**
 * Atom feed listing report executions. getId always returns ID, and the kind category is reapplied
 * before every read and write.
 */
public class ReportExecutionsCollectionBean extends AtomCollectionBean implements Atomable {

    /**
     * Returned by getId whatever id the constructors or setId receive; a passed-in id only reaches
     * the parent.
     */
    public static final String ID = "urn:ixretia2:reporting:collection:reportexecutions";

    /**
     * Report resource kind.
     */
    public final static CategoryBean kind = new CategoryBean("urn:com:ixretia:reporting:kind", "urn:com:ixretia:reporting:kind:executions:collection", "report executions");

    private ReportExecutionBean[] reportExecutions;


    public ReportExecutionsCollectionBean() {
        super();
        maintainKind(kind);
    }

    /**
     * Constructor
     *
     * @param reportExecutions Array of ReportExecutionBean objects.
     * @param categories        Array of CategoryBean objects.
     * @param owner             User identificator.
     * @param id                Entry identificator.
     * @param acl               Entry access control list.
     * @param updated           Entry updated date.
     */
    public ReportExecutionsCollectionBean(TextBean[] titles, TextBean[] subtitles,
                                          ReportExecutionBean[] reportExecutions, CategoryBean[] categories, LinkBean[] links,
                                          String owner, String id, Set acl, long updated) {

        super(titles, subtitles, categories, links, owner, id, acl, updated);
        // Runs after the parent constructor, so it sees the categories the parent has just stored.
        maintainKind(kind);
        this.reportExecutions = reportExecutions;
    }


    public ReportExecutionsCollectionBean(final FeedDocument feedDocument) {
        super(feedDocument);
        fromAtom(feedDocument);
    }

    public String getId(){
        return ID;
    }

    public void setId(String id){
        // this collection always has a fixed ID; the method only keeps the parent's signature
    }

    /**
     * Deserializes report executions collection entry.
     *
     * @param feedDocument Atom feed.
     * @throws ReportingException If object deserialization fails.
     */
    public void fromAtom(Object feedDocument) throws ReportingException {
        // A null feed is ignored and the bean stays as it was; any other non-feed type raises
        // ReportingException naming its class.
        if (feedDocument != null) {
            if (feedDocument instanceof FeedDocument) {
                super.fromAtom(feedDocument);
                // Kind is applied after the parent has read the feed's categories.
                maintainKind(kind);
                FeedDocument.Feed feed = ((FeedDocument) feedDocument).getFeed();

                EntryDocument.Entry[] entryArray = feed.getEntryArray();

                // A feed without entries yields an empty array, not null. Beans built by
                // constructor or setter may still hold null, which is why toAtom and toJson check
                // for it.
                if (entryArray != null && entryArray.length > 0) {
                    reportExecutions = new ReportExecutionBean[entryArray.length];
                    for (int i = 0; i < entryArray.length; i++) {
                        // One ReportExecutionBean per entry, in feed order.
                        reportExecutions[i] = new ReportExecutionBean(entryArray[i]);
                    }
                } else {
                    reportExecutions = new ReportExecutionBean[0];
                }

                // OpenSearch data is read after the entries.
                fromAtomOpenSearch(feed);

            } else {
                throw new ReportingException(new L10nCommons("ReportExecutionsCollectionBean.1")
                        .arg(feedDocument.getClass().getName()));
            }
        }
    }

    /**
     * Serializes report executions collection object to atom feed document.
     *
     * @param feedDocument Atom feed document.
     * @throws ReportingException If object serialization fails.
     */
    public void toAtom(final XmlObject feedDocument) throws ReportingException {

        if (feedDocument != null) {
            if (feedDocument instanceof FeedDocument) {
                // Here kind is applied before the parent writes the feed, the reverse of fromAtom.
                maintainKind(kind);
                super.toAtom(feedDocument);

                FeedDocument.Feed feed = ((FeedDocument) feedDocument).getFeed();

                // A null or empty array writes no entries; parent fields and OpenSearch data are
                // still written. A null element throws NullPointerException.
                if (reportExecutions != null && reportExecutions.length > 0) {
                    for (int i = 0; i < reportExecutions.length; i++) {
                        EntryDocument.Entry entry = feed.addNewEntry();
                        reportExecutions[i].toAtom(entry);
                    }
                }
                toAtomOpenSearch(feed);

            } else {
                throw new ReportingException(new L10nCommons("ReportExecutionsCollectionBean.2")
                        .arg(feedDocument.getClass().getName()));
            }
        }
    }

    /**
     * Returns the parent's JSON with an "entries" array added inside "feed". The key is left out
     * when there are no executions, and JSONException is rethrown as ReportingException.
     */
    public JSONObject toJson() throws ReportingException {

        try {
            maintainKind(kind);
            JSONObject jsonFeed = super.toJson();
            // org.json get throws JSONException if the parent omits "feed", which ends up as
            // ReportingException.
            JSONObject jsonResource = (JSONObject) jsonFeed.get("feed");

            if (reportExecutions != null && reportExecutions.length > 0) {
                JSONArray jsonEntries = new JSONArray();
                for (int i = 0; i < reportExecutions.length; i++) {
                    jsonEntries.put(reportExecutions[i].toJson());
                }
                jsonResource.put("entries", jsonEntries);
            }

            return jsonFeed;
        } catch (JSONException e) {
            throw new ReportingException(new L10nCommons("ReportExecutionsCollectionBean.jsonFailed"), e);
        }
    }

    /**
     * Returns an array of report execution records.
     *
     * @return An array of report execution records.
     */
    public ReportExecutionBean[] getReportExecutions() {
        return reportExecutions;
    }

    /**
     * Sets an array of report execution records.
     *
     * @param reportExecutions An array of report execution records.
     */
    public void setReportExecutions(ReportExecutionBean[] reportExecutions) {
        this.reportExecutions = reportExecutions;
    }

    /**
     * Same string as the second argument of kind.
     */
    public String getKind() {
        return "urn:com:ixretia:reporting:kind:executions:collection";
    }
}
