/*
 * Holds the connection state for one reporting endpoint: the normalized endpoint URL, a
 * credentials list, an optional local proxy and an HttpState session. It also creates one REST
 * store per resource kind, and each store receives this service so it can read the endpoint when
 * it builds URLs. All constructors go through init, which checks the URL, makes a new session,
 * logs in when the credentials for the endpoint are basic, and only then builds the stores. The
 * class also fetches the service document and resolves relative URLs against the endpoint.
 */
package org.ixretia.reporting.rest.client;

import com.ixretia.reporting.rest.client.AbstractRestStore;
import com.ixretia.reporting.rest.client.http.ReportingServiceHttpClient;
import com.ixretia.reporting.rest.client.http.ReportingServiceHttpClientResponse;
import com.ixretia.reporting.rest.client.localization.L10nRestClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.httpclient.HttpState;
import org.apache.xmlbeans.XmlException;
import org.hp.ixretia.http.BasicCredentials;
import org.hp.ixretia.http.Credentials;
import org.hp.ixretia.http.CredentialsList;
import org.hp.ixretia.http.local.LocalProxy;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.model.ServiceDocumentBean;
import org.ixretia.reporting.persistency.ReportBundleStore;
import org.ixretia.reporting.persistency.ReportDefinitionStore;
import org.ixretia.reporting.persistency.ReportDefinitionsCollectionStore;
import org.ixretia.reporting.persistency.ReportDocumentStore;
import org.ixretia.reporting.persistency.ReportExecutionStore;
import org.ixretia.reporting.persistency.ReportExecutionsCollectionStore;
import org.ixretia.reporting.persistency.ReportLibrariesCollectionStore;
import org.ixretia.reporting.persistency.ReportLibraryStore;
import org.ixretia.reporting.rest.NonCloseableInputStream;
import org.ixretia.reporting.rest.RestUri;
import org.w3.x2007.app.ServiceDocument;

/**
 * Main entry point for accessing the reporting service. An object of this
 * class represents one access to a given reporting endpoint and provides
 * the REST stores for its resources.
 */
public class ReportingService {
    /**
     * This public field is the same list that getCredentials and setCredentials expose; get()
     * reads it on each call, so replacing it affects later service-document requests.
     */
    public CredentialsList credentials;

    private String endpointUrl;

    private LocalProxy restProxy;

    /**
     * This HTTP state is created in init and passed into the login request and every get() request
     * made here.
     */
    private HttpState session;

    private ReportDefinitionStore reportDefinitionRestStore;

    private ReportDefinitionsCollectionStore reportDefinitionsCollectionRestStore;
    
    private ReportLibraryStore reportLibraryRestStore;

    private ReportLibrariesCollectionStore reportLibrariesCollectionRestStore;

    private ReportDocumentStore reportDocumentRestStore;

    private ReportExecutionStore reportExecutionRestStore;

    private ReportBundleStore reportBundleStore;

    private ReportDocumentsCollectionRestStore reportDocumentsRestStore;

    private ReportExecutionsCollectionRestStore reportExecutionsRestStore;

    public ReportingService(String username, String password, String url) {
        // Delegates with a null proxy.
        this(username, password, url, null);
        
    }

    public ReportingService(String username, String password, String url,  LocalProxy restProxy) {
        // Username and password are checked before anything else; the URL is checked later in
        // init.
        if (username == null)
            throw new ReportingException(new L10nRestClient("ReportingService.usernameNotNull"));
        if (password == null)
            throw new ReportingException(new L10nRestClient("ReportingService.passwordNotNull"));
        url = RestUri.normalizeUri(url);
    
        // The single basic credential is keyed by the normalized URL, and init normalizes the URL
        // again before the lookup that decides whether to log in.
        CredentialsList result = new CredentialsList();
        result.addCredentials(new BasicCredentials(url, username, password));
        
        init(result, url, restProxy);
         
     }


