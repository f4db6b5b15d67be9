/*
 * A plain holder of six strings, each null until its setter is called; no defaults or checks are
 * applied, so readers get exactly what was stored last.
 */
package org.ixretia.reporting;

/**
 * One parameter of a report design, as carried in an Atom entry.
 */
public class RptdesignParameterBean {

    private String name;

    private String displayName;

    private String helpText;

    private String promptText;

    private String typeName;

    /**
     * Kept apart from typeName: the Atom round-trip test stores "string" in typeName and "scalar"
     * here, and both must come back unchanged.
     */
    private String parameterType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getHelpText() {
        return helpText;
    }

    public void setHelpText(String helpText) {
        this.helpText = helpText;
    }

    public String getPromptText() {
        return promptText;
    }

    public void setPromptText(String promptText) {
        this.promptText = promptText;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getParameterType() {
        return parameterType;
    }

    public void setParameterType(String parameterType) {
        this.parameterType = parameterType;
    }
}
