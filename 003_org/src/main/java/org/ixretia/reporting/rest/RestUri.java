/*
 * Parses one REST request URL against a servlet context and classifies its path as a report
 * definition, a definition bundle, a library, a library bundle, a document, a documents
 * collection, an execution, an executions collection or a resource under a document, pulling out
 * the names it contains. initialize normalizes the URL once, and each isXxx check then matches the
 * path lazily and stores its outcome in a tri-state flag. A successful check sets every other flag
 * to FALSE, so each later check answers from that cache. The name getters read the name fields
 * that these checks fill in. The static helpers are independent string utilities for trimming
 * slashes, query strings and path segments.
 */
package org.ixretia.reporting.rest;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ixretia.reporting.ReportingConstants;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.localization.L10nCommons;

/**
 * Parses request URIs of the Reporting REST interface and recognizes
 * references to report definitions, libraries, documents, executions and
 * resources (ie: /context/rest/reports/report1/executions/execution1).
 */

public class RestUri implements ReportingConstants {

    private static final Log logger = LogFactory.getLog(RestUri.class);

    private URI uri;

    /**
     * Tri-state cache values for the isXxx flags: TRUE and FALSE are a settled answer, and UNKNOWN
     * means the path has not been matched yet.
     */
    private static final int TRUE = 0;

    private static final int FALSE = 1;

    private static final int UNKNOWN = 2;

    /**
     * Each of these flags caches one isXxx result and holds TRUE, FALSE or UNKNOWN; initialize
     * sets all of them to UNKNOWN.
     */
    private int isDefinitionUri;

    private int isDefinitionBundleUri;

    private int isLibraryBundleUri;

    private int isDocumentUri;

    private int isDocumentsCollectionUri;

    private int isExecutionUri;

    private int isExecutionsCollectionUri;

    private int isResourceUri;

    private int isLibraryUri;

    /**
     * Set only for absolute URLs, as scheme, host, optional port and context with slashes around
     * it; stays null for relative ones.
     */
    private String baseUri;

    /**
     * Context path with its leading '/' removed; it is "" when the constructor gets null.
     */
    private String requestContext;

    /**
     * The name fields are filled in by whichever isXxx check matches, and any failing check except
     * isDocumentsCollectionUri sets all of them back to null.
     */
    private String definitionName; // report name

    private String libraryName; // library name

    private String documentName; // document name

    private String executionName; // execution name

    private String resourceName; // resource name

    /**
     * The URL must not be null, because java.net.URI rejects a null string with a
     * NullPointerException.
     */
    public RestUri(String requestUrl, String requestContext) {
        initialize(requestUrl, requestContext);
    }

    /**
     * Leaves the URI, the flags and the names unset, since initialize is not called.
     */
    protected RestUri() {
    }

