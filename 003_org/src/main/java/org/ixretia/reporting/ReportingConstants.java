package org.ixretia.reporting;

/**
 * Marker of the classes that share the reporting constants; it declares none of its own.
 */
public interface ReportingConstants {
}
