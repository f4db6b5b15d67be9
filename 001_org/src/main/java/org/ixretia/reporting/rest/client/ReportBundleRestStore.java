/*
 * Moves localized bundles for report definitions and libraries between the client and the
 * reporting service over HTTP. Each method rejects a null language code, then a null name, and
 * builds "<endpoint>/<rest|restSecure>/<reports|libraries>/<name>/bundle" with "restSecure" for
 * POST, PUT and DELETE and "rest" for GET. The language is sent only in a "content-language"
 * header. Each request's HttpMethod is wrapped in a ReportingServiceHttpClientResponse and passed
 * to ReportingServiceHttpClient.handleException. Any exception goes through the inherited
 * handleExceptions, and a finally block hands the stream and response used to finalizeDispatch.
 */
package org.ixretia.reporting.rest.client;

import com.ixretia.reporting.rest.client.AbstractRestStore;
import com.ixretia.reporting.rest.client.http.ReportingServiceHttpClient;
import com.ixretia.reporting.rest.client.http.ReportingServiceHttpClientResponse;
import com.ixretia.reporting.rest.client.localization.L10nRestClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.hp.ixretia.http.HTTPClient;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.persistency.ReportBundleStore;

/**
 * Implements ReportBundleStore on AbstractRestStore; the inherited service supplies the endpoint
 * URL and the credentials sent with every request.
 */
public class ReportBundleRestStore extends AbstractRestStore implements ReportBundleStore {


    /**
     * Keeps no state of its own; the service goes to the superclass, whose service field every
     * method below reads.
     */
    public ReportBundleRestStore(ReportingService service) {
        super(service);

    }

    /**
     * Uploads a new definition bundle with POST. The language code is checked before the name, so
     * a call with both null reports the noLangCode message. These checks sit outside the try, so
     * their ReportingException is thrown directly rather than through handleExceptions.
     */
    public void createDefinitionBundle(String definitionName, InputStream bundleAsStream, String languageCode) {
        if (languageCode == null) {
            throw new ReportingException(new L10nRestClient("ReportBundleRestStore.noLangCode"));
        }
        if (definitionName == null) {
            throw new ReportingException(new L10nRestClient("ReportBundleRestStore.noDef"));
        }

        // For definitionName "sales" this yields "<endpoint>/restSecure/reports/sales/bundle"; the
        // endpoint is used exactly as the service returns it, with no normalizeUri step.
        String url = new StringBuilder().
                append(service.getEndpointUrl()).
                append("/").
                append("restSecure").
                append("/").
                append("reports").
                append("/").
                append(definitionName).
                append("/").
                append("bundle").toString();

        // Declared before the try so the finally block can see it; it stays null if doPost throws,
        // so finalizeDispatch can receive a null response.
        ReportingServiceHttpClientResponse response = null;
        try {
            // The caller's stream becomes the request body, sent as "text/plain"; the language
            // travels in the "content-language" header, not in the URL.
            HttpMethod method = HTTPClient.doPost(url,
                    service.getCredentials(),
                    new InputStreamRequestEntity(bundleAsStream, "text/plain"),
                    new Header[]{
                            new Header("content-language", languageCode)
                    }, null, null);
            response = new ReportingServiceHttpClientResponse(method.getStatusCode(), method);
            // Anything thrown inside the try, including an exception raised by this call, is
            // caught below and passed through handleExceptions.
            ReportingServiceHttpClient.handleException(response);
        } catch (Exception e) {
            // The method declares no checked exceptions, so whatever handleExceptions returns must
            // be unchecked for this throw to compile.
            throw handleExceptions(e);
        } finally {
            finalizeDispatch(bundleAsStream, response);
        }
    }

    /**
     * Removes a definition bundle with DELETE, using the same URL as create and the same null
     * checks in the same order.
     */
    public void deleteDefinitionBundle(String definitionName, String languageCode) {
        if (languageCode == null) {
            throw new ReportingException(new L10nRestClient("ReportBundleRestStore.noLangCode"));
        }
        if (definitionName == null) {
            throw new ReportingException(new L10nRestClient("ReportBundleRestStore.noDef"));
        }

        String url = new StringBuilder().
                append(service.getEndpointUrl()).
                append("/").
                append("restSecure").
                append("/").
                append("reports").
                append("/").
                append(definitionName).
                append("/").
                append("bundle").toString();
        ReportingServiceHttpClientResponse response = null;
        try {
            // DELETE carries no body; the language is sent only as the "content-language" header.
            HttpMethod method = HTTPClient.doDelete(url,
                    service.getCredentials(), new Header[]{
                    new Header("content-language", languageCode)
            }, null, null);

            response = new ReportingServiceHttpClientResponse(method.getStatusCode(), method);
            ReportingServiceHttpClient.handleException(response);
        } catch (Exception e) {
            throw handleExceptions(e);
        } finally {
            // There is no upload stream here, so null is passed with the response.
            finalizeDispatch(null, response);
        }
    }


