/*
 * Tests how CategoryFilter writes the same entries as an HQL join list and where clause, as a URL
 * query string and as repeated category parameters. Entries are numbered in the order they are
 * added. A nested filter's entries get a second index under its own number (c4_1, c4_2), and
 * declareJoin, toHQL and limitCartesianProduct all use these names. The alias prefix passed to
 * each must therefore be the same.
 */
package org.ixretia.reporting.persistency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.ixretia.reporting.ReportingException;
import org.junit.jupiter.api.Test;

/**
 * Category filters written as HQL, as a URL query string and as URL categories.
 */
class CategoryFilterTest {

    @Test
    void filterToHql() {
        CategoryFilter filter = new CategoryFilter(CategoryFilter.MODE_AND);
        // In HQL the apostrophe is doubled and the accent dropped, so "it's café" becomes 'it''s
        // cafe'; the URL form drops the accent too.
        filter.addCategoryEntry("urn:s", "it's café");
        filter.addParameterEntry("region", "North");
        // A null scheme leaves only the term-or-label test, and a negated entry wraps that test in
        // not(...).
        filter.addNegatedCategoryEntry(null, "draft");
        CategoryFilter nested = new CategoryFilter(CategoryFilter.MODE_OR);
        nested.addCategoryEntry("urn:k", "a");
        nested.addCategoryEntry("urn:k", "b");
        filter.addNestedFilter(nested);
        // The owner condition is placed before the parenthesised filter and joined with and.
        filter.setOwnerFilter("bob");

        // Category entries join persistentCategories and parameter entries join parametersAsSet;
        // the entity name argument does not appear in the result.
        assertEquals(" join r.persistentCategories as c1 join r.parametersAsSet as c2 join r.persistentCategories as c3"
                + " join r.persistentCategories as c4_1 join r.persistentCategories as c4_2",
                filter.declareJoin("ReportDefinition", "c"));
        // Each category entry tests scheme and then term or label, parameter entries test key and
        // value, and the nested OR filter becomes its own group inside the AND.
        assertEquals("r.owner='bob' and ("
                + "(c1.scheme='urn:s' and (c1.term='it''s cafe' or c1.label='it''s cafe')  )"
                + " and (c2.key='region' and c2.value='North')"
                + " and (not(c3.term='draft' or c3.label='draft'))"
                + " and ((c4_1.scheme='urn:k' and (c4_1.term='a' or c4_1.label='a')  )"
                + " or (c4_2.scheme='urn:k' and (c4_2.term='b' or c4_2.label='b')  )))",
                filter.toHQL("r.id", "c"));
    }

    @Test
    void filterToUrlQueryString() {
        CategoryFilter filter = new CategoryFilter(CategoryFilter.MODE_OR);
        filter.addCategoryEntry("urn:s", "it's café");
        filter.addParameterEntry("report.region", "North West");
        // An empty scheme is kept as {} in the output, while a null scheme writes the bare term,
        // as the nested a and b show.
        filter.addCategoryEntry("", "x");
        CategoryFilter nested = new CategoryFilter(CategoryFilter.MODE_AND);
        nested.addCategoryEntry(null, "a");
        nested.addCategoryEntry(null, "b");
        filter.addNestedFilter(nested);

        // Braces, colon and apostrophe are percent-encoded and spaces become +, but the
        // parameter's dot and = stay as they are; the nested filter is wrapped in parentheses.
        assertEquals("%7Burn%3As%7Dit%27s+cafe+or+report.region=North+West+or+%7B%7Dx+or+(a+and+b)",
                filter.toUrlQueryString());
    }

    @Test
    void filterToUrlCategories() {
        CategoryFilter filter = new CategoryFilter(CategoryFilter.MODE_AND);
        filter.addCategoryEntry("urn:s", "daily");
        filter.addCategoryEntry("", "x");
        filter.addCategoryEntry(null, "R&D");

        // Each entry becomes its own category parameter joined by &, and the ampersand inside R&D
        // is encoded as %26 so it cannot split the value.
        assertEquals("category=%7Burn%3As%7Ddaily&category=%7B%7Dx&category=R%26D", filter.toUrlCategoriesString());
    }

    @Test
    void onlyAndFiltersOfCategoriesMakeUrlCategories() {
        CategoryFilter or = new CategoryFilter(CategoryFilter.MODE_OR);
        or.addCategoryEntry("urn:s", "daily");
        ReportingException e = assertThrows(ReportingException.class, or::toUrlCategoriesString);
        assertEquals("Only a filter in AND mode can be written as URL categories", e.getMessage());

        CategoryFilter parameters = new CategoryFilter(CategoryFilter.MODE_AND);
        parameters.addParameterEntry("region", "North");
        // AND mode alone is not enough: a parameter entry also makes the URL-category form fail.
        assertThrows(ReportingException.class, parameters::toUrlCategoriesString);
    }

    @Test
    void nestedFilterLimitsCartesianProductOverItsOwnAliases() {
        CategoryFilter filter = new CategoryFilter(CategoryFilter.MODE_AND);
        filter.addCategoryEntry("urn:s", "a");
        filter.addParameterEntry("region", "North");
        CategoryFilter nested = new CategoryFilter(CategoryFilter.MODE_OR);
        nested.addCategoryEntry("urn:k", "b");
        nested.addParameterEntry("year", "2024");
        nested.addParameterEntry("quarter", "1");
        filter.addNestedFilter(nested);

        assertEquals(" join r.persistentCategories as c1 join r.parametersAsSet as c2 join r.persistentCategories as c3_1"
                + " join r.parametersAsSet as c3_2 join r.parametersAsSet as c3_3",
                filter.declareJoin("ReportDefinition", "c"));
        // Each condition pairs two aliases of one join table: category c1 with nested c3_1,
        // parameter c2 with nested c3_2, then the nested parameters c3_2 with c3_3.
        assertEquals("c1.id >= c3_1.id and c2.id >= c3_2.id and c3_2.id >= c3_3.id ", filter.limitCartesianProduct("c"));
    }
}
