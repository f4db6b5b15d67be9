/*
 * Holds an Atom category as scheme, term and label, with no setters. It can be built from strings,
 * from another bean or from an XMLBeans category, and toAtom writes it back. Its equals and
 * hashCode let categories be compared in sets, as the Atom tests do.
 */
package org.ixretia.reporting.model;

import org.ixretia.reporting.model.atom.AtomOptions;
import org.w3.x2005.atom.CategoryDocument;

/**
 * An Atom category: scheme, term and label. Two categories are equal when all three are.
 */
public class CategoryBean {

    private String scheme;

    private String term;

    private String label;

    public CategoryBean(String scheme, String term, String label) {
        this.scheme = scheme;
        this.term = term;
        this.label = label;
    }

    /**
     * A category with a term only.
     */
    public CategoryBean(String term) {
        // Scheme and label stay null, so toAtom writes only the term.
        this(null, term, null);
    }

    public CategoryBean(CategoryBean category) {
        this(category.scheme, category.term, category.label);
    }

    public CategoryBean(CategoryDocument.Category category) {
        this(category.getScheme(), category.getTerm(), category.getLabel());
    }

    /**
     * A null array gives null; otherwise every element is copied through the copy constructor, so
     * the result shares no beans with the input.
     */
    public static CategoryBean[] cloneArray(CategoryBean[] categories) {
        if (categories == null) {
            return null;
        }
        CategoryBean[] result = new CategoryBean[categories.length];
        for (int i = 0; i < categories.length; i++) {
            result[i] = new CategoryBean(categories[i]);
        }
        return result;
    }

    /**
     * The options are not used; the call goes straight to the one-argument form.
     */
    public void toAtom(CategoryDocument.Category category, AtomOptions options) {
        toAtom(category);
    }

    public void toAtom(CategoryDocument.Category category) {
        // Scheme and label are set only when non-null, so absent values stay absent attributes,
        // while the term is always written.
        if (scheme != null) {
            category.setScheme(scheme);
        }
        category.setTerm(term);
        if (label != null) {
            category.setLabel(label);
        }
    }

    public String getScheme() {
        return scheme;
    }

    public String getTerm() {
        return term;
    }

    public String getLabel() {
        return label;
    }

    public boolean equals(Object o) {
        if (!(o instanceof CategoryBean)) {
            return false;
        }
        CategoryBean other = (CategoryBean) o;
        return same(scheme, other.scheme) && same(term, other.term) && same(label, other.label);
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Only scheme and term are hashed; equal beans also share those two, so the hash agrees with
     * equals. Two categories that differ only in label get the same hash and are still unequal.
     */
    public int hashCode() {
        return (scheme == null ? 0 : scheme.hashCode()) * 31 + (term == null ? 0 : term.hashCode());
    }

    /**
     * A null scheme prints as "null", as in "null#daily".
     */
    public String toString() {
        return scheme + "#" + term;
    }
}
