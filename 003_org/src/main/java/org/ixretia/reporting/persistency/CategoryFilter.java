package org.ixretia.reporting.persistency;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hp.ixretia.localization.Transliterator;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.localization.L10nCommons;

/**
 * Categories and label filter. Handles queries.
 */
public class CategoryFilter {

    private static final Log logger = LogFactory.getLog(CategoryFilter.class);
    
    /**
     * Result filter EMPTY instance that returns all results
     */
    public static final CategoryFilter EMPTY = null;
   
    public static final String VOID_SCHEME = "void-scheme";
    
    public static class Mode  {
        
        String mode;
        
        private Mode(String mode) {
            this.mode = mode;
        }
        
        public String toString() {
            return mode;
        }
    }
    
    public static class Entry {
        public String scheme;
        public String searchString;
        public boolean nullScheme;
        public boolean negative;
        public Entry(String scheme, String searchString, boolean negative) {
            if ("".equals(scheme)) {
                this.scheme = VOID_SCHEME;
            } else {
                this.scheme = Transliterator.transliteratePreservingPunctuationAndCase(scheme);
            }
            this.searchString =  Transliterator.transliteratePreservingPunctuationAndCase(searchString);
            this.negative = negative;
        }
        public String toString() {
            return "[" + (negative ? "NOT " : "") + "category: " + scheme + "/" + searchString + "]";
        }
    }
    
    public static class ParameterEntry {
        public String key;
        public String value;
        public boolean negative;
        public ParameterEntry(String key, String value, boolean negative) {
            this.key = key;
            this.value = value;
            this.negative = negative;
        }
        public String toString() {
            return "[" + (negative ? "NOT " : "") + key + "=" + value + "]";
        }
    }

    /**
     * OR result filter mode -- only  resources that satisfy at least one item in the filter will be included.
     */
    public static final Mode MODE_OR = new Mode("or");
    /**
     * AND result filter mode -- only  resources that satisfy all items in the filter will be included.
     */
    public static final Mode MODE_AND = new Mode("and");
    
    /**
     * Filter evaluation mode (And/Or)
     */
    private Mode mode;
    /**
     * Entries to combine
     */
    private List entries = new ArrayList();

    private String owner;
    
    /**
     * Creates an object that will combine all filters using the selected mode.
     */
    public CategoryFilter(Mode mode) { this.mode = mode; }

    /**
     * Retireves entries list
     */
    public List getEntries() {
        return entries;
    }
    
    /**
     * Adds entries to this filter (all entries are combined using this filter's mode)
     * @param newEntries - list of filter entries to add
     */
    public void addEntries(List newEntries) {
        this.entries.addAll(newEntries);
    }
    
    /**
     * Escapes category term and scheme.
     * @param in termor scheme to be escaped
     * @return escaped input
     */
    private String escape(String in) {
        StringBuffer result = new StringBuffer();

        for (int i = 0; i < in.length(); i++) {
            char c = in.charAt(i); 
            result.append(c);
            if (c == '\'') {
                result.append(c);
            }
        }

        return result.toString();
    }
    
    /**
     * Adds filter entry with scheme and search string.
     * @param scheme scheme
     * @param term search string
     */
    public void addCategoryEntry(String scheme, String term) {
        entries.add(new Entry(scheme, term, false));
    }

    /**
     * Adds filter entry with scheme and search string.
     * @param key key search string
     * @param value value search string
     */
    public void addParameterEntry(String key, String value) {
        entries.add(new ParameterEntry(key, value, false));
    }

    /**
     * Adds negated filter entry with scheme and search string.
     * @param scheme scheme
     * @param term search string
     */
    public void addNegatedCategoryEntry(String scheme, String term) {
        entries.add(new Entry(scheme, term, true));
    }

    /**
     * Adds negated filter entry with scheme and search string.
     * @param key key search string
     * @param value value search string
     */
    public void addNegatedParameterEntry(String key, String value) {
        entries.add(new ParameterEntry(key, value, true));
    }

    /**
     * Add filter to the list of filter. It's going to be combined using this filter's mode.
     * @param cf - nested filter
     */
    public void addNestedFilter(CategoryFilter cf) {
        this.entries.add(cf);
    }

    /**
     * Saves the name of the user to be put in restriction name. Put this in special method to make it clear that this
     * added parameter restricts any other comparisons.
     * @param owner - name of the user that is going to be consider in results
     */
    public void setOwnerFilter(String owner) {
        this.owner = owner;
    }

