/*
 * Holds the shared state of an Atom reporting resource (titles, categories, links, id, update and
 * expiry times, owner, ACL entries, effective permissions and a control string), reads it from
 * Atom XML (XMLBeans), and writes it back to Atom or to JSON. Links are stored twice: as a set and
 * as an index keyed by rel attribute. Every link mutator rebuilds the index, and all link lookups
 * read only the index. fromAtom accepts a feed document or an entry and sends both through
 * fromAtomFeedOrEntry. toAtom either adds a new feed to a feed document or fills an existing
 * entry, and toJson builds a JSONObject through its three array helpers.
 */
package org.ixretia.reporting.model.atom;

import com.ixretia.reporting.rest.schemas.RestSchemasHelper;
import com.ixretia.reporting.security.AclPermission;
import com.ixretia.x2007.x01.reporting.AceDocument;
import com.ixretia.x2007.x01.reporting.AclDocument;
import com.ixretia.x2007.x01.reporting.EffectivePermissionsDocument;
import com.ixretia.x2007.x01.reporting.PrincipalDocument;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.xmlbeans.XmlAnySimpleType;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlString;
import org.hp.ixretia.localization.Transliterator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.localization.L10nCommons;
import org.ixretia.reporting.model.AclEntryBean;
import org.ixretia.reporting.model.CategoryBean;
import org.ixretia.reporting.model.LinkBean;
import org.ixretia.reporting.model.json.JsonOptions;
import org.ixretia.reporting.model.json.Jsonable;
import org.ixretia.reporting.model.type.ArraySet;
import org.ixretia.reporting.model.type.TextBean;
import org.ixretia.reporting.rest.RestUri;
import org.w3.x2005.atom.AtomDateConstruct;
import org.w3.x2005.atom.AtomPersonConstruct;
import org.w3.x2005.atom.AtomTextConstruct;
import org.w3.x2005.atom.CategoryDocument;
import org.w3.x2005.atom.EntryDocument;
import org.w3.x2005.atom.FeedDocument;
import org.w3.x2005.atom.GeneratorDocument;
import org.w3.x2005.atom.LinkDocument;

/**
 * Base class for beans that model ATOM reporting resources. 
 */
public abstract class AtomResourceBean implements Atomable, Jsonable {

    /**
     * Set of TextBean; toAtom writes one title element per member, and getTitle picks whichever
     * the set yields first.
     */
    private Set titles;
    /**
     * Set of CategoryBean; unlike links it has no index, so adding or removing needs no extra
     * bookkeeping.
     */
    private Set categories;
    /**
     * Set of LinkBean; linksIndex is derived from it and must be rebuilt whenever its membership
     * changes.
     */
    private Set links;
    private String id;
    /**
     * Milliseconds since the epoch; 0 means unset, so toAtom and toJson omit the updated value
     * when it is 0.
     */
    private long updated;
    /**
     * Milliseconds since the epoch; 0 means no expiry, and only the entry branch of toAtom and
     * toJson write it.
     */
    private long expiration;
    /**
     * Raw control string; toAtom passes it to RestSchemasHelper.addNewControl, and toJson emits it
     * unchanged under "control".
     */
    private String control;
    private String owner;
    private String xmlBase;
    /**
     * Maps a rel value (possibly null) to an ArrayList of LinkBean in the order refreshLinksIndex
     * saw them; the rel lookups read this, not links.
     */
    protected HashMap linksIndex;
    /**
     * Explicit name; when null, getSelfName derives one from the self link, and toAtom uses it as
     * the id fallback.
     */
    private String selfName;
    /**
     * Set of AclEntryBean; it may be null, because the constructors and setAcl store what they are
     * given.
     */
    private Set acl;
    /**
     * Set of String permission values; toAtom casts each member to String.
     */
    private Set effectivePermissions;

    /**
     * Constructor.
     */
    public AtomResourceBean() {
        // Every collection starts empty rather than null, because toAtom and toJson call isEmpty
        // on titles, links and categories without a null check.
        this.titles = new HashSet();
        this.categories = new HashSet();
        this.links = new HashSet();
        this.linksIndex = new HashMap();
        this.effectivePermissions = new HashSet();
        this.acl = new HashSet();
    }

    /**
     * Copy constructor.
     */
    public AtomResourceBean(AtomResourceBean o) {
        // The sets and the link index are shared by reference with the source bean, so adding a
        // link or category through either bean shows in both. The id passes through the same
        // transliteration as setId.
        this.titles = o.titles;
        this.categories = o.categories;
        this.links = o.links;
        this.linksIndex = o.linksIndex;
        this.owner = o.owner;
        this.xmlBase = o.xmlBase;
        this.updated = o.updated;
        this.id = Transliterator.transliteratePreservingPunctuationAndCase(o.id);
        this.selfName = o.selfName;
        this.acl = o.getAcl();
        this.expiration = o.getExpiration();
    }
    
    /**
     * Construct a bean from a feed XML document.
     * 
     * @param feed feed document
     */
    public AtomResourceBean(FeedDocument feed) {
        // this() runs first so that the sets and the index exist before fromAtom replaces or fills
        // them.
        this();
        fromAtom(feed);
    }

