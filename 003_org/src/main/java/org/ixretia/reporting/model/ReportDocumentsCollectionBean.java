/*
 * Represents a collection of report documents as an Atom feed and as JSON. fromAtom turns each
 * feed entry into a ReportDocumentBean, and toAtom writes each held document back as a new entry;
 * both also handle the inherited feed fields and OpenSearch data. toJson adds the documents' JSON
 * under the feed's entries key. getId always returns the ID constant, and setId discards its
 * argument.
 */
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
import org.ixretia.reporting.model.json.Jsonable;
import org.ixretia.reporting.model.type.TextBean;
import org.w3.x2005.atom.EntryDocument;
import org.w3.x2005.atom.FeedDocument;

public class ReportDocumentsCollectionBean extends AtomCollectionBean implements Atomable, Jsonable {

    public static final String ID = "urn:ixretia2:reporting:collection:reportdocuments";

    public static final CategoryBean kind = 
        new CategoryBean("urn:com:ixretia:reporting:kind", "urn:com:ixretia:reporting:kind:documents:collection", "report documents");

    private ReportDocumentBean[] reportDocuments;

    /**
     * Unlike the other constructors, this does not call maintainKind; toAtom and toJson add the
     * kind before serializing.
     */
    public ReportDocumentsCollectionBean() {
    }

    public ReportDocumentsCollectionBean(FeedDocument feedDocument) {
        super(feedDocument);
        fromAtom(feedDocument);
    }

    public ReportDocumentsCollectionBean(TextBean[] titles,
                                         TextBean[] subtitles,
                                         ReportDocumentBean[] reportDocuments,
                                         CategoryBean[] categories,
                                         LinkBean[] links,
                                         String owner,
                                         String id,
                                         Set acl,
                                         long updatedUtc) {
        super(titles, subtitles, categories, links, owner, id, acl, updatedUtc);
        // Applied before the documents are stored, so the kind is in place even if the array
        // passed in is null.
        maintainKind(kind);
        this.reportDocuments = reportDocuments;
    }

    public String getId() {
        return ID;
    }

    public void setId(String id) {
        // ignore
    }

    public String getKind() {
        return "urn:com:ixretia:reporting:kind:documents:collection";
    }

    /**
     * Null is ignored; a non-feed argument raises ReportingException naming its class.
     */
    public void fromAtom(Object feedDoc) throws ReportingException {
        if (feedDoc != null) {
            if (feedDoc instanceof FeedDocument) {
                super.fromAtom(feedDoc);
                maintainKind(kind);
                FeedDocument.Feed feed = ((FeedDocument) feedDoc).getFeed();
                EntryDocument.Entry[] entries = feed.getEntryArray();
                if (entries != null && entries.length > 0) {
                    // Each entry becomes a new ReportDocumentBean, keeping feed order.
                    reportDocuments = new ReportDocumentBean[entries.length];
                    for (int i = 0; i < entries.length; i ++) {
                        reportDocuments[i] = new ReportDocumentBean(entries[i]);
                    }
                } else {
                    // A feed with no entries yields an empty array rather than null, so callers
                    // can loop over the result.
                    reportDocuments = new ReportDocumentBean[0];
                }
                fromAtomOpenSearch(feed);
            } else {
                throw new ReportingException(new L10nCommons("ReportDocumentsCollectionBean.1").arg(feedDoc.getClass().getName()));
            }
        }
    }

    public void toAtom(XmlObject feedDoc) {
        if (feedDoc != null) {
            if (feedDoc instanceof FeedDocument) {
                // The kind is applied before the inherited serialization so it is written with the
                // feed's categories.
                maintainKind(kind);
                super.toAtom(feedDoc);
                FeedDocument.Feed feed = ((FeedDocument) feedDoc).getFeed();
                if (reportDocuments != null && reportDocuments.length > 0) {
                    for (int i = 0; i < reportDocuments.length; i ++) {
                        EntryDocument.Entry entry = feed.addNewEntry();
                        // Each document writes itself into its own new entry, in array order; a
                        // null or empty array adds no entries.
                        reportDocuments[i].toAtom(entry);
                    }
                }
                // OpenSearch data is written after the entries, on the same feed element.
                toAtomOpenSearch(feed);
            } else {
                throw new ReportingException(new L10nCommons("ReportDocumentsCollectionBean.2").arg(feedDoc.getClass().getName()));
            }
        }
    }

    public JSONObject toJson() {
        try {
            maintainKind(kind);
            JSONObject jsonFeed = super.toJson();
            // The inherited JSON wraps the feed fields in an object under the key feed; entries go
            // into that inner object, and only when there is at least one document.
            JSONObject jsonResource = (JSONObject) jsonFeed.get("feed");
            if (reportDocuments != null && reportDocuments.length > 0) {
                JSONArray jsonEntries = new JSONArray();
                for (int i = 0; i < reportDocuments.length; i ++ ) {
                    jsonEntries.put(reportDocuments[i].toJson());
                }
                jsonResource.put("entries", jsonEntries);
            }
            return jsonFeed;
        } catch (JSONException je) {
            // A JSONException raised while building or reading the objects is wrapped in
            // ReportingException.
            throw new ReportingException(new L10nCommons("ReportDocumentsCollectionBean.jsonFailed"), je);
        }
    }


    public ReportDocumentBean[] getReportDocuments() {
        return reportDocuments;
    }

    public void setReportDocuments(ReportDocumentBean[] reportDocuments) {
        this.reportDocuments = reportDocuments;
    }
}
