package com.ixretia.reporting.rest.client.http;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.PutMethod;

/**
 * An Apache Commons HTTP Client invocation response.
 */
public class ReportingServiceHttpClientResponse {

    /**
     * The HTTP result code.
     */
    public int resultCode;
    /**
     * The HTTP method associated to this response.
     */
    public HttpMethod method;

    /**
     * Leaves resultCode at 0 and method null until the fields are set.
     */
    public ReportingServiceHttpClientResponse() {}

    /**
    * Constructor parametrized
    * 
    * @param resultCode the HTTP result code
    * @param method the HTTP method
    */ 
    public ReportingServiceHttpClientResponse(int resultCode, HttpMethod method) {
        super();
        this.resultCode = resultCode;
        this.method = method;
    }

    /**
     * Throws ClassCastException unless the response came from a PUT.
     */
    PutMethod getPutMethod() {
        return (PutMethod) this.method;
    }
}