    /**
     * The arrays are wrapped in ArraySet, and the index is built from the same links array, so the
     * two agree from the start. acl is stored as given, including null.
     */
    public AtomResourceBean(TextBean[] titles, CategoryBean[] categories, LinkBean[] links, String owner, String id, String selfName, Set acl, long updated) {
        this();
        this.titles = new ArraySet(titles);
        this.categories = new ArraySet(categories);
        this.links = new ArraySet(links);
        refreshLinksIndex(links);
        this.owner = owner;
        this.id = Transliterator.transliteratePreservingPunctuationAndCase(id);
        this.selfName = selfName;
        this.acl = acl;
        this.updated = updated;
    }

    /**
     * Clears and then regroups the links by rel, keeping array order. For example, [a(edit),
     * b(self), c(edit)] gives {edit:[a,c], self:[b]}. A null or empty array leaves the index
     * empty. Callers pass a snapshot of the links set, so after any change the index matches the
     * set.
     */
    private void refreshLinksIndex(LinkBean[] links) {
        linksIndex.clear();
        if (links != null && links.length > 0) {
            for (int i = 0; i < links.length; i++) {
                ArrayList linksByRel;
                if ((linksByRel = (ArrayList)linksIndex.get(links[i].getRel())) == null) {
                    linksByRel = new ArrayList();
                    linksIndex.put(links[i].getRel(), linksByRel);
                }
                linksByRel.add(links[i]);
            }
        }
    }
    
    /**
     * Get atom resource id (atom:id).
     * 
     * @return atom resource id
     */
    public String getId() {
        // Set through setId, this is the transliterated form. After fromAtom it is the first
        // atom:id exactly as read from the XML.
        return id;
    }

    /**
     * Get time of last update in milliseconds.
     */
    public long getUpdated() {
        return updated;
    }
    
    /**
     * Return date of last update.
     */
    public Date getUpdatedOnDate() {
        // An unset time (0) yields the epoch date rather than null.
        return new Date(updated);
    }

    /**
     * Set date of last update.
     */
    public void setUpdatedOnDate(Date updatedOnDate) {
        // A null date leaves the current time unchanged. setExpirationDate instead resets to 0 on
        // null.
        if (updatedOnDate != null) {
            this.updated = updatedOnDate.getTime();
        }
    }

    /**
     * Set time of last update.
     */
    public void setUpdated(long updated) {
        this.updated = updated;
    }

    /**
     * Return all classifications.
     * 
     * @return array of category beans
     */
    public CategoryBean[] getCategories() {
        // Returns a fresh array, so changing it does not touch the bean's set.
        return (CategoryBean[]) categories.toArray(new CategoryBean[categories.size()]);
    }

    /**
     * Return classifications from known scheme.
     * 
     * @return array of category beans with given scheme
     */
    public CategoryBean[] getCategoriesByScheme(String scheme) {
        // scheme must be non-null whenever some category has a scheme, because scheme.equals is
        // what gets called. Categories without a scheme never match.
        ArrayList cats = new ArrayList();
        for (Iterator i = categories.iterator(); i.hasNext();) {
            CategoryBean cb = (CategoryBean)i.next();
            if (cb.getScheme() != null && scheme.equals(cb.getScheme())) {
                cats.add(cb);
            }
        }
        return (CategoryBean[]) cats.toArray(new CategoryBean[cats.size()]);
    }

    /**
     * Returns the live set; changes made through it affect the bean directly.
     */
    public Set getCategoriesAsSet() {
        return this.categories;
    }

    public void setCategoriesAsSet(Set set) {
        this.categories = set;
    }

    public void setCategories(CategoryBean[] categories) {
        this.categories = new ArraySet(categories);
    }

    /**
     * Add classification.
     * 
     * @param categoryBean category bean
     */
    public void addCategory(CategoryBean categoryBean) {
        // Whether an equal category already in the set is kept once or twice depends on the set in
        // use and on CategoryBean equality.
        categories.add(categoryBean);
    }

    /**
     * Returns the live set. Adding to it directly does not update linksIndex, so the rel lookups
     * miss the new link until setLinksAsSet or another link mutator rebuilds the index.
     */
    public Set getLinksAsSet() {
        return this.links;
    }

    public void setLinksAsSet(Set set) {
        this.links = set;
        // The index is rebuilt only for a non-null set; getLinksCount is the one link reader that
        // guards against a null set.
        if (set != null) {
            refreshLinksIndex((LinkBean[])links.toArray(new LinkBean[links.size()]));
        }
    }

    /**
     * Return all links associated to this atom resource.
     * 
     * @return array of link beans
     */
    public LinkBean[] getLinks() {
        // A fresh array snapshot in set iteration order.
        return (LinkBean[]) links.toArray(new LinkBean[links.size()]);
    }

    /**
     * Returns count of links.
     */
    public int getLinksCount() {
        // The null guard covers a set cleared through setLinksAsSet(null).
        return links != null ? links.size() : 0;
    }

    /**
     * Set links associated to this atom resource (remove previously existing links).
     * 
     * @param links array of link beans
     */
    public void setLinks(LinkBean[] links) {
        this.links = new ArraySet(links);
        // The index is rebuilt from the array just wrapped, so old rel entries vanish together
        // with the old links.
        refreshLinksIndex(links);
    }

    public void addLink(LinkBean linkBean) {
        // The whole index is rebuilt from the set after each call, so each rel list follows set
        // iteration order rather than insertion order.
        links.add(linkBean);
        refreshLinksIndex((LinkBean[])links.toArray(new LinkBean[links.size()]));
    }

