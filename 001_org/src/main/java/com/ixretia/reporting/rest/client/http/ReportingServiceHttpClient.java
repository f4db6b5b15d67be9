package com.ixretia.reporting.rest.client.http;

import com.ixretia.reporting.rest.client.RestClientErrorCodes;
import com.ixretia.reporting.rest.client.localization.L10nRestClient;
import com.ixretia.x2007.x01.reporting.ExceptionDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;

import javax.xml.namespace.QName;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlException;
import org.hp.ixretia.http.CredentialsException;
import org.hp.ixretia.http.CredentialsList;
import org.hp.ixretia.http.HTTPClient;
import org.hp.ixretia.http.HTTPException;
import org.hp.ixretia.http.local.LocalProxy;
import org.ixretia.reporting.ReportingException;
import org.ixretia.util.ExceptionHelper;

/**
 * Reporting REST client helper class using the Apache Commons HTTP Client.
 */
@SuppressWarnings("deprecation")
public class ReportingServiceHttpClient
        implements RestClientErrorCodes {

    private static final Log logger = LogFactory.getLog(ReportingServiceHttpClient.class);

    /**
     * Performs an HTTP GET to the given URL.
     * @param url the URL
     * @param credentials the credentials used for authentication and authorization
     * @param session the http session
     * @return the given HTTP status code and response method
     * @throws ReportingException wraps any errors during the method execution
     */
    public static ReportingServiceHttpClientResponse get(String url, CredentialsList credentials,
                                                         HttpState session)
            throws ReportingException {
        return get(url, credentials, session, null);
    }

    /**
     * Performs an HTTP GET to the given URL.
     * @param url the URL
     * @param credentials the credentials used for authentication and authorization
     * @param session the http session
     * @param localProxy the proxy used to resolve local URIs
     * @return the given HTTP status code and response method
     * @throws ReportingException wraps any errors during the method execution
     */
    public static ReportingServiceHttpClientResponse get(String url, CredentialsList credentials,
            HttpState session, LocalProxy localProxy) throws ReportingException {
        // GET defaults the accept header to Atom; use the overload with a mime argument to ask for
        // another media type.
        return get(url, "application/atom+xml", credentials, session, localProxy);
    }

    /**
     * Performs an HTTP GET to the given URL.
     * @param url the URL
     * @param mime the mime-type for the accept header
     * @param credentials the credentials used for authentication and authorization
     * @param session the http session
     * @return the given HTTP status code and response method
     * @throws ReportingException wraps any errors during the method execution
     */
    public static ReportingServiceHttpClientResponse get(String url, String mime,
                                                         CredentialsList credentials,
                                                         HttpState session)
            throws ReportingException {

        return get(url, mime, credentials, session, null);
    }

    /**
     * Performs an HTTP GET to the given URL.
     * @param url the URL
     * @param mime the mime-type for the accept header
     * @param credentials the credentials used for authentication and authorization
     * @param session the http session
     * @param localProxy the proxy used to resolve local URIs
     * @return the given HTTP status code and response method
     * @throws ReportingException wraps any errors during the method execution
     */
    public static ReportingServiceHttpClientResponse get(String url, String mime,
                                                         CredentialsList credentials,
                                                         HttpState session,
                                                         LocalProxy localProxy)
            throws ReportingException {
        logger.debug("HTTP GET " + url);

        try {
            // HTTP header names are case-insensitive, so the lowercase "accept" name is sent as
            // the Accept header.
            Header acceptHeader = new Header("accept", mime);
            Header[] headers = new Header[] { acceptHeader };

            HttpMethod method = HTTPClient.doGet(url, credentials, headers, session, null, localProxy);
            // The status code is copied out now, and the method is kept so callers can still read
            // the response body and URI later.
            return new ReportingServiceHttpClientResponse(method.getStatusCode(), method);
        } catch (Exception e) {
            // handleExceptions returns rather than throws, so the throw is here; a
            // ReportingException raised inside the try passes through unchanged.
            throw handleExceptions(e);
        }
    }

    /**
     * Performs an HTTP POST to the given URL.
     * @param url the URL
     * @param entity the POSTed entity
     * @param credentials the credentials used for authentication and authorization
     * @param session the http session
     * @return the given HTTP status code and response method
     * @throws ReportingException wraps any errors during the method execution
     */
    public static ReportingServiceHttpClientResponse post(String url, RequestEntity entity,
                                                          CredentialsList credentials,
                                                          HttpState session)
            throws ReportingException {
        return post(url, entity, credentials, session, null);
    }

    /**
     * Performs an HTTP POST to the given URL.
     * @param url the URL
     * @param entity the POSTed entity
     * @param credentials the credentials used for authentication and authorization
     * @param session the http session
     * @param localProxy the proxy used to resolve local URIs
     * @return the given HTTP status code and response method
     * @throws ReportingException wraps any errors during the method execution
     */
    public static ReportingServiceHttpClientResponse post(String url, RequestEntity entity,
                                                          CredentialsList credentials,
                                                          HttpState session, LocalProxy localProxy)
            throws ReportingException {
        logger.debug("HTTP POST " + url);
        try {
            HttpMethod method = HTTPClient.doPost(url, credentials, entity, null, session, null, localProxy);
            return new ReportingServiceHttpClientResponse(method.getStatusCode(), method);
        } catch (Exception e) {
            throw handleExceptions(e);
        }
    }

    /**
     * Performs an HTTP POST to the given URL.
     * @param url the URL
     * @param inputStream the POSTed entity as input stream
     * @param mimeType the mime type of the posted entity
     * @param credentials the credentials used for authentication and authorization
     * @param session the http session
     * @return the given HTTP status code and response method
     * @throws ReportingException wraps any errors during the method execution
     */
    public static ReportingServiceHttpClientResponse post(String url, InputStream inputStream,
                                                          String mimeType,
                                                          CredentialsList credentials,
                                                          HttpState session)
            throws ReportingException {
        return post(url, inputStream, mimeType, credentials, session, null);
    }

    /**
     * Performs an HTTP POST to the given URL.
     * @param url the URL
     * @param inputStream the POSTed entity as input stream
     * @param mimeType the mime type of the posted entity
     * @param credentials the credentials used for authentication and authorization
     * @param session the http session
     * @param localProxy the proxy used to resolve local URIs
     * @return the given HTTP status code and response method
     * @throws ReportingException wraps any errors during the method execution
     */
    public static ReportingServiceHttpClientResponse post(String url, InputStream inputStream,
            String mimeType, CredentialsList credentials, HttpState session,
            LocalProxy localProxy) throws ReportingException {

        // A null media type on POST becomes application/xml before the entity is built.
        if (mimeType == null) {
            mimeType = "application/xml";
        }
        // The entity reads the stream when the request is sent, so a given stream can back only
        // one request.
        RequestEntity entity = new InputStreamRequestEntity(inputStream, mimeType);
        return post(url, entity, credentials, session, localProxy);
    }

    /**
     * Performs an HTTP PUT to the given URL.
     * @param url the URL
     * @param entity the PUTed entity
     * @param credentials the credentials used for authentication and authorization
     * @param session the http session
     * @return the given HTTP status code and response method
     * @throws ReportingException wraps any errors during the method execution
     */
    public static ReportingServiceHttpClientResponse put(String url, RequestEntity entity,
                                                         CredentialsList credentials,
                                                         HttpState session)
            throws ReportingException {
        return put(url, entity, credentials, session, null);
    }

    /**
     * Performs an HTTP PUT to the given URL.
     * @param url the URL
     * @param entity the PUTed entity
     * @param credentials the credentials used for authentication and authorization
     * @param session the http session
     * @param localProxy the proxy used to resolve local URIs
     * @return the given HTTP status code and response method
     * @throws ReportingException wraps any errors during the method execution
     */
    public static ReportingServiceHttpClientResponse put(String url, RequestEntity entity,
                                                         CredentialsList credentials,
                                                         HttpState session,
                                                         LocalProxy localProxy)
            throws ReportingException {
        logger.debug("HTTP PUT " + url);
        try {
            HttpMethod method = HTTPClient.doPut(url, credentials, entity, null, session, null, localProxy);
            return new ReportingServiceHttpClientResponse(method.getStatusCode(), method);
        } catch (Exception e) {
            throw handleExceptions(e);
        }
    }

    /**
     * Performs an HTTP PUT to the given URL.
     * @param url the URL
     * @param stream the PUTed entity as source
     * @param mimeType the mime type of the PUTed entity
     * @param credentials the credentials used for authentication and authorization
     * @param session the http session
     * @return the given HTTP status code and response method
     * @throws ReportingException wraps any errors during the method execution
     */
    public static ReportingServiceHttpClientResponse put(String url, InputStream stream,
                                                         String mimeType,
                                                         CredentialsList credentials,
                                                         HttpState session)
            throws ReportingException {
        return put(url, stream, mimeType, credentials, session, null);
    }

    /**
     * Performs an HTTP PUT to the given URL.
     * @param url the URL
     * @param stream the PUTed entity as source
     * @param mimeType the mime type of the PUTed entity
     * @param credentials the credentials used for authentication and authorization
     * @param session the http session
     * @param localProxy the proxy used to resolve local URIs
     * @return the given HTTP status code and response method
     * @throws ReportingException wraps any errors during the method execution
     */
    public static ReportingServiceHttpClientResponse put(String url, InputStream stream,
            String mimeType, CredentialsList credentials, HttpState session,
            LocalProxy localProxy) throws ReportingException {

        RequestEntity entity = new InputStreamRequestEntity(stream, mimeType);
        return put(url, entity, credentials, session, localProxy);
    }

    /**
     * Performs an HTTP DELETE to the given URL.
     * @param url the URL
     * @param credentials the credentials used for authentication and authorization
     * @param session the http session
     * @return the given HTTP status code and response method
     * @throws ReportingException wraps any errors during the method execution
     */
    public static ReportingServiceHttpClientResponse delete(String url, CredentialsList credentials,
                                                            HttpState session) throws ReportingException {
        return delete(url, credentials, session, null);
    }

    /**
     * Performs an HTTP DELETE to the given URL.
     * @param url the URL
     * @param credentials the credentials used for authentication and authorization
     * @param session the http session
     * @param localProxy the proxy used to resolve local URIs
     * @return the given HTTP status code and response method
     * @throws ReportingException wraps any errors during the method execution
     */
    public static ReportingServiceHttpClientResponse delete(String url, CredentialsList credentials,
            HttpState session, LocalProxy localProxy) throws ReportingException {

        logger.debug("HTTP DELETE " + url);
        try {
            HttpMethod method = HTTPClient.doDelete(url, credentials, null, session, null, localProxy);
            return new ReportingServiceHttpClientResponse(method.getStatusCode(), method);
        } catch (Exception e) {
            throw handleExceptions(e);
        }
    }

    /**
     * Process the HTTP response.
     * @param body the response body
     * @param statusCode the HTTP status code
     * @param url the URL
     * @throws ReportingException an unmarshalled ReportingException if applicable
     */
    public static void handleException(InputStream body, int statusCode, String url)
            throws ReportingException {

        // Declared outside the try so the XmlException branch can still report the raw body it
        // read.
        byte[] bodyBytes = null;
        String stacktrace = null;
        try {
            // Reads the whole body into memory before parsing; the stream itself is closed in the
            // finally block.
            bodyBytes = inputStreamToByteArray(body);

            // Decoded with the platform default charset, since no charset is passed to the String
            // constructor.
            ExceptionDocument exceptionDocument = ExceptionDocument.Factory.parse(bodyBytes == null ? "" : new String(bodyBytes));

            ExceptionDocument.Exception exception = exceptionDocument.getException();
            // A well-formed document without an exception element still ends in a
            // ReportingException.
            if (exception == null){
               throw new ReportingException( new L10nRestClient("ReportingServiceHttpClient.error")
                       .arg(new String(bodyBytes)));
            }
            String code = exception.getCode();
            String message = exception.getMessage();
            stacktrace = exception.getStackTrace();
            // The server-side stack trace text is rebuilt into a Throwable and becomes the cause
            // of the thrown exception.
            Throwable throwable = ExceptionHelper.parseException( stacktrace );

            // The code is read in QName string form: "{urn:x}NotFound" gives namespace urn:x and
            // local part NotFound, while text without braces becomes a local part with no
            // namespace.
            QName qname = QName.valueOf(code);
            
            // Every path through this method ends in an exception; it never returns normally.
            throw new ReportingException(new L10nRestClient("ReportingServiceHttpClient.error")
                    .arg(message), qname, throwable);

        } catch (IOException e) {
            // Body could not be read, so there is no body text to report.
            handleExceptionUnableToParse(statusCode, url, e);
        } catch (XmlException e) {
            // The body was read but is not a valid exception document, so its raw text is reported
            // instead.
            if (bodyBytes != null){
                stacktrace = new String(bodyBytes);
            }

            handleExceptionUnableToParse(statusCode, url, e, stacktrace);
        } finally {
            // Runs on every path, including after the ReportingException above; a close failure is
            // only logged so it does not replace that exception.
            if (body != null) {
                try {
                    body.close();
                } catch (IOException e) {
                    logger.error(new L10nRestClient("ReportingServiceHttpClient.closeStream"), e);
                }
            }

        }
    }

    /**
     * Same as the four-argument form, with no body text to report.
     */
    private static void handleExceptionUnableToParse(int statusCode, String url, Exception e) {
        handleExceptionUnableToParse(statusCode, url, e, null);
    }

    private static void handleExceptionUnableToParse(int statusCode, String url, Exception e, String responseText){
        // A 404 always wins, whatever the body held, and maps to DOCUMENT_NOT_FOUND.
        if (statusCode == HttpStatus.SC_NOT_FOUND) {
            throw new ReportingException(new L10nRestClient("ReportingServiceHttpClient.docNotFound")
                        .arg(url), DOCUMENT_NOT_FOUND);
        }

        // Non-XML body text is reported only when it was actually read.
        if (responseText != null){
            throw new ReportingException(new L10nRestClient("ReportingServiceHttpClient.stacktrace")
                        .arg(responseText), e);
        }

        throw new ReportingException(new L10nRestClient("ReportingServiceHttpClient.unableToDeserialize")
                         .arg(e.getMessage()), e);
    }

    /**
     * Handle a response.
     * @param response the HTTP method execution response.
     * 
     * @throws ReportingException if the result code of the specified response is 400 or above
     */
    public static void handleException(ReportingServiceHttpClientResponse response)
            throws ReportingException {

        logger.debug("Response status code: " + response.resultCode);

        // Only 4xx and 5xx are errors; any lower code, including redirects, returns silently.
        if (response.resultCode >= 400) {
            try {
                handleException(response.method.getResponseBodyAsStream(), response.resultCode, response.method.getURI()
                        .toString());
            } catch (IOException e) {
                // Covers failures reading the body stream, and also getURI, whose URIException is
                // an IOException.
                throw new ReportingException(new L10nRestClient("ReportingServiceHttpClient.unableToDeserialize")
                         .arg(e.getMessage()), e);
            }
        }
    }

    /**
     * Handle and wrap an arbitrary Exception.
     * @param e the given exception
     * @return an exception wrapping the given one 
     */
    public static RuntimeException handleExceptions(Exception e) {

        // Returned unchanged so exceptions already built by handleException are not wrapped a
        // second time.
        if (e instanceof ReportingException) {
            return ((ReportingException) e);
        }

        // HTTPException here is the org.hp type carrying a server response; HttpException below is
        // the Commons type and differs only in letter case.
        if (e instanceof HTTPException) {
            HTTPException httpException = (HTTPException) e;
            try {
                // handleException always throws, so the ReportingException it raises is caught and
                // returned instead.
                handleException(httpException.getResponseAsStream(), httpException.getStatus(), httpException
                        .getURL());
            } catch (ReportingException rex) {
                return rex;
            }
        } else if (e instanceof HttpException) {
            // Commons HttpException is a subclass of IOException, so this branch must stay before
            // the IOException test or it would be reported as a transport error.
            return new ReportingException(new L10nRestClient("ReportingServiceHttpClient.protocolViolation")
                    .arg(e.getMessage()), HTTP_ERROR, e);

        } else if (e instanceof IOException) {
            return new ReportingException(new L10nRestClient("ReportingServiceHttpClient.transportError").arg(e
                    .getMessage()), IO_ERROR, e);

        } else if (e instanceof CredentialsException) {
            return new ReportingException(new L10nRestClient("ReportingServiceHttpClient.credentialsError")
                    .arg(e.getMessage()), CREDENTIALS_ERROR, e);
        } else if (e instanceof URISyntaxException) {
            return new ReportingException(new L10nRestClient("ReportingServiceHttpClient.invalidUrl")
                    .arg(e.getMessage()), URI_SYNTAX_ERROR, e);

        } else if (e instanceof UnsupportedEncodingException) {
            return new ReportingException(new L10nRestClient("ReportingServiceHttpClient.unEncoding")
                    .arg(e.getMessage()), UNSUPPORTED_ENCODING_ERROR, e);
        }
        // Anything not matched above maps to CLIENT_ERROR.
        return new ReportingException(new L10nRestClient("ReportingServiceHttpClient.clientError")
                .arg(e.getMessage()), CLIENT_ERROR, e);
    }

    /**
     * Converts an input stream into a byte array.
     * 
     * @param inputStream an input stream
     * @return a byte array
     * @throws IOException if an exception occurs while reading the input stream
     */
    public static byte[] inputStreamToByteArray(InputStream inputStream) throws IOException {
        // A null stream gives a null result, not an empty array.
        if (inputStream != null) {
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            // Reads in 4096-byte chunks until end of stream; the stream is left open for the
            // caller to close.
            byte buffer[] = new byte[4096];
            int numRead = 0;
            while ((numRead = inputStream.read(buffer)) != -1) {
                result.write(buffer, 0, numRead);
            }
            return result.toByteArray();
        } else {
            return null;
        }
    }
}