    /**
     * @param credentials
     *            Information about which credentials should be used to access
     *            the repository.
     * @param url
     *            The URL of the repository
     */
    public ReportingService(CredentialsList credentials, String url) {
        // Delegates with a null proxy.
        this(credentials, url, null);
    }

    /**
     * @param credentials
     *            Information about which credentials should be used to access
     *            the repository.
     * @param url
     *            The URL of the repository
     */
    public ReportingService(CredentialsList credentials, String url, LocalProxy restProxy) {
        init(credentials, url, restProxy);
    }

    /**
     * Sets up the session, logs in when basic credentials apply to the
     * endpoint and creates the REST stores.
     */
    private void init(CredentialsList credentials, String url, LocalProxy restProxy) {
        // A null URL is rejected before any state is set.
        if (url == null)
            throw new ReportingException(new L10nRestClient("ReportingService.urlNotNull"));

        // Each init starts from an empty session, so nothing carries over from other
        // ReportingService instances.
        this.session = new HttpState();

        endpointUrl = RestUri.normalizeUri(url);
        this.credentials = credentials;
        this.restProxy = restProxy;
        // Login happens only when a credential is found for the endpoint and it is a
        // BasicCredentials; null or other credential types skip it.
        if (credentials != null) {
            Credentials cred = credentials.getCredentials(endpointUrl, null);
            if ((cred != null) && (cred instanceof BasicCredentials)) { 
                login(credentials);
            }
            
        }

        // The stores are created after the login, so a failed login throws out of the constructor
        // before any store exists.
        this.reportDefinitionRestStore = new ReportDefinitionRestStore(this);
        this.reportDefinitionsCollectionRestStore = new ReportDefinitionsCollectionRestStore(this);
        this.reportLibraryRestStore = new ReportLibraryRestStore(this);
        this.reportLibrariesCollectionRestStore = new ReportLibrariesCollectionRestStore(this);
        this.reportDocumentRestStore = new ReportDocumentRestStore(this);
        this.reportExecutionRestStore = new ReportExecutionRestStore(this);
        this.reportBundleStore = new ReportBundleRestStore(this);
        this.reportDocumentsRestStore = new ReportDocumentsCollectionRestStore(this);
        this.reportExecutionsRestStore = new ReportExecutionsCollectionRestStore( this );
    }

    public void login(CredentialsList credentials) {
        // Login is a plain GET of restSecure/reports asking for text/xml; the body is ignored and
        // only handleException's check of the response decides success.
        String loginResourceUrl = this.endpointUrl + "/" + "restSecure" + "/" + "reports";
        ReportingServiceHttpClientResponse response = null;
        try {
            response = ReportingServiceHttpClient.get(loginResourceUrl, "text/xml", credentials, this.session, restProxy);     
            ReportingServiceHttpClient.handleException(response);
        } catch (Exception e) {
            // Any failure, including one raised by handleException, is converted by
            // handleExceptions, and finally passes the response to finalizeDispatch in every case;
            // the response is still null there if the GET itself threw.
            throw AbstractRestStore.handleExceptions(e);
        } finally {
            AbstractRestStore.finalizeDispatch(null, response);
        }
    }

    /**
     * @return the credentials
     */
    public CredentialsList getCredentials() {
        return credentials;
    }

    /**
     * @param credentials
     *            the credentials to set
     */
    public void setCredentials(CredentialsList credentials) {
        // Replacing the credentials does not trigger a new login; call login explicitly if that is
        // needed.
        this.credentials = credentials;}

    /**
     * @return Returns the endpointUrl.
     */
    public String getEndpointUrl() {
        return endpointUrl;
    }

    /**
     * @param endpointUrl
     *            The endpointUrl to set.
     */
    public void setEndpointUrl(String endpointUrl) {
        // Unlike init, this setter does not normalize. Stores normalize the endpoint themselves,
        // but login, get() and the URL form of resolveUrl use this value as stored.
        this.endpointUrl = endpointUrl;
    }