    /**
     * Remove link from resource.
     */
    public void removeLink(LinkBean linkBean) {
        // Rebuilding after removal drops the link from its rel list and removes that rel key
        // entirely when no link with it remains.
        links.remove(linkBean);
        refreshLinksIndex((LinkBean[])links.toArray(new LinkBean[links.size()]));
    }
    
    /**
     * Set the ATOM id for this resource.
     */
    public void setId(String id) {
        // Transliterated on the way in, so getId may not return the exact string passed here.
        this.id = Transliterator.transliteratePreservingPunctuationAndCase(id);
    }

    public void removeCategory(CategoryBean categoryBean) {
        // Categories are not indexed, so removing one needs no follow-up.
        categories.remove(categoryBean);
    }

    public void removeCategories(CategoryBean[] categoriesBean) {
        // The array must be non-null; entries that are not present are simply not removed.
        for (int i = 0; i < categoriesBean.length; i++) {
            categories.remove(categoriesBean[i]);
        }
    }

    /**
     * Get owner name.
     * @return owner name
     */
    public String getOwner() {
        return owner;
    }

    /**
     * Set owner name.
     */
    public void setOwner(String owner) {
        this.owner = owner;
    }

    /**
     * Get titles.
     */
    public TextBean[] getTitles() {
        return (TextBean[]) titles.toArray(new TextBean[titles.size()]);
    }

    public Set getTitlesAsSet() {
        return titles;
    }

    public void setTitlesAsSet(Set set) {
        this.titles = set;
    }

    /**
     * Get single title.
     */
    public TextBean getTitle() {
        // With several titles, the one returned depends on set iteration order. With none, the
        // result is null.
        if (titles.size() > 0) {
            return (TextBean) titles.iterator().next();
        } else {
            return null;
        }
    }

    /**
     * Set titles.
     */
    public void setTitles(TextBean[] titles) {
        this.titles = new ArraySet(titles);
    }

    /**
     * Set single title.
     */
    public void setTitle(TextBean title) {
        // Replaces any ArraySet or shared set with a new single-element HashSet, so a set obtained
        // earlier through getTitlesAsSet no longer belongs to the bean.
        this.titles = new HashSet();
        this.titles.add(title);
    }
    
    /**
     * Get edit url.
     * 
     * @return url string
     */
    public String getEditUrl() {
        // Reads only linksIndex. The loop takes the first element of the "edit" list and stops,
        // and the result is null when no link has rel "edit".
        ArrayList editLinks;

        // use the first edit link
        if ((editLinks = (ArrayList)linksIndex.get("edit")) != null && editLinks.size() > 0) {
            LinkBean editLink = null;
            for (Iterator i = editLinks.iterator(); i.hasNext();) {
                editLink = (LinkBean)i.next();
                break;
            }
            if (editLink != null) {
                return editLink.getHref();
            }
        }

        return null;
    }

    /**
     * Get link with specified rel attribute.
     * @param rel
     * @return array of LinkBean objects
     */
    public LinkBean[] getLinkByRel(String rel) {
        ArrayList linksByRel;
        // Returns null, not an empty array, when no link has this rel. Otherwise it returns a copy
        // of the index list in index order.
        return (linksByRel = (ArrayList)linksIndex.get(rel)) == null ? null : (LinkBean[]) linksByRel.toArray(new LinkBean[linksByRel.size()]);
    }

    public LinkBean getLink(String rel, String mime) {
        // Returns the first link with this rel whose type equals mime exactly. For example,
        // alternate links typed text/html and application/pdf with mime "application/pdf" give the
        // second. mime must be non-null whenever the rel has links.
        LinkBean[] linkByRel = getLinkByRel(rel);
        if (linkByRel != null && linkByRel.length > 0) {
            for (int i = 0; i < linkByRel.length; i++) {
                if (mime.equals(linkByRel[i].getType())) {
                    return linkByRel[i];
                }
            }
        }
        return null;
    }

    public String getRepresentationLink(String mime) {
        // The representation for a media type is the alternate link of that type; the result is
        // null when none exists.
        LinkBean alternateLink = getLink("alternate", mime);
        if (alternateLink != null) {
            return alternateLink.getHref();
        }
        return null;
    }

    /**
     * Get link to resource from which this atom resource was derived.
     * @return url string
     */
    public String getSelfUrl() {
        // Takes the first self link in index order; the result is null when there is none.
        LinkBean[] selfLinks = getLinkByRel("self");
        if (selfLinks != null && selfLinks.length > 0) {
            return (selfLinks[0]).getHref();
        }
        return null;
    }

    public String getSelfName() {
        // An explicit selfName wins. Otherwise the name is derived from the self link's path, and
        // the result is null when neither exists.
        if (selfName == null) {
            String selfUrl = getSelfUrl();
            if (selfUrl != null) {
                return RestUri.getNameFromPath(selfUrl);
            }
        } else {
            return selfName;
        }
        return null;
    }

    public void setSelfName(String selfName) {
        this.selfName = selfName;
    }

    public void toAtom(XmlObject xmlObject) {
        // Uses a default AtomOptions, which is then passed to each nested bean's toAtom.
        toAtom(xmlObject, new AtomOptions());
    }
    
