package org.ixretia.reporting.model;

import java.util.Set;

import org.apache.xmlbeans.XmlObject;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ixretia.reporting.ReportingConstants;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.localization.L10nCommons;
import org.ixretia.reporting.model.atom.AtomCollectionBean;
import org.ixretia.reporting.model.atom.AtomOptions;
import org.ixretia.reporting.model.atom.Atomable;
import org.ixretia.reporting.model.json.JsonOptions;
import org.ixretia.reporting.model.type.TextBean;
import org.w3.x2005.atom.EntryDocument;
import org.w3.x2005.atom.FeedDocument;

/**
 * Atom feed of report libraries. Unlike the executions collection, it passes AtomOptions and
 * JsonOptions down to every entry.
 */
public class ReportLibrariesCollectionBean extends AtomCollectionBean implements Atomable, ReportingConstants {

    /**
     * Returned by getId whatever id the constructors or setId receive.
     */
    public static final String ID = "urn:ixretia2:reporting:collection:reportlibraries";

    /**
     * Report resource kind.
     */
    public final static CategoryBean kind = new CategoryBean("urn:com:ixretia:reporting:kind", "urn:com:ixretia:reporting:kind:libraries:collection", "report libraries");

    private ReportLibraryBean[] reportLibraries;


    /**
     * ReportLibrariesCollectionBean default constructor.
     */
    public ReportLibrariesCollectionBean() {
        super();
        maintainKind(kind);
    }

    /**
     * ReportLibrariesCollectionBean constructor.
     *
     * @param reportLibrariesCollectionBean
     */
    public ReportLibrariesCollectionBean(final ReportLibrariesCollectionBean reportLibrariesCollectionBean) {
        super(reportLibrariesCollectionBean);
        // The getter returns the field itself, so both beans share one array and element changes
        // show in both.
        this.reportLibraries = reportLibrariesCollectionBean.getReportLibraries();
    }

    /**
     * Constructor
     *
     * @param reportLibraries Array of ReportLibraryBean objects.
     * @param categories      Array of CategoryBean objects.
     * @param owner           User identificator.
     * @param id              Entry identificator.
     * @param acl             Entry access control list.
     * @param updated         Entry updated date.
     */
    public ReportLibrariesCollectionBean(TextBean[] titles, TextBean[] subtitles,
                                         ReportLibraryBean[] reportLibraries, CategoryBean[] categories, LinkBean[] links,
                                         String owner, String id, Set acl, long updated) {

        super(titles, subtitles, categories, links, owner, id, acl, updated);
        maintainKind(kind);
        this.reportLibraries = reportLibraries;
    }

    /**
     * Constructor from an Atom feed document.
     *
     * @param feedDocument
     */
    public ReportLibrariesCollectionBean(final FeedDocument feedDocument) {
        // Only the implicit no-arg parent constructor runs before this. With a null feed, fromAtom
        // does nothing and reportLibraries stays null.
        fromAtom(feedDocument);
    }

    public String getId(){
        return ID;
    }

    public void setId(String id){
        // this collection always has a fixed ID so this method is just to fulfill the bean contract
    }

    /**
     * Returns collection of report libraries.
     *
     * @return collection of report libraries.
     */
    public ReportLibraryBean[] getReportLibraries() {

        return reportLibraries;
    }

    /**
     * Sets collection of report libraries.
     *
     * @param reportLibraries collection of report libraries.
     */
    public void setReportLibraries(ReportLibraryBean[] reportLibraries) {

        this.reportLibraries = reportLibraries;
    }

