package org.ixretia.reporting.model;

import java.util.Set;

import org.apache.xmlbeans.XmlObject;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.localization.L10nCommons;
import org.ixretia.reporting.model.atom.AtomCollectionBean;
import org.ixretia.reporting.model.atom.AtomOptions;
import org.ixretia.reporting.model.atom.Atomable;
import org.ixretia.reporting.model.json.JsonOptions;
import org.ixretia.reporting.model.json.Jsonable;
import org.ixretia.reporting.model.type.TextBean;
import org.w3.x2005.atom.EntryDocument;
import org.w3.x2005.atom.FeedDocument;

/**
 * A data bean representing collection of ReportDefinitionsCollection. It holds
 * both atom metadata and ReportDefinitionsCollection. These two items are
 * reflected by the atom feed format.
 * <p/>
 * Unless otherwise specified, all bean fields may be set to null, meaning
 * optionality of underlying atom items.
 */
public class ReportDefinitionsCollectionBean extends AtomCollectionBean implements Atomable, Jsonable {

    /**
     * A fixed collection id. getId always returns it, and setId ignores its argument, so any id
     * given to a constructor or loaded from a feed is not what getId reports.
     */
    public static final String ID = "urn:ixretia2:reporting:collection:reportdefinition";

    /** Kind of the report definitions collection */
    public static final CategoryBean kind = new CategoryBean("urn:com:ixretia:reporting:kind",
            "urn:com:ixretia:reporting:kind:definitions:collection", "report definitions");

    /** Array of report definitions */
    private ReportDefinitionBean[] reportDefinitions;

    /**
     * Constructs a new blank ReportDefinitionsCollection bean.
     */
    public ReportDefinitionsCollectionBean() {
        maintainKind(kind);
    }

    /**
     * Constructs a new ReportDefinitionsCollection bean.
     * 
     * @param titles localized titles. Cannot be null.
     * @param subtitles localized subtitles. Optional.
     * @param reportDefinitions report definitions contained in the
     *        collection.
     * @param categories category of the item. Optional.
     * @param links links of the item. Cannot be null but may be empty array.
     * @param author author of the item. Optional.
     * @param id id of the item. Cannot be null. Cannot be empty string.
     * @param authorisation an optional security mark for fine grain access authorisation.
     * @param updated last update date.
     */
    public ReportDefinitionsCollectionBean(TextBean[] titles, TextBean[] subtitles,
            ReportDefinitionBean[] reportDefinitions, CategoryBean[] categories, LinkBean[] links, String author,
            String id, Set authorisation, long updated) {
        super(titles, subtitles, categories, links, author, id, authorisation, updated);
        maintainKind(kind);
        // The caller's array is stored without a copy, so later changes to it show in the bean.
        this.reportDefinitions = reportDefinitions;
    }

    /**
     * Constructs a new ReportDefinitionsCollection bean from an existing bean.
     * 
     * @param reportDefinitionsCollection the original bean. Cannot be null.
     */
    public ReportDefinitionsCollectionBean(ReportDefinitionsCollectionBean reportDefinitionsCollection) {
        // The definitions array is shared with the source bean, not copied. Kind is left as copied
        // by the superclass.
        super(reportDefinitionsCollection);
        this.reportDefinitions = reportDefinitionsCollection.reportDefinitions;
    }

    /**
     * Constructs and loads ReportDefinitionsCollection bean entity from the
     * atom feed object.
     * 
     * @param feed atom feed object.
     */
    public ReportDefinitionsCollectionBean(FeedDocument feed) {
        // A null feed leaves the bean unloaded, with no kind applied.
        fromAtom(feed);
    }

    /**
     * Returns the array of report definitions.
     * 
     * @return the array of report definitions.
     */
    public ReportDefinitionBean[] getReportDefinitions() {
        return reportDefinitions;
    }

    /**
     * Sets the array of report definitions.
     * 
     * @param reportDefinitions new array of report definitions.
     */
    public void setReportDefinitions(ReportDefinitionBean[] reportDefinitions) {
        this.reportDefinitions = reportDefinitions;
    }

    public String getId() {
        return ID;
    }

    public void setId(String id) {
    }

    /**
     * {@inheritDoc}
     */
    public void fromAtom(Object feedAsObject) throws ReportingException {
        if (feedAsObject != null) {
            if (feedAsObject instanceof FeedDocument) {
                super.fromAtom(feedAsObject);
                maintainKind(kind);
                FeedDocument.Feed feed = ((FeedDocument) feedAsObject).getFeed();
                EntryDocument.Entry[] entries = feed.getEntryArray();
                // A feed without entries gives an empty array rather than null. Any entry that
                // fails to load aborts the whole load with its exception.
                if (entries != null && entries.length > 0) {
                    this.reportDefinitions = new ReportDefinitionBean[entries.length];
                    for (int i = 0; i < entries.length; i++) {
                        this.reportDefinitions[i] = new ReportDefinitionBean(entries[i]);
                    }
                } else {
                    this.reportDefinitions = new ReportDefinitionBean[0];
                }
                // Paging data is read after the entries, from the same feed element.
                fromAtomOpenSearch(feed);
            } else {
                throw new ReportingException(new L10nCommons("ReportDefinitionsCollectionBean.1")
                        .arg(feedAsObject.getClass().getName()));
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void toAtom(XmlObject feedAsObject, AtomOptions atomOptions) {
        if (feedAsObject != null) {
            if (feedAsObject instanceof FeedDocument) {
                maintainKind(kind);
                super.toAtom(feedAsObject, atomOptions);
                FeedDocument.Feed feed = ((FeedDocument) feedAsObject).getFeed();
                // Null and empty arrays both produce no entries. A null element throws a
                // NullPointerException.
                if (reportDefinitions != null && reportDefinitions.length > 0) {
                    for (int i = 0; i < reportDefinitions.length; i++) {
                        EntryDocument.Entry entry = feed.addNewEntry();
                        // The options are passed on to each definition. With serializeExtensions
                        // set, this consumes each definition's rptdesign stream.
                        reportDefinitions[i].toAtom(entry, atomOptions);
                    }
                }
                toAtomOpenSearch(feed);
            } else {
                throw new ReportingException(new L10nCommons("ReportDefinitionsCollectionBean.2")
                        .arg(feedAsObject.getClass().getName()));
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void toAtom(XmlObject feedAsObject) {
        toAtom(feedAsObject, new AtomOptions());
    }

    /**
     * {@inheritDoc}
     */
    public JSONObject toJson(JsonOptions jsonOptions) {
        try {
            maintainKind(kind);
            JSONObject atomJson = super.toJson(jsonOptions);
            // This relies on the superclass JSON having a "feed" object. If it is missing, get
            // throws JSONException, which is rethrown as ReportingException.
            JSONObject feedJson = (JSONObject) atomJson.get("feed");
            if (reportDefinitions != null && reportDefinitions.length > 0) {
                JSONArray entriesJson = new JSONArray();
                for (int i = 0; i < reportDefinitions.length; i++) {
                    entriesJson.put(reportDefinitions[i].toJson(jsonOptions));
                }
                // The "entries" key is added only when there is at least one definition. Otherwise
                // the feed JSON has no entries key at all.
                feedJson.put("entries", entriesJson);
            }
            return atomJson;
        } catch (JSONException e) {
            throw new ReportingException(new L10nCommons("ReportDefinitionsCollectionBean.jsonFailed"), e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public JSONObject toJson() {
        return toJson(new JsonOptions());
    }

    public String getKind() {
        return "urn:com:ixretia:reporting:kind:definitions:collection";
    }

}