    /**
     * Write ATOM representation of bean into the given feed document or entry.
     */
    public void toAtom(XmlObject xmlObject, AtomOptions options) {
        // A null argument, or any type other than FeedDocument or EntryDocument.Entry, writes
        // nothing.
        if (xmlObject != null) {
            if (xmlObject instanceof FeedDocument) {
                // addNewFeed adds a feed element each time, so calling this twice on one document
                // gives two feeds.
                FeedDocument.Feed feed = ((FeedDocument)xmlObject).addNewFeed();
                
                if (xmlBase != null)
                    feed.setBase(RestSchemasHelper.stringToAnySimpleType(xmlBase));

                // Only the feed branch writes a generator: its text is a localized server name,
                // with a fixed version, language "en" and a fixed URI.
                GeneratorDocument.Generator generator = feed.addNewGenerator();
                writeText(generator, new L10nCommons("AtomResourceBean.reportingServer").getString());
                XmlAnySimpleType simpleValue = generator.addNewVersion();
                simpleValue.setStringValue("1.0");                                                                    // not localized, intentionally
                generator.setLang("en");
                simpleValue = generator.addNewUri();
                simpleValue.setStringValue("http://www.reporting-server.example");                                    // not localized, intentionally

                // The id falls back to selfName; when both are null, no id element is written.
                if (id != null) {
                    feed.addId(id);
                } else if (selfName != null) {
                    feed.addId(selfName);
                }

                // A time of 0 counts as unset, so a resource updated exactly at the epoch gets no
                // updated element.
                if (updated != 0) {
                    AtomDateConstruct dateConstruct = feed.addNewUpdated();
                    dateConstruct.setDateValue(new Date(updated));
                }

                if (!titles.isEmpty()) {
                    for (Iterator i = titles.iterator(); i.hasNext();) {
                        TextBean textBean = (TextBean)i.next();
                        AtomTextConstruct feedTitle = feed.addNewTitle();
                        textBean.toAtom(feedTitle, options);
                    }
                }

                // Two passes put the text/plain link first. The first pass writes only the first
                // text/plain link met and stops; the second writes every other type. So links
                // [html, text/plain, pdf] come out as text/plain, html, pdf, and a second
                // text/plain link is not written at all.
                if (!links.isEmpty()) {
                    for (Iterator i = links.iterator(); i.hasNext();) {
                        LinkBean linkBean = (LinkBean)i.next();
                        // special case for text/plain rep
                        if ("text/plain".equals(linkBean.getType())) {
                            addLinkToAtom(options, feed, linkBean);
                            break;
                        }
                    }
                    for (Iterator i = links.iterator(); i.hasNext();) {
                        LinkBean linkBean = (LinkBean)i.next();
                        // special case for skipping text/plain rep
                        if (!"text/plain".equals(linkBean.getType())) {
                            addLinkToAtom(options, feed, linkBean);
                        }
                    }
                }

                if (!categories.isEmpty()) {
                    for (Iterator i = categories.iterator(); i.hasNext();) {
                        CategoryBean c = (CategoryBean)i.next();
                        CategoryDocument.Category feedCategory = feed.addNewCategory();
                        c.toAtom(feedCategory, options);
                    }
                }

                // Only a name is written for the author; owner carries no email or URI.
                if (owner != null) {
                    AtomPersonConstruct person = feed.addNewAuthor();
                    person.addName(owner);
                }

                // The ACL element is built detached and attached at the end only if it received
                // ACEs or effective permissions, so an empty acl with no effective permissions
                // writes no ACL.
                AclDocument.Acl feedAcl = null;
                if (acl != null && acl.size() > 0) {
                    feedAcl = AclDocument.Acl.Factory.newInstance();
                    for (Iterator i = acl.iterator(); i.hasNext();) {
                        AclEntryBean aclElem = (AclEntryBean)i.next();

                        AceDocument.Ace feedAce = feedAcl.addNewAce();
                        PrincipalDocument.Principal feedPrincipal = feedAce.addNewPrincipal();
                        // The principal name goes in as the element's text content through an
                        // XmlString, and the principal type goes in as an attribute on the same
                        // element.
                        XmlString xmlString = XmlString.Factory.newInstance();
                        xmlString.setStringValue(aclElem.getPrincipalName()); 
                        feedPrincipal.set(xmlString);
                        // Any principal type other than PRINCIPAL_TYPE_GROUP is written as "user".
                        feedPrincipal.setType(aclElem.getPrincipalType() == AclEntryBean.PRINCIPAL_TYPE_GROUP ? "group" : "user");
                        // Each entry's permission must be non-null, because stringValue is called
                        // on it directly.
                        feedAce.setPermission(aclElem.getPermission().stringValue());
                    }
                }

                if (effectivePermissions != null && effectivePermissions.size() > 0) {
                    
                    // Effective permissions alone are enough to create an ACL element, which then
                    // contains only the effectivePermissions child.
                    if (feedAcl == null) {
                        feedAcl = AclDocument.Acl.Factory.newInstance();
                    }

                    EffectivePermissionsDocument.EffectivePermissions feedEffectivePermissions = feedAcl.addNewEffectivePermissions();
                    for (Iterator i = effectivePermissions.iterator(); i.hasNext();) {
                        // Every member must be a String, or the cast throws ClassCastException.
                        feedEffectivePermissions.addPermission((String)i.next());
                    }
                }
                
                if (feedAcl != null) {
                    RestSchemasHelper.addNewAcl(feed, feedAcl);
                }

                if (control != null) {
                    RestSchemasHelper.addNewControl(feed, control);
                }

            } else if (xmlObject instanceof EntryDocument.Entry) {

                // Unlike the feed branch, this writes into the caller's entry rather than creating
                // one, and it adds no generator.
                EntryDocument.Entry entry = (EntryDocument.Entry)xmlObject;

                if (xmlBase != null)
                    entry.setBase(RestSchemasHelper.stringToAnySimpleType(xmlBase));

                if (id != null) {
                    entry.addId(id);
                } else if (selfName != null) {
                    entry.addId(selfName);
                }

                if (updated != 0) {
                    AtomDateConstruct dateConstruct = entry.addNewUpdated();
                    dateConstruct.setDateValue(new Date(updated));
                }

                if (!titles.isEmpty()) {
                    for (Iterator i = titles.iterator(); i.hasNext();) {
                        TextBean textBean = (TextBean)i.next();
                        AtomTextConstruct entryTitle = entry.addNewTitle();
                        textBean.toAtom(entryTitle, options);
                    }
                }

                // The same two-pass ordering as for feeds: only the first text/plain link is
                // written, and it comes first.
                if (!links.isEmpty()) {
                    for (Iterator i = links.iterator(); i.hasNext();) {
                        LinkBean linkBean = (LinkBean)i.next();
                        // special case for text/plain rep
                        if ("text/plain".equals(linkBean.getType())) {
                            LinkDocument.Link entryLink = entry.addNewLink();
                            linkBean.toAtom(entryLink, options);
                            break;
                        }
                    }
                    for (Iterator i = links.iterator(); i.hasNext();) {
                        LinkBean linkBean = (LinkBean)i.next();
                        // special case for skipping text/plain rep
                        if (!"text/plain".equals(linkBean.getType())) {
                            LinkDocument.Link entryLink = entry.addNewLink();
                            linkBean.toAtom(entryLink, options);
                        }
                    }
                }

                if (!categories.isEmpty()) {
                    for (Iterator i = categories.iterator(); i.hasNext();) {
                        CategoryBean c = (CategoryBean)i.next();
                        CategoryDocument.Category feedCategory = entry.addNewCategory();
                        c.toAtom(feedCategory, options);
                    }
                }

                if (owner != null) {
                    AtomPersonConstruct person = entry.addNewAuthor();
                    person.addName(owner);
                }

                // ACL building mirrors the feed branch: it is attached only if ACEs or effective
                // permissions were added.
                AclDocument.Acl entryAcl = null;
                if (acl != null && acl.size() > 0) {
                    entryAcl = AclDocument.Acl.Factory.newInstance();
                    for (Iterator i = acl.iterator(); i.hasNext();) {
                        AclEntryBean aclElem = (AclEntryBean)i.next();

                        AceDocument.Ace feedAce = entryAcl.addNewAce();
                        PrincipalDocument.Principal feedPrincipal = feedAce.addNewPrincipal();
                        XmlString xmlString = XmlString.Factory.newInstance();
                        xmlString.setStringValue(aclElem.getPrincipalName()); 
                        feedPrincipal.set(xmlString);
                        feedPrincipal.setType(aclElem.getPrincipalType() == AclEntryBean.PRINCIPAL_TYPE_GROUP ? "group" : "user");
                        feedAce.setPermission(aclElem.getPermission().stringValue());
                    }
                }

                if (effectivePermissions != null && effectivePermissions.size() > 0) {
                    
                    if (entryAcl == null) {
                        entryAcl = AclDocument.Acl.Factory.newInstance();
                    }

                    EffectivePermissionsDocument.EffectivePermissions feedEffectivePermissions = entryAcl.addNewEffectivePermissions();
                    for (Iterator i = effectivePermissions.iterator(); i.hasNext();) {
                        feedEffectivePermissions.addPermission((String)i.next());
                    }
                }

                if (entryAcl != null) {
                    RestSchemasHelper.addNewAcl(entry, entryAcl);
                }

                // Expiry is written only for entries; feeds never get an expires element, even
                // when expiration is set.
                if (expiration != 0) {
                    AtomDateConstruct feedExpiration = entry.addNewExpires();
                    feedExpiration.setDateValue(new Date(expiration));
                }

                if (control != null) {
                    RestSchemasHelper.addNewControl(entry, control);
                }

            }
        }
    }

