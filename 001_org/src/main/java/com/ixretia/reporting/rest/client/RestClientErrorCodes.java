/*
 * Error codes specific to the REST client, added to the shared reporting codes as qualified names.
 * All five share one namespace and differ only by local name, covering HTTP, I/O, credentials, URI
 * syntax and unsupported-encoding failures.
 */
package com.ixretia.reporting.rest.client;

import javax.xml.namespace.QName;

import org.ixretia.reporting.ReportingErrorCodes;

/**
 * Extension of the common reporting error codes
 */
public interface RestClientErrorCodes extends ReportingErrorCodes {
    /**
     * Codes are compared as QName values, so a new code needs the same namespace and a local name
     * not already used.
     */
    public static final QName HTTP_ERROR = new QName("http://ixretia.com/2007/01/reporting", "http-error");
    public static final QName IO_ERROR = new QName("http://ixretia.com/2007/01/reporting", "io-error");
    public static final QName CREDENTIALS_ERROR = new QName("http://ixretia.com/2007/01/reporting", "credentials-error");
    public static final QName URI_SYNTAX_ERROR = new QName("http://ixretia.com/2007/01/reporting", "uri-syntax-error");
    public static final QName UNSUPPORTED_ENCODING_ERROR = new QName("http://ixretia.com/2007/01/reporting", "unsupported-encoding-error");

}