    /**
     * Downloads a definition's bundle with GET. The result is a ByteArrayOutputStream holding the
     * whole body, whose bytes toByteArray() returns, or null when the response has no body stream.
     */
    public Object getDefinitionBundle(String definitionName, String languageCode) {
        if (languageCode == null) {
            throw new ReportingException(new L10nRestClient("ReportBundleRestStore.noLangCode"));
        }
        if (definitionName == null) {
            throw new ReportingException(new L10nRestClient("ReportBundleRestStore.noDef"));
        }

        // For definitionName "sales" this yields "<endpoint>/rest/reports/sales/bundle", the
        // read-side twin of the "restSecure" URL used for writes.
        String url = new StringBuilder().
                append(service.getEndpointUrl()).
                append("/").
                append("rest").
                append("/").
                append("reports").
                append("/").
                append(definitionName).
                append("/").
                append("bundle").toString();

        ReportingServiceHttpClientResponse response = null;
        // Kept outside the try so the finally block can pass the body stream to finalizeDispatch,
        // or null if the request failed before the body was opened.
        InputStream inputStream = null;
        try {
            HttpMethod method = HTTPClient.doGet(url,
                    service.getCredentials(),
                    new Header[]{
                            new Header("content-language", languageCode)
                    }, null, null);

            response = new ReportingServiceHttpClientResponse(method.getStatusCode(), method);
            ReportingServiceHttpClient.handleException(response);
            // read the whole bundle content into memory
            inputStream = response.method.getResponseBodyAsStream();
            if (inputStream != null) {
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                // Copies in 4096-byte chunks, writing only the r bytes each read returned. A
                // 10000-byte body read in full chunks goes 4096, 4096, 1808, then read returns -1
                // and the loop ends.
                byte[] b = new byte[4096];
                int r = 0;
                while ((r = inputStream.read(b)) != -1) {
                    result.write(b, 0, r);
                }
                // The finally block still runs after this return, so finalizeDispatch gets the
                // fully read stream while the caller keeps the in-memory copy.
                return result;
            } else {
                // A null result means no body stream, whereas an empty body gives an empty buffer,
                // since the first read returns -1.
                return null;
            }
        } catch (Exception e) {
            throw handleExceptions(e);
        } finally {
            finalizeDispatch(inputStream, response);
        }
    }

    /**
     * Replaces a definition bundle with PUT to the same "restSecure" URL that create posts to;
     * only the HTTP verb differs.
     */
    public void updateDefinitionBundle(String definitionName, InputStream bundleAsStream, String languageCode) {
        if (languageCode == null) {
            throw new ReportingException(new L10nRestClient("ReportBundleRestStore.noLangCode"));
        }
        if (definitionName == null) {
            throw new ReportingException(new L10nRestClient("ReportBundleRestStore.noDef"));
        }

        String url = new StringBuilder().
                append(service.getEndpointUrl()).
                append("/").
                append("restSecure").
                append("/").
                append("reports").
                append("/").
                append(definitionName).
                append("/").
                append("bundle").toString();
        ReportingServiceHttpClientResponse response = null;
        try {
            HttpMethod method = HTTPClient.doPut(url, service.getCredentials(),
                    new InputStreamRequestEntity(bundleAsStream, "text/plain"), new Header[]{
                    new Header("content-language", languageCode)
            }, null, null);

            response = new ReportingServiceHttpClientResponse(method.getStatusCode(), method);
            ReportingServiceHttpClient.handleException(response);
        } catch (Exception e) {
            throw handleExceptions(e);
        } finally {
            finalizeDispatch(bundleAsStream, response);
        }
    }


    /**
     * Library version of createDefinitionBundle: the segment is "libraries", and a null
     * libraryName gets the noLib message, still after the language check.
     */
    public void createLibraryBundle(String libraryName, InputStream bundleAsStream, String languageCode) {
        if (languageCode == null) {
            throw new ReportingException(new L10nRestClient("ReportBundleRestStore.noLangCode"));
        }
        if (libraryName == null) {
            throw new ReportingException(new L10nRestClient("ReportBundleRestStore.noLib"));
        }

        String url = new StringBuilder().
                append(service.getEndpointUrl()).
                append("/").
                append("restSecure").
                append("/").
                append("libraries").
                append("/").
                append(libraryName).
                append("/").
                append("bundle").toString();

        ReportingServiceHttpClientResponse response = null;
        try {
            HttpMethod method = HTTPClient.doPost(url,
                    service.getCredentials(),
                    new InputStreamRequestEntity(bundleAsStream, "text/plain"),
                    new Header[]{
                            new Header("content-language", languageCode)
                    }, null, null);
            response = new ReportingServiceHttpClientResponse(method.getStatusCode(), method);
            ReportingServiceHttpClient.handleException(response);
        } catch (Exception e) {
            throw handleExceptions(e);
        } finally {
            finalizeDispatch(bundleAsStream, response);
        }
    }