    /**
     * Used only by the feed branch; the entry branch inlines the same two calls.
     */
    private void addLinkToAtom(AtomOptions options, FeedDocument.Feed feed, LinkBean linkBean) {
        LinkDocument.Link feedLink = feed.addNewLink();
        linkBean.toAtom(feedLink, options);
    }

    /**
     * Fill this resource bean from a feed document or an entry. 
     */
    public void fromAtom(Object o) {
        // A null argument, or any type other than FeedDocument or EntryDocument.Entry, changes
        // nothing.
        if (o != null) {
            if (o instanceof FeedDocument) {
                FeedDocument.Feed feed = ((FeedDocument)o).getFeed();

                // Only the first id and the first updated element are read; any further ones are
                // ignored.
                String xmlBase = feed.getBase() == null ? null : feed.getBase().getStringValue();
                String id = null;
                String[] ids = feed.getIdArray();
                if (ids != null && ids.length > 0) 
                    id = feed.getIdArray(0);
                AtomDateConstruct updated = null;
                AtomDateConstruct[] updates = feed.getUpdatedArray();
                if (updates != null && updates.length > 0) 
                    updated = feed.getUpdatedArray(0);
                
                // Only the first ACL element is read. acl is replaced only when one exists;
                // otherwise the bean keeps its previous acl.
                AclDocument.Acl[] acls = RestSchemasHelper.getAclArray(feed);
                if (acls != null && acls.length > 0) {
                    AceDocument.Ace[] aces = acls[0].getAceArray();
                    this.acl = new HashSet(aces.length);
                    for (int i = 0; i < aces.length; i++) {
                        AceDocument.Ace ace = aces[i];
                        AclEntryBean aclElem = new AclEntryBean();
                        this.acl.add(aclElem);

                        // Each ACE becomes an AclEntryBean added to the new set before its fields
                        // are filled. The permission string is mapped through
                        // AclPermission.fromString.
                        aclElem.setPermission(AclPermission.fromString(ace.getPermission()));
                        // The principal name is the element's text content read through a cursor,
                        // which is disposed of right after reading.
                        XmlCursor xc = ace.getPrincipal().newCursor();
                        String principalName = xc.getTextValue();
                        xc.dispose();
                        aclElem.setPrincipalName(principalName);
                        // Only the exact type "group" maps to a group; any other value, including
                        // an absent type, becomes a user.
                        aclElem.setPrincipalType("group".equals(ace.getPrincipal().getType()) ? AclEntryBean.PRINCIPAL_TYPE_GROUP : AclEntryBean.PRINCIPAL_TYPE_USER);
                    }

                    EffectivePermissionsDocument.EffectivePermissions feedEffectivePermissions = acls[0].getEffectivePermissions();
                    
                    if (feedEffectivePermissions != null) {
                        String[] effPermissions = feedEffectivePermissions.getPermissionArray();

                        if (effPermissions != null && effPermissions.length > 0) {
                            // effectivePermissions is replaced only when the document lists at
                            // least one permission; otherwise the earlier set stays.
                            effectivePermissions = new HashSet(effPermissions.length); 
                            for (int i = 0; i < effPermissions.length; i++) {
                                effectivePermissions.add(effPermissions[i]);
                            }
                        }
                    }
                }
                
                // The remaining fields go through the same helper that the entry branch uses, with
                // the id and updated value taken from the first elements.
                fromAtomFeedOrEntry(xmlBase, id, feed.getAuthorArray(), updated, feed.getTitleArray(), feed.getCategoryArray(), feed.getLinkArray());
            } else if (o instanceof EntryDocument.Entry) {
                // Same steps as the feed branch, reading from the entry instead.
                EntryDocument.Entry entry = (EntryDocument.Entry)o;

                String xmlBase = entry.getBase() == null ? null : entry.getBase().getStringValue();
                String id = null;
                String[] ids = entry.getIdArray();
                if (ids != null && ids.length > 0) 
                    id = entry.getIdArray(0);
                AtomDateConstruct updated = null;
                AtomDateConstruct[] updates = entry.getUpdatedArray();
                if (updates != null && updates.length > 0) 
                    updated = entry.getUpdatedArray(0);

                AclDocument.Acl[] acls = RestSchemasHelper.getAclArray(entry);
                if (acls != null && acls.length > 0) {
                    AceDocument.Ace[] aces = acls[0].getAceArray();
                    this.acl = new HashSet(aces.length);
                    for (int i = 0; i < aces.length; i++) {
                        AceDocument.Ace ace = aces[i];
                        AclEntryBean aclElem = new AclEntryBean();
                        this.acl.add(aclElem);

                        aclElem.setPermission(AclPermission.fromString(ace.getPermission()));
                        XmlCursor xc = ace.getPrincipal().newCursor();
                        String principalName = xc.getTextValue();
                        xc.dispose();
                        aclElem.setPrincipalName(principalName);
                        aclElem.setPrincipalType("group".equals(ace.getPrincipal().getType()) ? AclEntryBean.PRINCIPAL_TYPE_GROUP : AclEntryBean.PRINCIPAL_TYPE_USER);
                    }

                    EffectivePermissionsDocument.EffectivePermissions feedEffectivePermissions = acls[0].getEffectivePermissions();
                    
                    if (feedEffectivePermissions != null) {
                        String[] effPermissions = feedEffectivePermissions.getPermissionArray();

                        if (effPermissions != null && effPermissions.length > 0) {
                            effectivePermissions = new HashSet(effPermissions.length); 
                            for (int i = 0; i < effPermissions.length; i++) {
                                effectivePermissions.add(effPermissions[i]);
                            }
                        }
                    }
                }

                fromAtomFeedOrEntry(xmlBase, id, entry.getAuthorArray(), updated, entry.getTitleArray(), entry.getCategoryArray(), entry.getLinkArray());
            }
        }
    }