    /**
     * Parses Report Library Collection from Atom Document.
     *
     * @param atomInput
     * @throws org.ixretia.reporting.ReportingException
     *
     */
    public void fromAtom(Object atomInput) throws ReportingException {

        if (atomInput != null) {
            if (atomInput instanceof FeedDocument) {
                super.fromAtom(atomInput);
                // Kind is applied after the parent has read the feed's categories.
                maintainKind(kind);
                FeedDocument.Feed feed = ((FeedDocument) atomInput).getFeed();

                EntryDocument.Entry[] entryArray = feed.getEntryArray();

                // A feed without entries yields an empty array, not null. Entries keep feed order.
                if (entryArray != null && entryArray.length > 0) {
                    reportLibraries = new ReportLibraryBean[entryArray.length];
                    for (int i = 0; i < entryArray.length; i++) {
                        reportLibraries[i] = new ReportLibraryBean(entryArray[i]);
                    }
                } else {
                    reportLibraries = new ReportLibraryBean[0];
                }

                // OpenSearch data is read after the entries.
                fromAtomOpenSearch(feed);
                
            } else {
                throw new ReportingException(new L10nCommons("ReportLibrariesCollectionBean.1")
                        .arg(atomInput.getClass().getName()));
            }
        }
    }

    /**
     * Serializes Report Libraries to Atom Document.
     *
     * @param atomOutput
     * @throws ReportingException
     */
    public void toAtom(final XmlObject atomOutput) {

        // Uses default options, so whether library content is written depends on their
        // serializeExtensions value.
        toAtom(atomOutput, new AtomOptions());
    }

    /**
     * Serializes Report Libraries to Atom Document.
     * 
     * @param atomOutput
     * @param atomOptions
     */
    public void toAtom(final XmlObject atomOutput, final AtomOptions atomOptions) {

        if (atomOutput != null) {
            if (atomOutput instanceof FeedDocument) {
                maintainKind(kind);
                // The same atomOptions go to the parent and to each entry. ReportLibraryBean
                // writes library content only when serializeExtensions is set.
                super.toAtom(atomOutput, atomOptions);

                FeedDocument.Feed feed = ((FeedDocument) atomOutput).getFeed();

                // A null or empty array writes no entries; a null element throws
                // NullPointerException.
                if (this.reportLibraries != null && this.reportLibraries.length > 0) {
                    for (ReportLibraryBean reportLibrary : this.reportLibraries) {
                        EntryDocument.Entry entry = feed.addNewEntry();
                        reportLibrary.toAtom(entry, atomOptions);
                    }
                }

                // OpenSearch data is written after all entries.
                toAtomOpenSearch(feed);

            } else {
                throw new ReportingException(new L10nCommons("ReportLibrariesCollectionBean.2")
                        .arg(atomOutput.getClass().getName()));
            }
        }
    }

    /**
     * Serializes Report Libraries to JSON Object.
     * 
     * @return the JSON Object content.
     */
    public JSONObject toJson() {
        return toJson(new JsonOptions());
    }

    /**
     * Serializes Report Libraries to JSON Object.
     *
     * @param jsonOptions
     * @return the JSON Object content.
     */
    public JSONObject toJson(final JsonOptions jsonOptions) {

        try {
            maintainKind(kind);
            final JSONObject jsonFeed = super.toJson(jsonOptions);
            // org.json get throws JSONException if "feed" is absent, which is rethrown as
            // ReportingException.
            final JSONObject jsonResource = (JSONObject) jsonFeed.get("feed");

            if (reportLibraries != null && reportLibraries.length > 0) {
                final JSONArray jsonEntries = new JSONArray();
                for (ReportLibraryBean reportLibrary : reportLibraries) {
                    jsonEntries.put(reportLibrary.toJson(jsonOptions));
                }
                // The key is left out when there are no libraries.
                jsonResource.put("entries", jsonEntries);
            }

            return jsonFeed;
        } catch (JSONException e) {
            throw new ReportingException(new L10nCommons("ReportLibrariesCollectionBean.jsonFailed"), e);
        }
    }
    
    /**
     * Returns the kind of resource.
     * 
     * @return Resource kind.
     */
    public String getKind() {
        // Same string as the second argument of kind.
        return "urn:com:ixretia:reporting:kind:libraries:collection";
    }
}
