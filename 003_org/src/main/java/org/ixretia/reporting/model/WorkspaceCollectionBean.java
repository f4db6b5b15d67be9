/*
 * Holds title, accept and category fields as package-private state with no methods.
 */
package org.ixretia.reporting.model;

public class WorkspaceCollectionBean {

    String title;
    String accept;

    CategoryDocumentUrlBean[] categories;



}