    /**
     * Get JSON representation of bean.
     * 
     * @return JSON object
     */
    public JSONObject toJson() {
        // Uses a default JsonOptions. Note that toJson(JsonOptions) never reads its argument.
        return toJson(new JsonOptions());
    }

    public JSONObject toJson(JsonOptions options) {
        try {
            JSONObject jsentry = new JSONObject();

            // Keys are added only for set values, so a fresh bean yields an empty object.
            if (id != null) {
                jsentry.put("id", id);
            }

            if (updated != 0) {
                // The time is formatted through AtomDateConstruct so that the JSON string has the
                // same date form as the Atom output.
                AtomDateConstruct dateConstruct = AtomDateConstruct.Factory.newInstance();
                dateConstruct.setDateValue(new Date(updated));
                jsentry.put("updated", dateConstruct.getStringValue());
            }

            if (expiration != 0) {
                AtomDateConstruct dateConstruct = AtomDateConstruct.Factory.newInstance();
                dateConstruct.setDateValue(new Date(expiration));
                // The JSON key is "expire", while the Atom element is expires.
                jsentry.put("expire", dateConstruct.getStringValue());
            }

            if (!titles.isEmpty()) {
                jsentry.put("titles", textbeansToJSON(getTitles()));
            }

            if (!links.isEmpty()) {
                jsentry.put("links", linksToJSON(getLinks()));
            }

            if (!categories.isEmpty()) {
                jsentry.put("categories", categoriesToJSON(getCategories()));
            }

            if (control != null) {
                jsentry.put("control", control);
            }

            // The same person object is written twice: once as "author" and once as the only
            // element of "authors".
            if (owner != null) {
                JSONObject jsperson = new JSONObject();
                jsperson.put("name", owner);
                jsentry.put("author", jsperson);
                // the owner is also written as a single-element authors array
                JSONArray jspersons = new JSONArray();
                jspersons.put(jsperson);
                jsentry.put("authors", jspersons);
            }

            if (acl != null && acl.size() > 0) {
                JSONArray jsacl = new JSONArray();
                for (Iterator i = acl.iterator(); i.hasNext();) {
                    AclEntryBean aclElem = (AclEntryBean)i.next();

                    JSONObject jsace = new JSONObject();
                    jsace.put("principal", aclElem.getPrincipalName());
                    // As in toAtom, any principal type other than the group constant is written as
                    // "user".
                    jsace.put("type", aclElem.getPrincipalType() == AclEntryBean.PRINCIPAL_TYPE_GROUP ? "group" : "user");
                    jsace.put("permission", aclElem.getPermission().stringValue());

                    jsacl.put(jsace);
                }

                jsentry.put("acl", jsacl);
            }
            
            if (effectivePermissions != null && effectivePermissions.size() > 0) {
                JSONArray jsEffectivePermissions = new JSONArray();
                for (Iterator i = effectivePermissions.iterator(); i.hasNext();) {
                    jsEffectivePermissions.put((String)i.next());
                }

                jsentry.put("effectivePermissions", jsEffectivePermissions);
            }

            return jsentry;
        } catch (JSONException e) {
            // Any JSONException is rethrown as a ReportingException with a localized message, so
            // callers see only ReportingException.
            throw new ReportingException(new L10nCommons("AtomResourceBean.jsonFailed"), e);
        }
    }
    
