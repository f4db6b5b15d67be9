/*
 * Holds an Atom text value: a content string, a type code (TEXT, HTML or XHTML), a language and an
 * optional id. fromAtom reads either an Atom text construct or an entry content element into these
 * fields. toAtom writes the fields back into the same two kinds of XMLBeans object, and private
 * helpers map between the local type codes and the XMLBeans type keys. XHTML text is kept as
 * serialized markup wrapped in a div, while the other types keep the plain string value.
 */
package org.ixretia.reporting.model.type;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlAnySimpleType;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.localization.L10nCommons;
import org.ixretia.reporting.model.atom.AtomOptions;
import org.ixretia.reporting.model.atom.Atomable;
import org.w3.x1999.xhtml.DivDocument;
import org.w3.x2005.atom.AtomTextConstruct;
import org.w3.x2005.atom.EntryDocument;

/**
 * Class represents Text as defined in Atom NewsFeed 1.0 (text)
 */
public class TextBean implements Atomable {

    private static final Log logger = LogFactory.getLog(TextBean.class.getName());

    // constants defined to text as <type type="xxx" />
    public final static int UNKNOWN_TYPE = 0;
    public final static int XHTML = 1;    // xhtml
    public final static int HTML = 2;     // escaped html
    public final static int TEXT = 8;     // text

    public static final String DEFAULT_LANG = "en";

    /**
     * When both beans being compared have an id, equals decides by the id alone.
     */
    Long id;

    // content of a text
    String text;
    // one of constants: TEXT, XHTML, HTML
    int type;

    /**
     * May be null, in which case toAtom writes DEFAULT_LANG.
     */
    String lang;

    public TextBean() {
    }

    /**
     * The type is set before the text so that setText keeps it. For XHTML the text is wrapped in a
     * div, so callers pass only the inner markup. A type of UNKNOWN_TYPE becomes TEXT through
     * setText.
     */
    public TextBean(String text, int type, String lang) {
        this.type = type;
        this.lang = lang;
        if (type == XHTML) {
            setXhtmlText(text);
        } else {
            setText(text);
        }
    }

    public TextBean(String text) {
        this(text, TEXT, null);
    }

    /**
     * A null construct leaves the type as UNKNOWN_TYPE and the text as null.
     */
    public TextBean(AtomTextConstruct construct) {
        fromAtom(construct);
    }

    public TextBean(org.w3.x2005.atom.EntryDocument.Entry.Content construct) throws ReportingException {
        fromAtom(construct);
    }

