package org.ixretia.reporting;

import javax.xml.namespace.QName;

import org.hp.ixretia.localization.L10n;

/**
 * Unchecked failure of the reporting components. Its message is the localized text; the optional
 * QName code (see {@link ReportingErrorCodes}) tells its catcher what failed.
 */
public class ReportingException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final QName code;

    public ReportingException(L10n message) {
        this(message, null, null);
    }

    public ReportingException(L10n message, Throwable cause) {
        this(message, null, cause);
    }

    public ReportingException(L10n message, QName code) {
        this(message, code, null);
    }

    public ReportingException(L10n message, QName code, Throwable cause) {
        super(message == null ? null : message.getString(), cause);
        this.code = code;
    }

    public ReportingException(Throwable cause) {
        super(cause);
        this.code = null;
    }

    /**
     * @return the error code, or null when none was given
     */
    public QName getCode() {
        return code;
    }
}
