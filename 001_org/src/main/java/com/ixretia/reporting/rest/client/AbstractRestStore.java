/*
 * Base class for REST resource stores that send and receive reporting resources over HTTP as Atom
 * XML, using the ReportingService held in `service` for credentials, session and proxy on every
 * call. Each request method follows the same sequence: build the request body, send it with
 * ReportingServiceHttpClient, check the response, parse an Atom entry or feed, and map it to a
 * bean by its kind URN. Every failure goes through handleExceptions, so callers only see
 * RuntimeExceptions. Every connection is released through finalizeDispatch in a finally block.
 */
package com.ixretia.reporting.rest.client;

import com.ixretia.reporting.rest.client.http.ReportingServiceHttpClient;
import com.ixretia.reporting.rest.client.http.ReportingServiceHttpClientResponse;
import com.ixretia.reporting.rest.client.localization.L10nRestClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.apache.commons.httpclient.Header;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.hp.ixretia.http.HTTPException;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.model.ReportDefinitionBean;
import org.ixretia.reporting.model.ReportDefinitionsCollectionBean;
import org.ixretia.reporting.model.ReportDocumentBean;
import org.ixretia.reporting.model.ReportDocumentsCollectionBean;
import org.ixretia.reporting.model.ReportExecutionBean;
import org.ixretia.reporting.model.ReportExecutionsCollectionBean;
import org.ixretia.reporting.model.ReportLibrariesCollectionBean;
import org.ixretia.reporting.model.ReportLibraryBean;
import org.ixretia.reporting.model.atom.AtomCollectionBean;
import org.ixretia.reporting.model.atom.AtomResourceBean;
import org.ixretia.reporting.persistency.CategoryFilter;
import org.ixretia.reporting.rest.NonCloseableInputStream;
import org.ixretia.reporting.rest.client.ReportingService;
import org.w3.x2005.atom.EntryDocument;
import org.w3.x2005.atom.FeedDocument;

public abstract class AbstractRestStore {

    private static final Log logger = LogFactory.getLog(AbstractRestStore.class);

    /**
     * Shared by all request methods; each call reads credentials, session and REST proxy from it
     * at the moment the request is sent.
     */
    protected ReportingService service;

    public AbstractRestStore(ReportingService service) {
        this.service = service;
    }

    public ReportingService getService() {
        return service;
    }

    public static void finalizeDispatch(InputStream inputStream, ReportingServiceHttpClientResponse response) {
        finalizeDispatch(inputStream, null, response);
    }