    /**
     * Reads a library bundle into memory as getDefinitionBundle does, from
     * "<endpoint>/rest/libraries/<libraryName>/bundle"; the result is a ByteArrayOutputStream, or
     * null when there is no body.
     */
    public Object getLibraryBundle(String libraryName, String languageCode) {
        if (languageCode == null) {
            throw new ReportingException(new L10nRestClient("ReportBundleRestStore.noLangCode"));
        }
        if (libraryName == null) {
            throw new ReportingException(new L10nRestClient("ReportBundleRestStore.noLib"));
        }

        String url = new StringBuilder().
                append(service.getEndpointUrl()).
                append("/").
                append("rest").
                append("/").
                append("libraries").
                append("/").
                append(libraryName).
                append("/").
                append("bundle").toString();

        ReportingServiceHttpClientResponse response = null;
        InputStream inputStream = null;
        try {
            HttpMethod method = HTTPClient.doGet(url,
                    service.getCredentials(),
                    new Header[]{
                            new Header("content-language", languageCode)
                    }, null, null);

            response = new ReportingServiceHttpClientResponse(method.getStatusCode(), method);
            // Called before the body is opened, so if it throws, the copy loop is never reached
            // and inputStream stays null for finalizeDispatch.
            ReportingServiceHttpClient.handleException(response);
            // read the whole bundle content into memory
            inputStream = response.method.getResponseBodyAsStream();
            if (inputStream != null) {
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                int r = 0;
                while ((r = inputStream.read(b)) != -1) {
                    result.write(b, 0, r);
                }
                return result;
            } else {
                return null;
            }
        } catch (Exception e) {
            throw handleExceptions(e);
        } finally {
            finalizeDispatch(inputStream, response);
        }
    }

    /**
     * Like deleteDefinitionBundle, this sends no body and passes null as the stream to
     * finalizeDispatch.
     */
    public void deleteLibraryBundle(String libraryName, String languageCode) {
        if (languageCode == null) {
            throw new ReportingException(new L10nRestClient("ReportBundleRestStore.noLangCode"));
        }
        if (libraryName == null) {
            throw new ReportingException(new L10nRestClient("ReportBundleRestStore.noLib"));
        }

        String url = new StringBuilder().
                append(service.getEndpointUrl()).
                append("/").
                append("restSecure").
                append("/").
                append("libraries").
                append("/").
                append(libraryName).
                append("/").
                append("bundle").toString();
        ReportingServiceHttpClientResponse response = null;
        try {
            HttpMethod method = HTTPClient.doDelete(url,
                    service.getCredentials(), new Header[]{
                    new Header("content-language", languageCode)
            }, null, null);
            response = new ReportingServiceHttpClientResponse(method.getStatusCode(), method);
            ReportingServiceHttpClient.handleException(response);
        } catch (Exception e) {
            throw handleExceptions(e);
        } finally {
            finalizeDispatch(null, response);
        }
    }

    /**
     * Replaces a library bundle with PUT to the same URL createLibraryBundle posts to.
     */
    public void updateLibraryBundle(String libraryName, InputStream bundleAsStream, String languageCode) {
        if (languageCode == null) {
            throw new ReportingException(new L10nRestClient("ReportBundleRestStore.noLangCode"));
        }
        if (libraryName == null) {
            throw new ReportingException(new L10nRestClient("ReportBundleRestStore.noLib"));
        }

        String url = new StringBuilder().
                append(service.getEndpointUrl()).
                append("/").
                append("restSecure").
                append("/").
                append("libraries").
                append("/").
                append(libraryName).
                append("/").
                append("bundle").toString();
        ReportingServiceHttpClientResponse response = null;
        try {
            HttpMethod method = HTTPClient.doPut(url, service.getCredentials(),
                    new InputStreamRequestEntity(bundleAsStream, "text/plain"), new Header[]{
                    new Header("content-language", languageCode)
            }, null, null);

            response = new ReportingServiceHttpClientResponse(method.getStatusCode(), method);
            ReportingServiceHttpClient.handleException(response);
        } catch (Exception e) {
            throw handleExceptions(e);
        } finally {
            // The caller's upload stream goes to finalizeDispatch even when the PUT or the status
            // check threw.
            finalizeDispatch(bundleAsStream, response);
        }
    }

}