    /**
     * Declares join with labels table for n-th entry.
     * @param variablePrefix variable prefix (should end it number)
     * @return join line
     */
    public String declareJoin(String entityName, String variablePrefix) {
        String result = "";
        int i = 0;
        for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
            Object entry = iterator.next();
            i++;
            if (entry instanceof Entry) {
                result += " join r.persistentCategories as " + variablePrefix + i;
            }
            if (entry instanceof ParameterEntry) {
                result += " join r.parametersAsSet as " + variablePrefix + i;
            }
            if (entry instanceof CategoryFilter) {
                CategoryFilter cf = (CategoryFilter) entry;
                result += cf.declareJoin(entityName, variablePrefix + i + "_");
            }
        }

        return result;

    }

    private static class EvaluationContext {
        boolean first;
        boolean afterFirst;
        String previousEntry;
    }

    private String limitCategoryCartesianProduct(EvaluationContext context, String variablePrefix, String currentExpression) {
        int index = 0;
        for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
            index ++;
            Object entry = iterator.next();

            if (entry instanceof Entry) {
                if (!context.first) {
                    if (!context.afterFirst) {
                        currentExpression += "and ";
                    }
                    currentExpression += context.previousEntry + ".id >= " + variablePrefix + index + ".id ";
                    context.afterFirst = false;
                }
                context.first = false;
                context.previousEntry = variablePrefix + index;
            }
            if (entry instanceof CategoryFilter) {
                currentExpression = ((CategoryFilter) entry).limitCategoryCartesianProduct(context,
                                variablePrefix + index + "_", currentExpression);
            }

        }
        return currentExpression;
    }

    private String limitParameterCartesianProduct(EvaluationContext context, String variablePrefix, String currentExpression) {
        int index = 0;
        for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
            index ++;
            Object entry = iterator.next();

            if (entry instanceof ParameterEntry) {
                if (!context.first) {
                    if (!context.afterFirst) {
                        currentExpression += "and ";
                    }
                    currentExpression += context.previousEntry + ".id >= " + variablePrefix + index + ".id ";
                    context.afterFirst = false;
                }
                context.first = false;
                context.previousEntry = variablePrefix + index;
            }
            if (entry instanceof CategoryFilter) {
                currentExpression = ((CategoryFilter) entry).limitParameterCartesianProduct(context,
                                variablePrefix + index + "_", currentExpression);
            }

        }
        return currentExpression;
    }

    /**
     * Generates productive filter between rows categories, so that results from second category will be joined with ones
     * withfirst category and so on...
     * @param parameterPrefix prefix for category elements starting with sequential number
     */
    public String limitCartesianProduct(String parameterPrefix) {
        String currentExpression = "";
        if (entries.size() <= 1) {
            return currentExpression;
        }
        EvaluationContext context = new EvaluationContext();
        context.previousEntry = parameterPrefix + "1";
        context.first = true;
        context.afterFirst = true;
        currentExpression = limitCategoryCartesianProduct(context, parameterPrefix, currentExpression);

        context.first = true;
        currentExpression = limitParameterCartesianProduct(context, parameterPrefix, currentExpression);
        return currentExpression;
    }

    /**
     * Returns HQL expression for another joined table within this filter (the one that get created
     * by declareJoin() call)
     * @param rootTableId id selector for report id, for full id "r.id" is the value needed (tables
     * are aliased
     * @param variablePrefix prefix for category elements starting with sequential number
     * @return HQL expression part
     */
    public String toHQL(String rootTableId, String variablePrefix) {
        String result = "";

        boolean first = true;
        int i = 0;
        for (Iterator it = entries.iterator(); it.hasNext();) {
            i++;
            Object entry = it.next();
            if (entry instanceof ParameterEntry) {
                if (!first) {
                    result += " " + mode.mode + " ";
                }
                first = false;

                ParameterEntry e = (ParameterEntry) entry;
                if (e.negative) {
                    result += "(not";
                }

                result += "(" + variablePrefix + i + ".key='"   + escape(e.key) + "' and "
                        + variablePrefix + i + ".value='"   + escape(e.value) + "'" + ")";

                if (e.negative) {
                    result += ")";
                }

            }
            if (entry instanceof Entry) {
                if (!first) {
                    result += " " + mode.mode + " ";
                }
                first = false;
                Entry e = (Entry) entry;
                if (e.negative) {
                    result += "(not";
                }

                if (e.scheme != null) {
                    result += "(" + variablePrefix + i + ".scheme='"   + escape(e.scheme) + "' and "
                            + "(" + variablePrefix + i + ".term='"  + escape(e.searchString) + "' or "
                                  + variablePrefix + i + ".label='" + escape(e.searchString) + "'" + ")  "
                           + ")";
                } else {
                    result += "(" + variablePrefix + i + ".term='"  + escape(e.searchString) + "' or "
                                  + variablePrefix + i + ".label='" + escape(e.searchString) + "'" + ")";
                }
                if (e.negative) {
                    result += ")";
                }

            }
            if (entry instanceof CategoryFilter) {
                CategoryFilter f = (CategoryFilter) entry;
                if (!first) {
                    result += " " + mode;
                }
                first = false;
                String newPrefix = variablePrefix + i + "_";
                result += " (" + f.toHQL(rootTableId, newPrefix) +   ")";
            }
        }
        
        if (owner != null) {
            if (first) {
                result = "r.owner='" + escape(owner) + "'";
            } else {
                result = "r.owner='" + escape(owner) + "' and (" + result + ")";
            }
        }
        return result;
    }

    public String toUrlQueryString() {
        if (entries == null || entries.size() <= 0)
            return "";
        
        StringBuffer result = new StringBuffer("");
        for(Iterator iter = entries.iterator(); iter.hasNext();) {
            Object element = iter.next();

            if (element instanceof ParameterEntry) {
                ParameterEntry p = (ParameterEntry) element;
                try {
                    result.append(URLEncoder.encode(p.key, "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    logger.error("Unable to serialize parameter name: " + p.key);
                    continue;
                }
                if (p.value != null) {
                    result.append("=");
                    try {
                        result.append(URLEncoder.encode(p.value, "utf-8"));
                    } catch (UnsupportedEncodingException e) {
                        logger.error("Unable to serialize parameter value: " + p.value);
                    }
                }
            }
            else if (element instanceof Entry) {
                String category = "";
                Entry n = (Entry) element;
                if (n.searchString == null)
                    continue;
                
                if (n.scheme != null && n.scheme.length() > 0) {
                    if (n.scheme.equals(VOID_SCHEME))
                        category = "{}";
                    else
                        category = "{" + n.scheme + "}";
                }
                try {
                    result.append(URLEncoder.encode(category, "utf-8"));
                    result.append(URLEncoder.encode(n.searchString, "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    logger.error("Unable to serialize category: "+ category + n.searchString);
                    continue;
                }
            }
            else if (element instanceof CategoryFilter) {
                result.append("(");
                result.append(((CategoryFilter) element).toUrlQueryString());
                result.append(")");
            }
            else {
                throw new ReportingException(new L10nCommons("CategoryFilter.unknownTypeUrl").arg(element.getClass().getName()));
            }
            
            if (iter.hasNext()) {
                result.append("+");
                result.append(mode);
                result.append("+");
            }
        }
                
        return result.toString();
    }

    public String toUrlCategoriesString() {
        if (! mode.mode.equals(MODE_AND.mode))
            throw new ReportingException(new L10nCommons("CategoryFilter.categoryAndOnly"));
        
        if (entries == null || entries.size() <= 0)
            return "";

        StringBuffer result = new StringBuffer("");
        for(Iterator iter = entries.iterator(); iter.hasNext();) {
            Object element = iter.next();

            if (element instanceof ParameterEntry)
                throw new ReportingException(new L10nCommons("CategoryFilter.categoryCatOnly").arg(element.getClass().getName()));
            
            if (element instanceof Entry) {
                String category = "";
                Entry n = (Entry) element;
                
                if (n.searchString != null) {
                    result.append("category=");
                                        
                    if (n.scheme != null && n.scheme.length() > 0) {
                        if (n.scheme.equals(VOID_SCHEME))
                            category = "{}";
                        else
                            category = "{" + n.scheme + "}";
                    }
                    result.append(URLEncoder.encode(category + n.searchString, StandardCharsets.UTF_8));

                    if (iter.hasNext())
                        result.append("&");

                }
                continue;
            }

            if (element instanceof CategoryFilter)
                throw new ReportingException(new L10nCommons("CategoryFilter.categoryCatOnly").arg(element.getClass().getName()));

            throw new ReportingException(new L10nCommons("CategoryFilter.unknownTypeUrl").arg(element.getClass().getName()));
        }
        return result.toString();
    }

    public String toString() {
        StringBuffer b = new StringBuffer("");
        b.append("{filter: ");
        if (this.mode.equals(MODE_AND))
            b.append("AND; ");
        else
            b.append("OR; ");
    
        for(Iterator iter = entries.iterator(); iter.hasNext(); ) {
            b.append(iter.next());
        }
        b.append("}");
        return b.toString();
    }

}
