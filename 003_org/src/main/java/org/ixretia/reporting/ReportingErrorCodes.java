/*
 * Both codes share one reporting namespace and differ only in local name; ReportingException
 * carries one as its code.
 */
package org.ixretia.reporting;

import javax.xml.namespace.QName;

/**
 * Error codes common to the reporting components.
 */
public interface ReportingErrorCodes {

    public static final QName DOCUMENT_NOT_FOUND = new QName("http://ixretia.com/2007/01/reporting", "document-not-found");
    public static final QName CLIENT_ERROR = new QName("http://ixretia.com/2007/01/reporting", "client-error");

}
