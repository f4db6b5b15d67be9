package org.hp.ixretia.http;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.hp.ixretia.http.local.LocalProxy;

/**
 * Stand-in for the platform library's HTTP client: executes each request with commons-httpclient
 * 3.1 and returns the executed method whatever its status. Basic credentials whose URL prefixes
 * the request URL are sent preemptively. A local proxy has no in-process transport here, so every
 * request goes over the network.
 */
public final class HTTPClient {

    private HTTPClient() {
    }

    public static HttpMethod doGet(String url, CredentialsList credentials, Header[] headers, HttpState session,
            HttpMethodParams params) throws IOException, CredentialsException, URISyntaxException {
        return doGet(url, credentials, headers, session, params, null);
    }

    public static HttpMethod doGet(String url, CredentialsList credentials, Header[] headers, HttpState session,
            HttpMethodParams params, LocalProxy localProxy) throws IOException, CredentialsException,
            URISyntaxException {
        return execute(new GetMethod(url), credentials, headers, session, params);
    }

    public static HttpMethod doPost(String url, CredentialsList credentials, RequestEntity entity, Header[] headers,
            HttpState session, HttpMethodParams params) throws IOException, CredentialsException, URISyntaxException {
        return doPost(url, credentials, entity, headers, session, params, null);
    }

    public static HttpMethod doPost(String url, CredentialsList credentials, RequestEntity entity, Header[] headers,
            HttpState session, HttpMethodParams params, LocalProxy localProxy) throws IOException,
            CredentialsException, URISyntaxException {
        return execute(withEntity(new PostMethod(url), entity), credentials, headers, session, params);
    }

    public static HttpMethod doPut(String url, CredentialsList credentials, RequestEntity entity, Header[] headers,
            HttpState session, HttpMethodParams params) throws IOException, CredentialsException, URISyntaxException {
        return doPut(url, credentials, entity, headers, session, params, null);
    }

    public static HttpMethod doPut(String url, CredentialsList credentials, RequestEntity entity, Header[] headers,
            HttpState session, HttpMethodParams params, LocalProxy localProxy) throws IOException,
            CredentialsException, URISyntaxException {
        return execute(withEntity(new PutMethod(url), entity), credentials, headers, session, params);
    }

    public static HttpMethod doDelete(String url, CredentialsList credentials, Header[] headers, HttpState session,
            HttpMethodParams params) throws IOException, CredentialsException, URISyntaxException {
        return doDelete(url, credentials, headers, session, params, null);
    }

    public static HttpMethod doDelete(String url, CredentialsList credentials, Header[] headers, HttpState session,
            HttpMethodParams params, LocalProxy localProxy) throws IOException, CredentialsException,
            URISyntaxException {
        return execute(new DeleteMethod(url), credentials, headers, session, params);
    }

    private static HttpMethod withEntity(EntityEnclosingMethod method, RequestEntity entity) {
        if (entity != null) {
            method.setRequestEntity(entity);
        }
        return method;
    }

    private static HttpMethod execute(HttpMethod method, CredentialsList credentials, Header[] headers,
            HttpState session, HttpMethodParams params) throws IOException, CredentialsException {
        if (params != null) {
            method.setParams(params);
        }
        if (headers != null) {
            for (Header header : headers) {
                method.setRequestHeader(header);
            }
        }
        HttpClient client = new HttpClient();
        if (session != null) {
            client.setState(session);
        }
        Credentials credential = credentials == null ? null
                : credentials.getCredentials(method.getURI().toString(), null);
        if (credential instanceof BasicCredentials) {
            BasicCredentials basic = (BasicCredentials) credential;
            if (basic.getUsername() == null || basic.getPassword() == null) {
                throw new CredentialsException("Incomplete basic credentials for " + basic.getUrl());
            }
            client.getParams().setAuthenticationPreemptive(true);
            client.getState().setCredentials(AuthScope.ANY,
                    new UsernamePasswordCredentials(basic.getUsername(), basic.getPassword()));
        }
        client.executeMethod(method);
        // Reads the body now, so the caller can still get it after the connection is released.
        method.getResponseBody();
        return method;
    }
}