    /**
     * Skips any text whose text, type and lang are all null, so the output can be shorter than the
     * input. For example, [("Hi", null, "en"), (null, null, null)] gives
     * [{"text":"Hi","lang":"en"}]. Fields that are null are left out of each object.
     */
    protected JSONArray textbeansToJSON(TextBean[] texts) throws JSONException {
        JSONArray jstexts = new JSONArray();
        for (int i = 0; i < texts.length; i++) {
            if (texts[i].getText() != null || texts[i].getTypeAsString() != null || texts[i].getLang() != null) {
                JSONObject jstext = new JSONObject();
                if (texts[i].getText() != null) jstext.put("text", texts[i].getText());
                if (texts[i].getTypeAsString() != null) jstext.put("type", texts[i].getTypeAsString());
                if (texts[i].getLang() != null) jstext.put("lang", texts[i].getLang());
                jstexts.put(jstext);
            }
        }
        return jstexts;
    }
 
    /**
     * Skips categories whose scheme, term and label are all null. Keys are added in the order
     * scheme, term, label, each only when non-null.
     */
    private JSONArray categoriesToJSON(CategoryBean[] cats) throws JSONException {
        JSONArray jscategories = new JSONArray();
        for (int i = 0; i < cats.length; i++) {
            if (cats[i].getScheme() != null || cats[i].getLabel() != null || cats[i].getTerm() != null) {
                JSONObject jscategory = new JSONObject();
                if (cats[i].getScheme() != null) jscategory.put("scheme", cats[i].getScheme());
                if (cats[i].getTerm() != null) jscategory.put("term", cats[i].getTerm());
                if (cats[i].getLabel() != null) jscategory.put("label", cats[i].getLabel());
                jscategories.put(jscategory);
            }
        }
        return jscategories;
    }

    /**
     * Unlike the other helpers, this keeps every link: a link with no href, rel or type becomes an
     * empty JSON object.
     */
    private JSONArray linksToJSON(LinkBean[] linkBeans) throws JSONException {
        JSONArray jslinks = new JSONArray();
        for (int i = 0; i < linkBeans.length; i++) {
            JSONObject jslink = new JSONObject();
            if (linkBeans[i].getHref() != null) jslink.put("href", linkBeans[i].getHref());
            if (linkBeans[i].getRel() != null) jslink.put("rel", linkBeans[i].getRel());
            if (linkBeans[i].getType() != null) jslink.put("type", linkBeans[i].getType());
            jslinks.put(jslink);
        }
        return jslinks;
    }
    
