/*
 * Holds a workspace's titles and its collection description as plain mutable state, with no
 * parsing or checks.
 */
package org.ixretia.reporting.model;

import org.ixretia.reporting.model.type.TextBean;

public class WorkspaceBean {

    TextBean[] titles;
    WorkspaceCollectionBean collections;

    public WorkspaceBean(){};

    public WorkspaceBean(TextBean[] titles, WorkspaceCollectionBean collections) {
        // The array reference itself is stored, so later changes to the caller's array show
        // through getTitles.
        this.titles = titles;
        this.collections = collections;
    }

    public WorkspaceCollectionBean getCollections() {
        return collections;
    }

    public void setCollections(WorkspaceCollectionBean collections) {
        this.collections = collections;
    }

    public TextBean[] getTitles() {
        return titles;
    }

    public void setTitles(TextBean[] titles) {
        this.titles = titles;
    }
}