    /**
     * Copies type, text and lang but not id, so equals compares the copy by text.
     */
    public TextBean(TextBean text) {
        type = text.type;
        this.text = text.text;
        lang = text.lang;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    /**
     * Only a bean of UNKNOWN_TYPE is switched to TEXT; an existing HTML or XHTML type is kept, and
     * the text is stored without wrapping even when the type is XHTML.
     */
    public void setText(String text) {
        this.text = text;
        if (type == UNKNOWN_TYPE) {
            this.type = TEXT;
        }
    }

    /**
     * Wraps the markup in a div in the XHTML namespace so that toAtom can parse it as a
     * DivDocument. For example, <b>x</b> is stored as that div with <b>x</b> inside.
     */
    public void setXhtmlText(String text) {
        setType(XHTML);
        this.text = "<div xmlns='http://www.w3.org/1999/xhtml'>" + text + "</div>";

    }

    public int getType() {
        return type;
    }

    /**
     * Returns the lowercase Atom type name; UNKNOWN_TYPE or any other code logs an error and
     * returns null.
     */
    public String getTypeAsString() {
        switch (type) {
            case XHTML:
                return "xhtml";
            case HTML:
                return "html";
            case TEXT:
                return "text";
            default:
                logger.error(new L10nCommons("TextBean.unknownType").arg(type));
                return null;
        }
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    /**
     * Sets inner text field using parameter passed as string representation of
     * XML/Atom element as it's defined in Atom NewsFeed 1.0 (text)
     *
     * @param atom XML/Atom input
     * @throws org.ixretia.reporting.ReportingException
     *          thrown if the atom text cannot be converted
     */
    public void fromAtom(Object atom) throws ReportingException {
        // Null input, or an object of neither handled class, leaves the bean unchanged.
        if (atom == null) return;
        if (atom instanceof AtomTextConstruct) {
            AtomTextConstruct construct = (AtomTextConstruct) atom;

            setLang(construct.getLang());
            // Without a type attribute the previous type is kept, so a fresh bean stays
            // UNKNOWN_TYPE and its text is still read as a simple value.
            if (construct.getType() != null) {
                setType(typeXmlBean2RsAtomTextConstruct(construct.getType().intValue()));
            }
            if (type != XHTML) {
                try {
                    // Parsing the whole element as a simple type and taking its string value gives
                    // the text content without the element tags. A parse failure becomes a
                    // ReportingException that carries the element's string form.
                    XmlAnySimpleType simple = XmlAnySimpleType.Factory.parse(construct.toString());
                    text = simple.getStringValue();
                } catch (XmlException e) {
                    throw new ReportingException(new L10nCommons("TextBean.unableToConvert").arg(construct.toString()));
                }
            } else {
                // XHTML keeps the element's full serialized form, markup included, instead of its
                // string value.
                text = construct.toString();
            }
        } else if (atom instanceof EntryDocument.Entry.Content) {
            EntryDocument.Entry.Content construct = (EntryDocument.Entry.Content) atom;

            setLang(construct.getLang());
            if (construct.getType() != null) {
                // An unrecognized type string makes typeXmlBean2RsContent throw
                // IllegalArgumentException, which escapes fromAtom.
                setType(typeXmlBean2RsContent(construct.getType()));
            }
            if (type != XHTML) {
                try {
                    XmlAnySimpleType simple = XmlAnySimpleType.Factory.parse(construct.toString());
                    text = simple.getStringValue();
                } catch (XmlException e) {
                    throw new ReportingException(new L10nCommons("TextBean.unableToConvert").arg(construct.toString()));
                }
            } else {
                text = construct.toString();
            }
        }
    }

    /**
     * Outputs inner text field to the parameter input wrapped into Atom text
     * structure.
     *
     * @param atom XML/Atom output
     */
    public void toAtom(XmlObject atom, AtomOptions atomOptions) {
        if (atom == null) return;
        // Entry content takes its type as a plain string, whereas the text-construct branch below
        // sets an XMLBeans enum.
        if (atom instanceof EntryDocument.Entry.Content) {
            EntryDocument.Entry.Content entity = (EntryDocument.Entry.Content) atom;
            String entityType;
            switch (type) {
                case XHTML:
                    try {
                        // A null XHTML text skips the content but still marks the element as
                        // xhtml. Text that does not parse as a div document ends in a
                        // ReportingException that wraps the parse error.
                        if (text != null) {
                            entity.set(DivDocument.Factory.parse(text));
                        }
                        entityType = "xhtml";
                    } catch (Exception e) {
                        throw new ReportingException(new L10nCommons("TextBean.unableToParse").arg(text), e);
                    }
                    break;
                case HTML:
                    if (text != null) {
                        writeText(entity, getText());
                    }
                    entityType = "html";
                    break;
                case TEXT:
                // UNKNOWN_TYPE and any other unlisted code are written as text.
                default:
                    if (text != null) {
                        writeText(entity, getText());
                    }
                    entityType = "text";
                    break;
            }
            entity.setType(entityType);
            // Every branch writes a language, so the written element always carries one.
            if (lang != null) {
                entity.setLang(lang);
            } else {
                entity.setLang(DEFAULT_LANG);
            }
        }


        // This is a separate if, not an else. Each local type code passes through
        // typeRs2XmlBeanAtomTextConstruct to the XMLBeans enum, and every code other than XHTML
        // and HTML becomes text.
        if (atom instanceof AtomTextConstruct) {
            AtomTextConstruct entity = (AtomTextConstruct) atom;

            AtomTextConstruct.Type.Enum typeEnum;
            switch (type) {
                case XHTML:
                    try {
                        entity.set(DivDocument.Factory.parse(text));
                        typeEnum = AtomTextConstruct.Type.Enum.forInt(typeRs2XmlBeanAtomTextConstruct(XHTML));
                    } catch (Exception e) {
                        throw new ReportingException(new L10nCommons("TextBean.unableToParse").arg(text), e);
                    }
                    break;
                case HTML:
                    writeText(entity, getText());
                    typeEnum = AtomTextConstruct.Type.Enum.forInt(typeRs2XmlBeanAtomTextConstruct(HTML));
                    break;
                case TEXT:
                default:
                    writeText(entity, getText());
                    typeEnum = AtomTextConstruct.Type.Enum.forInt(typeRs2XmlBeanAtomTextConstruct(TEXT));
            }

            entity.setType(typeEnum);
            if (lang != null) {
                entity.setLang(lang);
            } else {
                entity.setLang(DEFAULT_LANG);
            }

        }
    }

    public void toAtom(XmlObject atom) {
        toAtom(atom, new AtomOptions());
    }

    /**
     * Inserts the string as character content at the element's first content position, ahead of
     * any content already there, then disposes of the cursor.
     */
    private void writeText(XmlObject xmlObject, String text) {
        XmlCursor cursor = xmlObject.newCursor();
        cursor.toFirstContentToken();
        cursor.insertChars(text);
        cursor.dispose();
    }

    /**
     * Converts format of "text", "html", "xhtml" used by XMLBeans to type field
     * used by TextBean.
     *
     * @param xbkey key used in XMLBeans to identification of content of
     *              AtomTextConstruct
     * @return constant representing given concept
     */
    private int typeXmlBean2RsContent(String xbkey) {
        if ("text".equals(xbkey)) {
            return TEXT;
        } else if ("html".equals(xbkey)) {
            return HTML;
        } else if ("xhtml".equals(xbkey)) {
            return XHTML;
        } else {
            // Matching is exact and case-sensitive; anything else, including null, throws.
            throw new IllegalArgumentException("Cannot convert " + xbkey);
        }
    }

    /**
     * Converts the type key used by XMLBeans to the type field used by
     * TextBean.
     *
     * @param xbkey key used in XMLBeans to identification of content of
     *              AtomTextConstruct
     * @return constant representing given concept
     */
    private int typeXmlBean2RsAtomTextConstruct(int xbkey) {
        // Only the XHTML and HTML keys are matched; every other key, the text key included, maps
        // to TEXT.
        switch (xbkey) {
            case AtomTextConstruct.Type.INT_XHTML:
                return XHTML;
            case AtomTextConstruct.Type.INT_HTML:
                return HTML;
            default:
                return TEXT;
        }
    }

    /**
     * Converts format field used by TextBean to format of "text", "html",
     * "xhtml" used by XMLBeans.
     *
     * @param rskey key used in Rs Reporting API to identification of content of
     *              AtomTextConstruct
     * @return constant representing given concept
     */
    private int typeRs2XmlBeanAtomTextConstruct(int rskey) {
        // Inverse of typeXmlBean2RsAtomTextConstruct; UNKNOWN_TYPE and any unlisted code map to
        // the text key.
        switch (rskey) {
            case TextBean.XHTML:
                return AtomTextConstruct.Type.INT_XHTML;
            case TextBean.HTML:
                return AtomTextConstruct.Type.INT_HTML;
            default:
                return AtomTextConstruct.Type.INT_TEXT;
        }
    }

    /**
     * When both beans carry an id, the ids alone decide, so beans with different text can be
     * equal. Otherwise only the text is compared, and type and lang are ignored.
     */
    public boolean equals(Object o) {
        if (id != null && o instanceof TextBean && ((TextBean) o).id != null) return ((TextBean) o).id.equals(id);
        if (this == o) return true;
        if (!(o instanceof TextBean)) return false;

        TextBean textBean = (TextBean) o;

        if (text != null ? !text.equals(textBean.text) : textBean.text != null) return false;

        return true;
    }

    public int hashCode() {
        // Hashes the text alone, with 0 for null text.
        return text != null ? text.hashCode() : 0;
    }

    /**
     * Builds a new array of copies through the copy constructor, so the ids are dropped. A null
     * array returns null, and a null element makes the copy constructor throw
     * NullPointerException.
     */
    public static TextBean[] cloneArray(TextBean[] textBeans) {
        if (textBeans != null) {
            TextBean[] result = new TextBean[textBeans.length];
            for (int i = 0; i < textBeans.length; i++) {
                result[i] = new TextBean(textBeans[i]);
            }
            return result;
        }
        return null;
    }
}