    private void initialize(String requestUrl, String requestContext) {
        logger.debug("Ctx: " + requestContext);
        logger.debug("Url: " + requestUrl);
        // Stored without the leading '/' because the path prefixes and the base URI put their own
        // slash in front of it.
        if (requestContext != null) {
            if (requestContext.startsWith("/")) {
                this.requestContext = requestContext.substring(1, requestContext
                        .length());
            } else {
                this.requestContext = requestContext;
            }
        } else {
            this.requestContext = "";
        }
        logger.debug("CTX: " + this.requestContext);
        try {
            this.uri = new URI(requestUrl);

            // normalize() resolves "." and ".." segments first, and the raw path keeps
            // percent-escapes so the rebuilt URI parses again.
            uri = uri.normalize();
            String path = uri.getRawPath();
            // Only one trailing '/' is dropped, so "/app/rest/reports/r1/" matches the same way as
            // "/app/rest/reports/r1".
            path = normalizeUri(path);
            // The absolute form is rebuilt from scheme, host, port, path and raw query, which
            // drops user info and fragment; a relative URL keeps only its path, so its query is
            // dropped as well.
            if (uri.isAbsolute()) {
                this.uri = new URI(uri.getScheme() + "://" + uri.getHost()
                        + (uri.getPort() != -1 ? ":" + uri.getPort() : "")
                        + path
                        + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : ""));
            } else {
                this.uri = new URI(path);
            }
        } catch (URISyntaxException e) {
            // Thrown from a method with no throws clause, so ReportingException must be unchecked;
            // it carries the localized message key and the bad URL.
            throw new ReportingException(new L10nCommons("RestUri.invalidUrl")
                    .arg(requestUrl), e);
        }
        if (this.uri.isAbsolute()) {
            baseUri = uri.getScheme()
                    + "://"
                    + uri.getHost()
                    + (uri.getPort() != -1 ? ":" + uri.getPort() : "")
                    + "/"
                    + this.requestContext
                    + "/";

        }
        logger.debug("Base URI: " + baseUri);
        logger.debug("URI: " + uri);
        logger.debug("URI.host: " + uri.getHost());
        logger.debug("URI.path: " + uri.getPath());
        logger.debug("URI.port: " + uri.getPort());
        logger.debug("URI.query: " + uri.getQuery());
        logger.debug("URI.scheme: " + uri.getScheme());
        logger.debug("URI.scheme.spec: " + uri.getSchemeSpecificPart());
        logger.debug("URI.absolute: " + uri.isAbsolute());
        logger.debug("URI.opaque: " + uri.isOpaque());
        // Every check starts as UNKNOWN so that the first call to each isXxx method parses the
        // path.
        isResourceUri = UNKNOWN;
        isExecutionsCollectionUri = UNKNOWN;
        isExecutionUri = UNKNOWN;
        isDocumentsCollectionUri = UNKNOWN;
        isDocumentUri = UNKNOWN;
        isLibraryUri = UNKNOWN;
        isLibraryBundleUri = UNKNOWN;
        isDefinitionBundleUri = UNKNOWN;
        isDefinitionUri = UNKNOWN;
    }

    /**
     * Called when a check fails, so no partly extracted name is left behind; the flags are not
     * touched.
     */
    private void clear() {
        definitionName = null;
        libraryName = null;
        documentName = null;
        executionName = null;
        resourceName = null;
    }

    /**
     * Called just before a check records TRUE: after one match every other check returns false
     * from the cache, and the names the match set stay in place.
     */
    private void resetFlags() {
        isDefinitionUri = FALSE;
        isLibraryUri = FALSE;
        isDocumentUri = FALSE;
        isDefinitionBundleUri = FALSE;
        isLibraryBundleUri = FALSE;
        isDocumentsCollectionUri = FALSE;
        isExecutionUri = FALSE;
        isExecutionsCollectionUri = FALSE;
        isResourceUri = FALSE;
    }

    /**
     * Tries the "restSecure" prefix before the "rest" one and returns the first match, or null if
     * neither applies. Adding '/' to both the path and the prefix makes a segment match whole.
     * With context "app", the path "/app/rest/reports/r1" gives "/app/rest/reports", and
     * "/app/rest/reportsX" gives null.
     */
    private String getAuthAwarePrefix(String path, String uriPart) {
        String prefix = "/" + requestContext + "/"
                + "restSecure" + "/" + uriPart;
        if ((path + "/").startsWith(prefix + "/")) {
            return prefix;
        }
        prefix = "/" + requestContext + "/" + "rest" + "/"
                + uriPart;
        if ((path + "/").startsWith(prefix + "/")) {
            return prefix;
        }
        return null;
    }

    /**
     * URI is reference to specific report definition.
     * 
     * @return true if URI match specific report definition.
     */
    public boolean isDefinitionUri() {
        // getPath() returns the decoded path, so escaped characters show up decoded in the names
        // taken from it.
        if (isDefinitionUri == UNKNOWN) {
            String path = uri.getPath();
            String prefix = getAuthAwarePrefix(path, "reports");
            if (prefix != null && path.startsWith(prefix)) {
                String s = "";
                // If the path is exactly the prefix, s stays empty and the check fails, so the
                // bare "/app/rest/reports" is not a definition.
                if (path.length() > prefix.length()) {
                    // strip first '/'
                    s = path.substring((prefix + "/").length());
                }
                if (s.length() > 0) {
                    int idx;

                    // check reportName/ occurrence -- not allowed
                    if ((idx = s.indexOf('/')) == -1) {
                        resetFlags();
                        definitionName = s;
                        isDefinitionUri = TRUE;
                        return true;
                    }
                }
            }
            clear();
            isDefinitionUri = FALSE;
        } else {
            // use cached value
            return (isDefinitionUri == TRUE);
        }
        return false;
    }

    /**
     * URI is reference to specific report definition bundle
     * 
     * @return true if URI match specific report definition bundle.
     */
    public boolean isDefinitionBundleUri() {
        if (isDefinitionBundleUri == UNKNOWN) {
            String path = uri.getPath();
            String prefix = getAuthAwarePrefix(path, "reports");
            if (prefix != null && path.startsWith(prefix)) {
                String s = "";
                if (path.length() > prefix.length()) {
                    // strip first '/'
                    s = path.substring((prefix + "/").length());
                }
                if (s.length() > 0) {
                    int idx;

                    // check reportName/ occurrence
                    if ((idx = s.indexOf('/')) != -1) {
                        // definitionName is written before the suffix is checked; if the suffix is
                        // not "bundle", clear() below wipes it again.
                        definitionName = s.substring(0, idx);
                        s = s.substring(idx + 1);

                        // Example: "/app/rest/reports/r1/bundle" gives definitionName "r1" and s
                        // "bundle"; anything after "bundle" fails the equals test.
                        if (s.length() > 0
                                && s.equals("bundle") && s.indexOf('/') == -1) {
                            // valid uri
                            resetFlags();
                            isDefinitionBundleUri = TRUE;
                            return true;
                        }

                    }
                }
            }
            clear();
            isDefinitionBundleUri = FALSE;
        } else {
            // use cached value
            return (isDefinitionBundleUri == TRUE);
        }
        return false;
    }

    /**
     * URI is reference to specific library bundle
     * 
     * @return true if URI match specific library bundle.
     */
    public boolean isLibraryBundleUri() {
        if (isLibraryBundleUri == UNKNOWN) {
            String path = uri.getPath();
            String prefix = getAuthAwarePrefix(path, "libraries");
            if (prefix != null && path.startsWith(prefix)) {
                String s = "";
                if (path.length() > prefix.length()) {
                    // strip first '/'
                    s = path.substring((prefix + "/").length());
                }
                if (s.length() > 0) {
                    int idx;

                    // check libraryName/ occurrence
                    if ((idx = s.indexOf('/')) != -1) {
                        // Same layout as the definition bundle, but under "libraries":
                        // "/app/rest/libraries/lib1/bundle" gives libraryName "lib1".
                        libraryName = s.substring(0, idx);
                        s = s.substring(idx + 1);

                        if (s.length() > 0
                                && s.equals("bundle") && s.indexOf('/') == -1) {
                            // valid uri
                            resetFlags();
                            isLibraryBundleUri = TRUE;
                            return true;
                        }

                    }
                }
            }
            clear();
            isLibraryBundleUri = FALSE;
        } else {
            // use cached value
            return (isLibraryBundleUri == TRUE);
        }
        return false;
    }

    /**
     * URI is reference to specific library.
     * 
     * @return true if URI match specific library.
     */
    public boolean isLibraryUri() {
        if (isLibraryUri == UNKNOWN) {
            String path = uri.getPath();
            String prefix = getAuthAwarePrefix(path, "libraries");
            if (prefix != null && path.startsWith(prefix)) {
                String s = "";
                if (path.length() > prefix.length()) {
                    // strip first '/'
                    s = path.substring((prefix + "/").length());
                }
                if (s.length() > 0) {
                    int idx;

                    // check libraryName/ occurrence -- not allowed
                    if ((idx = s.indexOf('/')) == -1) {
                        resetFlags();
                        libraryName = s;
                        isLibraryUri = TRUE;
                        return true;
                    }
                }
            }
            isLibraryUri = FALSE;
            clear();
            return false;
        } else {
            // use cached value
            return (isLibraryUri == TRUE);
        }
    }

    /**
     * URI is reference to specific execution.
     * 
     * @return true if URI match specific execution.
     */

    public boolean isExecutionUri() {
        if (isExecutionUri == UNKNOWN) {
            String path = uri.getPath();
            String prefix = getAuthAwarePrefix(path, "reports");
            if (prefix != null && path.startsWith(prefix)) {
                String s = "";
                if (path.length() > prefix.length()) {
                    // strip first '/'
                    s = path.substring((prefix + "/").length());
                }
                if (s.length() > 0) {
                    int idx;

                    // find index to first '/'
                    if ((idx = s.indexOf('/')) != -1) {
                        definitionName = s.substring(0, idx);
                        s = s.substring(idx + 1);
                        // no trailing '/' are allowed
                        // check occurrences of 'executions' string
                        // check executionName pattern
                        if (s.length() > 0
                                && s.startsWith("executions/")) {
                            // strip executions/
                            s = s
                                    .substring("executions/"
                                            .length());

                            // check executionName occurrence
                            if (s.length() > 0 && s.indexOf('/') == -1) {
                                resetFlags();
                                executionName = s;
                                isExecutionUri = TRUE;
                                return true;
                            }
                        }
                    }
                }
            }
            isExecutionUri = FALSE;
            clear();
            return false;
        }

        return isExecutionUri == TRUE;
    }

    /**
     * URI is reference to specific document.
     * 
     * @return true if URI match specific report document.
     */
    public boolean isDocumentUri() {
        if (isDocumentUri == UNKNOWN) {
            String path = uri.getPath();
            String prefix = getAuthAwarePrefix(path, "reports");
            if (prefix != null && path.startsWith(prefix)) {
                String s = "";
                // idx first holds the length of prefix plus '/', and is then reused for the slash
                // positions and the "documents/" length.
                int idx = (prefix + "/").length();
                if (path.length() > prefix.length()) {
                    // strip prefix + '/'
                    s = path.substring(idx);
                }

                if (s.length() > 0) {
                    // find index to first '/'
                    if ((idx = s.indexOf('/')) != -1) {
                        definitionName = s.substring(0, idx);
                        s = s.substring(idx + 1);
                        // no trailing '/' are allowed
                        // check occurrences of 'documents' string
                        // check documentName pattern
                        if (s.length() > 0
                                && s.startsWith("documents/")) {
                            // strip 'documents/'
                            idx = "documents/".length();
                            s = s.substring(idx);

                            // check documentName occurrence
                            if (s.length() > 0 && s.indexOf('/') == -1) {
                                resetFlags();
                                documentName = s;
                                isDocumentUri = TRUE;
                                return true;
                            }
                        }
                    }
                }
            }
            isDocumentUri = FALSE;
            clear();
            return false;
        }
        return isDocumentUri == TRUE;
    }

    /**
     * URI is reference to document collection.
     * 
     * @return true if URI match document collection.
     */
    public boolean isDocumentsCollectionUri() {
        if (isDocumentsCollectionUri == UNKNOWN) {
            String path = uri.getPath();
            String prefix = getAuthAwarePrefix(path, "reports");
            if (prefix != null && path.startsWith(prefix)) {
                String s = "";
                if (path.length() > prefix.length()) {
                    // strip first '/'
                    s = path.substring((prefix + "/").length());
                }

                int idx;

                if (s.length() > 0) {
                    // find index to first '/'
                    if ((idx = s.indexOf('/')) != -1) {
                        definitionName = s.substring(0, idx);
                        s = s.substring(idx + 1);
                        // check occurrence of 'documents' string
                        if (s.length() > 0
                                && s.equals("documents")) {
                            resetFlags();
                            isDocumentsCollectionUri = TRUE;
                            return true;
                        }
                    }
                }
            }
            // Unlike the other checks, a failed match here does not call clear(), so any names
            // already stored stay as they are.
            isDocumentsCollectionUri = FALSE;
            return false;
        }
        return isDocumentsCollectionUri == TRUE;
    }

    /**
     * URI is reference to execution collection.
     * 
     * @return true if URI match execution collection.
     */
    public boolean isExecutionsCollectionUri() {
        if (isExecutionsCollectionUri == UNKNOWN) {
            String path = uri.getPath();
            String prefix = getAuthAwarePrefix(path, "reports");
            if (prefix != null && path.startsWith(prefix)) {
                String s = "";
                if (path.length() > prefix.length()) {
                    // strip first '/'
                    s = path.substring((prefix + "/").length());
                }

                if (s.length() > 0) {
                    int idx;
                    if ((idx = s.indexOf('/')) != -1) {
                        definitionName = s.substring(0, idx);
                        s = s.substring(idx + 1);
                        // no trailing '/' are allowed
                        // check occurrence of 'executions' string
                        if (s.length() > 0
                                && s.equals("executions")
                                && s.indexOf('/') == -1) {
                            resetFlags();
                            isExecutionsCollectionUri = TRUE;
                            return true;
                        }
                    }

                }
            }
            isExecutionsCollectionUri = FALSE;
            clear();
            return false;
        }
        return isExecutionsCollectionUri == TRUE;
    }

    /**
     * URI is reference to resource uri under report.
     * 
     * @return true if URI match resource uri under report.
     */
    public boolean isResourceUri() {
        if (isResourceUri == UNKNOWN) {
            String path = uri.getPath();
            String prefix = getAuthAwarePrefix(path, "reports");

            if (prefix != null && path.startsWith(prefix)) {
                String s = "";
                if (path.length() > prefix.length()) {
                    // strip first '/'
                    s = path.substring((prefix + "/").length());
                }
                int idx;
                if (s.length() > 0) {
                    // find index to first '/'
                    if ((idx = s.indexOf('/')) != -1) {
                        definitionName = s.substring(0, idx);
                        s = s.substring(idx + 1);
                        // no trailing '/' are allowed
                        // check occurrences of 'documents' string
                        // check documentName pattern
                        if (s.length() > 0
                                && s.startsWith("documents/")) {
                            // strip documents/
                            s = s
                                    .substring("documents/"
                                            .length());

                            // check documentName ends occurrence

                            idx = s.indexOf('/');
                            // A resource needs a second '/' after the document name; without it
                            // the path is a plain document URI.
                            if (s.length() > 0 && idx != -1) {
                                documentName = s.substring(0, idx);
                                s = s.substring(idx + 1);
                                // check resourceName pattern
                                if (s.length() > 0 && s.indexOf('/') == -1) {
                                    resetFlags();
                                    resourceName = s;
                                    isResourceUri = TRUE;
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
            isResourceUri = FALSE;
            clear();
            return false;
        }
        return isResourceUri == TRUE;
    }

    public String getDocumentName() {
        // Only isDocumentUri is forced here. On a resource path that check fails and clears the
        // names, so isResourceUri must run first for this to return the document name.
        if (isDocumentUri == UNKNOWN || isResourceUri == UNKNOWN) {
            // force url evaluation
            isDocumentUri();
        }
        return documentName;
    }

    public String getExecutionName() {
        // Forces isExecutionUri only when its own flag or the resource flag is still UNKNOWN; once
        // a check has matched, the cached name comes back unchanged.
        if (isExecutionUri == UNKNOWN || isResourceUri == UNKNOWN) {
            // force url evaluation
            isExecutionUri();
        }
        return executionName;
    }

    public String getDefinitionName() {
        // Forces only isDefinitionUri, which fails on deeper paths and clears the names. To read
        // the definition of a document, execution or collection path, call the matching isXxx
        // check first.
        if (isDefinitionUri == UNKNOWN || isDocumentUri == UNKNOWN
                || isExecutionUri == UNKNOWN || isResourceUri == UNKNOWN
                || isDocumentsCollectionUri == UNKNOWN
                || isExecutionsCollectionUri == UNKNOWN) {
            // force url evaluation
            isDefinitionUri();
        }
        return definitionName;
    }

    /**
     * Runs isResourceUri when needed, which on a match also fills in definitionName and
     * documentName.
     */
    public String getResourceName() {
        if (isResourceUri == UNKNOWN) {
            // force url evaluation
            isResourceUri();
        }
        return resourceName;
    }

    /**
     * Runs isLibraryUri when needed; for a library bundle path that check fails and clears
     * libraryName, so isLibraryBundleUri must run first.
     */
    public String getLibraryName() {
        if (isLibraryUri == UNKNOWN) {
            // force url evaluation
            isLibraryUri();
        }
        return libraryName;
    }

    /**
     * Returns the decoded path, already without its trailing '/'.
     */
    public String getPath() {
        return uri.getPath();
    }

    public String getQueryString() {
        return uri.getQuery();
    }

    public String toString() {
        if (uri != null) {
            // toASCIIString keeps escapes and encodes any non-ASCII characters; returns null if
            // the protected constructor left uri unset.
            return uri.toASCIIString();
        }
        return null;
    }

    /**
     * Plain suffix test: "/app/rest/reports" matches an entry "/reports". A null path, a null
     * array or an empty array gives false.
     */
    public static boolean matchUri(String requestPath, String dispatchedUris[]) {
        if (null != requestPath && null != dispatchedUris
                && dispatchedUris.length > 0) {
            for (int i = 0; i < dispatchedUris.length; i++) {
                if (requestPath.endsWith(dispatchedUris[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes only one trailing '/': "/a/b/" becomes "/a/b", "/" becomes "", and "a//" becomes
     * "a/". Null and "" are returned as they are.
     */
    public static String normalizeUri(String uri) {
        if (uri != null && uri.length() > 0
                && uri.lastIndexOf('/') == uri.length() - 1) {
            return uri.substring(0, uri.length() - 1);
        }
        return uri;
    }

    public static String stripQueryString(String requestUri) {
        int idx;
        // Cuts at the last '?' and then drops a trailing '/', so "/a/b/?x=1" becomes "/a/b". A
        // string without '?' is returned unchanged, trailing slash included.
        if (requestUri != null && (idx = requestUri.lastIndexOf('?')) != -1) {
            requestUri = requestUri.substring(0, idx);
            return normalizeUri(requestUri);
        }
        return requestUri;
    }

    public static String getQueryString(String requestUri) {
        int idx;
        // Returns the text after the last '?', which is "" for a trailing '?', or null when there
        // is none.
        if (requestUri != null && (idx = requestUri.lastIndexOf('?')) != -1) {
            return requestUri.substring(idx + 1);
        }
        return null;
    }

    /**
     * Drops the last segment after removing one trailing '/': "/a/b/c/" becomes "/a/b". Returns
     * null when no '/' is left or the input is null.
     */
    public static String stripName(String requestUri) {
        if (requestUri != null) {
            requestUri = normalizeUri(requestUri);
            int idx;

            if ((idx = requestUri.lastIndexOf('/')) != -1) {
                return requestUri.substring(0, idx);
            }
        }
        return null;
    }

    /**
     * Returns null unless requestUri starts with context. Example: context "/app/" and
     * "/app/rest/" become "/app" and "/app/rest", and the result is "/rest".
     */
    public static String stripContextPath(String context, String requestUri) {
        if (context != null && requestUri != null
                && requestUri.startsWith(context)) {
            // normalize string (remove tail '/')
            context = normalizeUri(context);
            requestUri = normalizeUri(requestUri);
            // replaceFirst reads the context as a regular expression, so characters like '.' or
            // '+' in it have their regex meaning.
            return requestUri.replaceFirst(context, "");
        }
        return null;
    }

    /**
     * Returns the last segment after removing one trailing '/': "/a/b/" gives "b", and a string
     * without '/' is returned whole.
     */
    public static String getNameFromPath(String uri) {
        if (uri != null) {
            uri = normalizeUri(uri);
            return uri.substring(uri.lastIndexOf('/') + 1, uri.length());
        }
        return null;
    }

    /**
     * Drops one trailing '/' from the full URL text and parses it again; a URL that ends in a
     * query or fragment is only changed if its last character is '/'.
     */
    public static URL normalizeUrl(URL url) {
        if (url != null) {
            try {
                return new URL(normalizeUri(url.toString()));
            } catch (MalformedURLException e) {
                // A MalformedURLException from the reparse is wrapped in the unchecked
                // ReportingException with a localized message.
                throw new ReportingException(new L10nCommons("RestUri.unableToNormalize"), e);
            }
        }
        return null;
    }

    /**
     * Null for relative request URLs, because initialize builds the base only from an absolute
     * URI.
     */
    public String getBaseUri() {
        return baseUri;
    }
}