    /**
     * xmlBase and id are overwritten even when null, and the id is stored without the
     * transliteration that setId applies.
     */
    private void fromAtomFeedOrEntry(String xmlBase, String id, AtomPersonConstruct[] authors, AtomDateConstruct updated, AtomTextConstruct[] titles, CategoryDocument.Category[] categories, LinkDocument.Link[] links) throws ReportingException {
        this.xmlBase = xmlBase;
        this.id = id;

        // The owner is the first name of the first author. It is left unchanged when there is no
        // author or name.
        if (authors != null && authors.length > 0) {
            String[] names = authors[0].getNameArray();
            if (names != null && names.length > 0)
                owner = names[0];
        }

        // The date element's calendar value is converted to milliseconds; the updated time is left
        // unchanged when no updated element was read.
        if (updated != null) {
            Calendar calendarValue = updated.getCalendarValue();
            this.updated = calendarValue.getTimeInMillis();
        }

        // Titles, categories and links are always replaced with new HashSets, even when the XML
        // has none, which drops any earlier ArraySet or shared set.
        this.titles = new HashSet();
        if (titles != null && titles.length > 0) {
            for (int i = 0; i < titles.length; i++) {
                this.titles.add(new TextBean(titles[i]));
            }
        }

        this.categories = new HashSet();
        if (categories != null) {
            for (int i = 0; i < categories.length; i++) {
                this.categories.add(new CategoryBean(categories[i]));
            }
        }

        this.links = new HashSet();
        if (links != null && links.length > 0) {
            for (int i = 0; i < links.length; i++) {
                this.links.add(new LinkBean(links[i]));
            }
        }
        // This must follow the link set replacement; otherwise the rel lookups would still return
        // the previous links.
        refreshLinksIndex((LinkBean[]) this.links.toArray(new LinkBean[this.links.size()]));
    }
    
    /**
     * If an owner is set, add a copy of the given kind category unless
     * a category with the same scheme already exists.
     */
    protected void maintainKind(CategoryBean cb) {
        // Has no effect when owner is null. cb.getScheme() must be non-null. If any category
        // already has that scheme, nothing is added, whatever its term; otherwise a copy made
        // through the CategoryBean constructor is added, so later changes to cb do not reach the
        // bean.
        if (owner != null) {
            boolean kindExists = false;
            for (Iterator i = this.categories.iterator(); i.hasNext();) {
                CategoryBean categoryBean = (CategoryBean)i.next();
                if (cb.getScheme().equals(categoryBean.getScheme())) {
                    kindExists = true;
                    break;
                }
            }
            if (!kindExists) {
                this.categories.add(new CategoryBean(cb));
            }
        }
    }

    public String getXmlBase() {
        return xmlBase;
    }

    public void setXmlBase(String xmlBase) {
        this.xmlBase = xmlBase;
    }

    /**
     * Inserts the text at the first content position of the element, which is how the generator
     * gets its text body.
     */
    private void writeText(XmlObject xmlObject, String text) {
        XmlCursor cursor = xmlObject.newCursor();
        cursor.toFirstContentToken();
        cursor.insertChars(text);
        cursor.dispose();
    }

    public void setSystemLinks(LinkBean[] systemLinks, String[] systemRels) {
        // Stripping runs first so that the new links replace every old link of the listed rels.
        // Links whose rel is not listed are added without removing anything.
        stripLinksByRel(systemRels);
        if (systemLinks != null && systemLinks.length > 0) {
            for (int i = 0; i < systemLinks.length; i++) {
                // Each addLink call rebuilds the whole index, so adding n links rebuilds it n
                // times.
                addLink(systemLinks[i]);
            }
        }
    }

    public void stripLinksByRel(String[] systemRels) {
        if (systemRels != null && systemRels.length > 0) {
            for (int i = 0; i < systemRels.length; i++) {
                // getLinkByRel returns a copy, so removeLink can rebuild the index while this loop
                // works through the copy without its contents changing.
                LinkBean[] linksByRel = getLinkByRel(systemRels[i]);
                if (linksByRel != null) {
                    for (int j = 0; j < linksByRel.length; j++) {
                        removeLink(linksByRel[j]);
                    }
                }
            }
        }
    }

    /**
     * Returns the live set of permission strings, which may be null after
     * setEffectivePermissions(null).
     */
    public Set getEffectivePermissions() {
        return effectivePermissions;
    }

    public void setEffectivePermissions(Set effectivePermissions) {
        this.effectivePermissions = effectivePermissions;
    }

    public Set getAcl() {
        return acl;
    }

    public void setAcl(Set acl) {
        this.acl = acl;
    }

    public String getKind() {
        // Always throws a ReportingException with a localized message when called on a class that
        // does not override it.
        throw new ReportingException(new L10nCommons("AtomResourceBean.nokind"));
    }
    
    /**
     * Return raw control object. 
     * @return control
     */
    public String getControl() {
        return control;
    }

    public void setControl(String control) {
        this.control = control;
    }
    
    public long getExpiration() {
        return expiration;
    }

    public void setExpiration(long expiration) {
        this.expiration = expiration;
    }
    
    public Date getExpirationDate() {
        // An unset expiry (0) yields the epoch date rather than null.
        return new Date(expiration);
    }

    public void setExpirationDate(Date expiration) {
        // A null date resets expiration to 0, which toAtom and toJson then treat as no expiry.
        if (expiration != null) {
            this.expiration = expiration.getTime();
        } else {
            this.expiration = 0;
        }
    }
}
