/*
 * Reads an Atom Publishing service document and picks out the hrefs of the report definitions
 * collection and the report libraries collection. Every collection href in every workspace is
 * normalized with RestUri and matched on how it ends, while the raw href is what gets stored.
 */
package org.ixretia.reporting.model;

import org.ixretia.reporting.rest.RestUri;
import org.w3.x2007.app.CollectionDocument;
import org.w3.x2007.app.ServiceDocument;
import org.w3.x2007.app.WorkspaceDocument;

public class ServiceDocumentBean {

    public WorkspaceBean[] workspaces;

    public String reportDefinitionsCollectionUrl;

    public String reportLibraryCollectionUrl;

    /**
     * Never filled from the service document; it is set only through setSelfUrl.
     */
    private String selfUrl;

    public ServiceDocumentBean(){};

    public ServiceDocumentBean(ServiceDocument atomServiceDocument) {
        ServiceDocument.Service service=atomServiceDocument.getService();
        WorkspaceDocument.Workspace[] workspaceAtoms= service.getWorkspaceArray();

        // Later matches overwrite earlier ones, so when several collections match, the last one in
        // document order wins.
        for(int i=0; i<workspaceAtoms.length;i++){
            CollectionDocument.Collection[] collections = workspaceAtoms[i].getCollectionArray();
            for(int j=0; j<collections.length;j++){
                String href=collections[j].getHref().getStringValue();
               String normalizeHref= RestUri.normalizeUri(href);

                // Hrefs that normalize to null are skipped.
                if (normalizeHref!=null){
                    // endsWith also accepts longer words, so a normalized href ending in
                    // /myreports matches just as /reports does.
                    if (normalizeHref.endsWith("reports")){
                        reportDefinitionsCollectionUrl = href;
                    }
                    if (normalizeHref.endsWith("libraries")){
                        reportLibraryCollectionUrl = href;
                    }
                }

            }
        }

    }

    public String getReportDefinitionsCollectionUrl() {
        return reportDefinitionsCollectionUrl;
    }

    public String getReportLibraryCollectionUrl() {
        return reportLibraryCollectionUrl;
    }

    public String getSelfUrl() {
        return selfUrl;
    }

    public void setSelfUrl(String selfUrl) {
        this.selfUrl = selfUrl;
    }
}