    /**
     * @return Returns the restProxy.
     */
    public LocalProxy getRestProxy() {
        return restProxy;
    }

    /**
     * @param restProxy
     *            The restProxy to set.
     */
    public void setRestProxy(LocalProxy restProxy) {
        this.restProxy = restProxy;
    }

    public ServiceDocumentBean get() {
        // The request is sent before the try, so an exception here skips the finally block and the
        // connection release.
        ReportingServiceHttpClientResponse response = ReportingServiceHttpClient.get(endpointUrl, credentials, session, restProxy);

        InputStream stream = null;
        try {
            ReportingServiceHttpClient.handleException(response);
            stream = response.method.getResponseBodyAsStream();
            // The body is parsed as an Atom service document and wrapped in the bean returned to
            // the caller.
            ServiceDocumentBean bean = new ServiceDocumentBean(ServiceDocument.Factory.parse(new NonCloseableInputStream(stream)));
            // The bean's self URL is set to the normalized endpoint this service uses.
            bean.setSelfUrl(this.endpointUrl);
            return bean;
        } catch (XmlException e) {
            // Parse failures and read failures are reported with different localized messages, and
            // each keeps the original exception as its cause.
            throw new ReportingException(new L10nRestClient("ReportingService.unableParse"), e);
        } catch (IOException e) {
            throw new ReportingException(new L10nRestClient("ReportingService.unableRead"), e);
        } finally {
            // The connection is released first and the stream closed after it; an IOException
            // while closing is ignored, so it cannot replace the result or the exception already
            // being returned.
            response.method.releaseConnection();
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    
    public URL resolveUrl(URL relativeUrl) {
        // A null input gives null only when an endpoint is set; otherwise the input counts as
        // relative when it has no protocol.
        if ((relativeUrl == null) && (endpointUrl != null))
            return null;
        if (relativeUrl.getProtocol() == null) {
            try {
                // The endpoint and the relative part are joined with a single slash and no
                // normalization.
                return new URL(endpointUrl.toString() + "/" + relativeUrl.toString());
            } catch (MalformedURLException e) {
                throw new ReportingException(new L10nRestClient("ReportingService.unableResolve"), e);
            }
        }
        return relativeUrl;
    }

    
    public String resolveUrl(String relativeUrl) {
        if ((relativeUrl == null) && (endpointUrl != null))
            return null;
        if (!relativeUrl.startsWith("http"))
            return RestUri.normalizeUri(endpointUrl) + "/" + relativeUrl;
        return relativeUrl;
    }

    public ReportDefinitionStore getReportDefinitionStore() {
        return reportDefinitionRestStore;
    }
    
    public ReportDefinitionsCollectionStore getReportDefinitionsCollectionStore() {
        return reportDefinitionsCollectionRestStore;
    }
    
    public ReportLibraryStore getReportLibraryStore() {
        return reportLibraryRestStore;
    }
    
    public ReportLibrariesCollectionStore getReportLibrariesCollectionStore() {
        return reportLibrariesCollectionRestStore;
    }

    public ReportDocumentStore getReportDocumentStore() {
        return reportDocumentRestStore;
    }

    /**
     * Unlike the other getters, this returns the concrete REST class rather than a store
     * interface.
     */
    public ReportDocumentsCollectionRestStore getReportDocumentsCollectionStore() {
        return reportDocumentsRestStore;
    }

    public ReportExecutionStore getReportExecutionStore() {
        return reportExecutionRestStore;
    }

    public ReportExecutionsCollectionStore getReportExecutionsCollectionStore() {
        return reportExecutionsRestStore;    
    }


    public ReportBundleStore getReportBundleStore() {
        return reportBundleStore;
    }

    public HttpState getSession() {
        return session;
    }

    public void setSession(HttpState session) {
        // The new state is used by later login and get() calls made through this service.
        this.session = session;
    }

    public void setConnectionsPoolSize(int maxConnectionsPerHost, int maxTotalConnections) {}
}
