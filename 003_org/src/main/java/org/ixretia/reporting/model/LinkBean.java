/*
 * Holds an Atom link as href, rel and MIME type, read from an XMLBeans link or from strings, and
 * written back by toAtom.
 */
package org.ixretia.reporting.model;

import org.ixretia.reporting.model.atom.AtomOptions;
import org.w3.x2005.atom.LinkDocument;

/**
 * An Atom link: href, rel and MIME type.
 */
public class LinkBean {

    private String href;

    private String rel;

    private String type;

    public LinkBean(String href, String rel, String type) {
        this.href = href;
        this.rel = rel;
        this.type = type;
    }

    public LinkBean(LinkDocument.Link link) {
        this(link.getHref(), link.getRel(), link.getType());
    }

    /**
     * A null array gives null; otherwise each element is rebuilt from its three fields into a new
     * bean.
     */
    public static LinkBean[] cloneArray(LinkBean[] links) {
        if (links == null) {
            return null;
        }
        LinkBean[] result = new LinkBean[links.length];
        for (int i = 0; i < links.length; i++) {
            result[i] = new LinkBean(links[i].href, links[i].rel, links[i].type);
        }
        return result;
    }

    public void toAtom(LinkDocument.Link link, AtomOptions options) {
        // The href is always written, while rel and type are written only when non-null; the
        // options are not read.
        link.setHref(href);
        if (rel != null) {
            link.setRel(rel);
        }
        if (type != null) {
            link.setType(type);
        }
    }

    public String getHref() {
        return href;
    }

    public String getRel() {
        return rel;
    }

    public String getType() {
        return type;
    }
}