    /**
     * Each argument may be null and is skipped if so. An IOException while closing the stream or
     * the reader is only logged, so a failed close never stops the later steps. The connection is
     * always released when a response exists. The last step calls HttpMethod.releaseConnection,
     * which hands the connection back to the HttpClient connection manager.
     */
    public static void finalizeDispatch(InputStream inputStream, Reader reader, ReportingServiceHttpClientResponse response) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                logger.error(new L10nRestClient("AbstractRestStore.unableToCloseStream").getString(), e);
            }
        }
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                logger.error(new L10nRestClient("AbstractRestStore.unableToCloseReader").getString(), e);
            }
        }
        if (response != null) {
            response.method.releaseConnection();
        }
    }

    /**
     * Returns the exception rather than throwing it, so callers write `throw handleExceptions(e)`.
     * A ReportingException is passed back unchanged. For an HTTPException, the status, URL and
     * response body are handed to ReportingServiceHttpClient.handleException, and any
     * RuntimeException it throws is returned. If that call throws nothing, checking continues and
     * the error ends up as the generic client error. IOException and XmlException become the
     * "unable to build response" error, and anything else becomes the client error.
     */
    public static RuntimeException handleExceptions(Exception e) {
        if (e instanceof ReportingException) return (ReportingException) e;

        if (e instanceof HTTPException) {
            HTTPException httpException = (HTTPException) e;
            try {
                logger.info("Building exception: " + httpException.getStatus() + "#" + httpException.getURL());
                ReportingServiceHttpClient.handleException(httpException.getResponseAsStream(), httpException.getStatus(), httpException.getURL());
            } catch (RuntimeException re) {
                return re;
            }
        }
        if (e instanceof IOException) return new ReportingException(new L10nRestClient("AbstractRestStore.unableToBuildResponse"), e);
        if (e instanceof XmlException) return new ReportingException(new L10nRestClient("AbstractRestStore.unableToBuildResponse"), e);

        return new ReportingException(new L10nRestClient("AbstractRestStore.clientError"), e);
    }

    /**
     * Parses an Atom entry response, otherwise returns the raw body bytes.
     */
    protected Object handleResponse(ReportingServiceHttpClientResponse response) throws IOException, XmlException {
        // Result is an EntryDocument, a ByteArrayOutputStream holding the whole body, or null when
        // the response has no body. The content-type check is a prefix match, so a header such as
        // "application/atom+xml; charset=UTF-8" is still parsed as an entry.
        ReportingServiceHttpClient.handleException(response);
        InputStream stream = response.method.getResponseBodyAsStream();
        if (stream != null) {
            Header mime;
            if ((mime = response.method.getResponseHeader("content-type")) != null && mime.getValue().startsWith("application/atom+xml")) {
                return EntryDocument.Factory.parse(new NonCloseableInputStream(stream));
            } else {
                // Non-Atom bodies are copied fully into memory in 4096-byte chunks until read
                // returns -1.
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                int r = 0;
                while ((r = stream.read(b)) != -1) {
                    result.write(b, 0, r);
                }
                return result;
            }
        } else {
            logger.debug("Input stream in the response is null!");
        }
        return null;
    }

    /**
     * Collection beans are written into the root of a new FeedDocument. Any other bean fills a new
     * entry added to an EntryDocument. The XML is serialized as UTF-8 and returned as a stream to
     * be used as a request body.
     */
    protected InputStream buildPipedStreamRequest(AtomResourceBean bean) throws IOException {
        XmlObject o;
        if (bean instanceof AtomCollectionBean) {
            o = FeedDocument.Factory.newInstance();
            bean.toAtom(o);
        } else {
            o = EntryDocument.Factory.newInstance();
            bean.toAtom(((EntryDocument) o).addNewEntry());
        }
        XmlOptions opt = new XmlOptions();
        opt.setCharacterEncoding("UTF-8");
        return o.newInputStream(opt);
    }

    /**
     * Matching is exact string equality on the kind URN. A null or unrecognised kind throws a
     * ReportingException that carries the kind as its argument.
     */
    public AtomResourceBean entryToBean(String kind, EntryDocument.Entry entry) {
        if ("urn:com:ixretia:reporting:kind:library".equals(kind))
            return new ReportLibraryBean(entry);
        else if ("urn:com:ixretia:reporting:kind:definition".equals(kind))
            return new ReportDefinitionBean(entry);
        else if ("urn:com:ixretia:reporting:kind:document".equals(kind))
            return new ReportDocumentBean(entry);
        else if ("urn:com:ixretia:reporting:kind:execution".equals(kind))
            return new ReportExecutionBean(entry);

        throw new ReportingException(new L10nRestClient("AbstractRestStore.unknownKind").arg(kind));
    }

    /**
     * Same mapping as entryToBean, but for collection kind URNs. A single-item kind such as
     * ":library" is not accepted here and throws.
     */
    public AtomCollectionBean feedToBean(String kind, FeedDocument feedDocument) {
        if ("urn:com:ixretia:reporting:kind:libraries:collection".equals(kind)) {
            return new ReportLibrariesCollectionBean(feedDocument);
        } else if ("urn:com:ixretia:reporting:kind:definitions:collection".equals(kind)) {
            return new ReportDefinitionsCollectionBean(feedDocument);
        } else if ("urn:com:ixretia:reporting:kind:documents:collection".equals(kind)) {
            return new ReportDocumentsCollectionBean(feedDocument);
        } else if ("urn:com:ixretia:reporting:kind:executions:collection".equals(kind)) {
            return new ReportExecutionsCollectionBean(feedDocument);
        }
        throw new ReportingException(new L10nRestClient("AbstractRestStore.unknownKind").arg(kind));
    }

    /**
     * POSTs the bean as Atom. The reply is parsed by handleResponse and converted using the bean's
     * own kind. In the finally block the request stream built here is closed and the connection
     * released, even when the request fails.
     */
    protected Object createResource(AtomResourceBean bean, String url) {
        ReportingServiceHttpClientResponse response = null;
        InputStream inStream = null;
        try {
            inStream = buildPipedStreamRequest(bean);

            response = ReportingServiceHttpClient.post(url, inStream, "application/atom+xml", service.getCredentials(), service.getSession(), service.getRestProxy());
            Object o = handleResponse(response);
            return finishDispatch(bean.getKind(), o);
        } catch (Exception e) {
            throw handleExceptions(e);
        } finally {
            finalizeDispatch(inStream, response);
        }
    }

    /**
     * Only Atom entries become beans. A ByteArrayOutputStream or null from handleResponse is
     * returned as is.
     */
    private Object finishDispatch(String kind, Object o) {
        if (o instanceof EntryDocument) {
            return entryToBean(kind, ((EntryDocument) o).getEntry());
        }
        return o;
    }

    /**
     * Posts a resource given as a stream.
     *
     * @param kind
     * @param content
     * @param url
     * @return
     */
    protected Object createResourceStream(String kind, InputStream content, String url) {
        // The caller keeps ownership of `content`: finalizeDispatch receives null for the stream,
        // so only the connection is released here.
        ReportingServiceHttpClientResponse response = null;
        try {
            response = ReportingServiceHttpClient.post(url, content, "application/xml", service.getCredentials(), service.getSession(), service.getRestProxy());
            Object o = handleResponse(response);
            return finishDispatch(kind, o);
        } catch (Exception e) {
            throw handleExceptions(e);
        } finally {
            finalizeDispatch(null, response);
        }
    }

    /**
     * A generic method to get a list of resources.
     *
     * @param kind
     * @param url
     * @return
     */
    protected AtomCollectionBean feedResource(String kind, String url) {
        // Parses the body as an Atom feed whatever its content type, then maps it with feedToBean.
        // The raw stream is kept in a local so the finally block can close it along with the
        // connection.
        ReportingServiceHttpClientResponse response = ReportingServiceHttpClient.get(url, service.getCredentials(), service.getSession(), service.getRestProxy());
        InputStream stream = null;
        try {
            ReportingServiceHttpClient.handleException(response);
            stream = response.method.getResponseBodyAsStream();
            FeedDocument feedDocument = FeedDocument.Factory.parse(new NonCloseableInputStream(stream));
            return feedToBean(kind, feedDocument);
        } catch (Exception e) {
            throw handleExceptions(e);
        } finally {
            finalizeDispatch(stream, response);
        }
    }

    /**
     *
     * A generic method for receiving a particular resource bean
     *
     * @param kind
     * @param resolvedUrl
     * @return
     */
    protected AtomResourceBean getResource(String kind, String resolvedUrl) {
        // Same flow as feedResource, but the body must be a single Atom entry and is mapped with
        // entryToBean.
        ReportingServiceHttpClientResponse response = ReportingServiceHttpClient.get(resolvedUrl, service.getCredentials(), service.getSession(), service.getRestProxy());
        InputStream stream = null;
        try {
            ReportingServiceHttpClient.handleException(response);
            stream = response.method.getResponseBodyAsStream();

            EntryDocument entryDocument = EntryDocument.Factory.parse(new NonCloseableInputStream(stream));
            return entryToBean(kind, entryDocument.getEntry());
        } catch (Exception e) {
            throw handleExceptions(e);
        } finally {
            finalizeDispatch(stream, response);
        }
    }

    /**
     * A generic method for getting a stream for the specified URL.
     *
     * @param url
     * @return
     */
    protected Object getStream(String url, String mime) {
        // The `mime` value is passed to the client's get. The whole body is buffered into a
        // ByteArrayOutputStream before the connection is released, so the returned object stays
        // readable after this method returns. Null is returned when there is no body.
        ReportingServiceHttpClientResponse response = null;
        InputStream inputStream = null;
        try {
            response = ReportingServiceHttpClient.get(url, mime, service.getCredentials(), service.getSession(), service.getRestProxy());
            ReportingServiceHttpClient.handleException(response);
            inputStream = response.method.getResponseBodyAsStream();
            if (inputStream == null) {
                return null;
            } else {
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                int r = 0;
                while ((r = inputStream.read(b)) != -1) {
                    result.write(b, 0, r);
                }
                return result;
            }
        } catch (Exception e) {
            throw handleExceptions(e);
        } finally {
            finalizeDispatch(inputStream, response);
        }
    }

    /**
     * Updates Version Of report resource
     *
     * @param kind            - kind of resource
     * @param content         - .rptdesign or .rptlibrary file stream
     * @param url             - url of resource to update (report definition or library)
     * @return
     */
    protected AtomResourceBean updateResourceStream(String kind, InputStream content, String url) {
        ReportingServiceHttpClientResponse response = null;
        InputStream stream = null;
        try {
            // The body is sent as "application/xml", and the reply is parsed as an Atom entry
            // without checking its content-type header.
            response = ReportingServiceHttpClient.put(url, content, "application/xml", service.getCredentials(), service.getSession(), service.getRestProxy());
            ReportingServiceHttpClient.handleException(response);
            stream = response.method.getResponseBodyAsStream();
            EntryDocument document = EntryDocument.Factory.parse(new NonCloseableInputStream(stream));
            return entryToBean(kind, document.getEntry());
        } catch (Exception e) {
            throw handleExceptions(e);
        } finally {
            finalizeDispatch(stream, response);
        }
    }

    /**
     * Try to update particular resource by a given location and a filled bean
     *
     * @param updateBean      - filled bean to overwrite data at update location
     * @param url             - url of resource to update
     * @return
     */
    protected AtomResourceBean updateResource(AtomResourceBean updateBean, String url) {
        ReportingServiceHttpClientResponse response = null;
        InputStream inStream = null;
        try {
            inStream = buildPipedStreamRequest(updateBean);
            response = ReportingServiceHttpClient.put(url, inStream, "application/atom+xml", service.getCredentials(), service.getSession(), service.getRestProxy());
            // The cast needs handleResponse to see an Atom content type. A non-Atom reply comes
            // back as a ByteArrayOutputStream, fails the cast, and is turned into the generic
            // client error.
            EntryDocument outDocument = (EntryDocument) handleResponse(response);
            return entryToBean(updateBean.getKind(), outDocument.getEntry());
        } catch (Exception e) {
            throw handleExceptions(e);
        } finally {
            finalizeDispatch(inStream, response);
        }
    }

    /**
     * Try to update particular collection by a given location and a filled bean
     *
     * @param updateBean      - filled feed bean to overwrite data at update location
     * @param url             - url of resource to update
     * @return
     */
    protected AtomCollectionBean updateCollection(AtomResourceBean updateBean, String url) {
        ReportingServiceHttpClientResponse response = null;
        InputStream inStream = null;
        InputStream stream = null;
        try {
            inStream = buildPipedStreamRequest(updateBean);
            response = ReportingServiceHttpClient.put(url, inStream, "application/atom+xml", service.getCredentials(), service.getSession(), service.getRestProxy());
            ReportingServiceHttpClient.handleException(response);
            stream = response.method.getResponseBodyAsStream();
            FeedDocument document = FeedDocument.Factory.parse(new NonCloseableInputStream(stream));
            // The reply is mapped with the bean's own kind, so updateBean must carry a collection
            // kind URN for feedToBean to accept it.
            return feedToBean(updateBean.getKind(), document);
        } catch (Exception e) {
            throw handleExceptions(e);
        } finally {
            finalizeDispatch(inStream, response);
        }
    }

    /**
     * @param url - url of resource to delete
     * @return
     */
    protected AtomResourceBean deleteResource(String url, String kind) {
        ReportingServiceHttpClientResponse response = null;
        try {
            // Expects the server to answer the DELETE with an Atom entry for the removed resource,
            // which is mapped by the given kind. The argument order here is url first, then kind.
            response = ReportingServiceHttpClient.delete(url, service.getCredentials(), service.getSession(), service.getRestProxy());
            EntryDocument outDocument = (EntryDocument) handleResponse(response);
            return entryToBean(kind, outDocument.getEntry());
        } catch (Exception e) {
            throw handleExceptions(e);
        } finally {
            finalizeDispatch(null, response);
        }
    }

    /**
     * Checks report definition name if not null or relative url
     *
     * @param reportDefinitionName - report definition name, can be null, url, relative url
     *                             e.g. My_Report.rptdesign, /My_Category/My_Report.rptdesign, http://...
     */
    protected void checkReportDefinitionName(String reportDefinitionName) {
        if (reportDefinitionName == null) {
            throw new ReportingException(new L10nRestClient("AbstractRestStore.defNotNull"));
        }
        // Any value containing a scheme separator counts as absolute and is rejected. An empty
        // string passes both checks.
        if (reportDefinitionName.indexOf("://") != -1) {
            throw new ReportingException(new L10nRestClient("AbstractRestStore.defRelative"));
        }
    }

    /**
     * Appends paging and filter query parameters to a collection URL
     *
     * @param collectionUrl - collection url
     * @param firstEntry   - first record to show
     * @param maxEntries   - display utmost count of records
     * @param filter       - filter records by categories
     * @return - full url with query parameters
     */
    protected String feedAddPagingAndFilterParsToUrl(String collectionUrl, int firstEntry, int maxEntries, CategoryFilter filter) {
        // Example: collectionUrl "/defs", firstEntry 1, maxEntries 20 gives
        // "/defs/?start-index=1&max-results=20". A filter string "cat" appends "&query=cat". The
        // filter string is appended as returned, with no extra encoding here.
        String feedQueryStr = collectionUrl + "/?" + "start-index" + "=" + firstEntry + "&" + "max-results" + "=" + maxEntries;

        if (filter != null) {
            String filterString = filter.toUrlQueryString();
            if (filterString != null && filterString.length() > 0) {
                feedQueryStr += "&" + "query" + "=" + filterString;
            }
        }
        logger.info("feed: " + feedQueryStr);
        return feedQueryStr;
    }

    /**
     * Rejects a null bean and a null id. An empty id is accepted.
     */
    protected void checkBeanId(ReportDocumentBean documentBean) {
        if (documentBean == null) {
            throw new ReportingException(new L10nRestClient("AbstractRestStore.docBeanNotNull"));
        }
        if (documentBean.getId() == null) {
            throw new ReportingException(new L10nRestClient("AbstractRestStore.docNameNotNull"));
        }
    }

}
