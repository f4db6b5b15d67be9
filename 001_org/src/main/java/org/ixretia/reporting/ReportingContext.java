package org.ixretia.reporting;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * Static methods for retrieving the reporting-tools application context. This
 * class is thread-safe. Only one application context is created and used for all.
 */
public class ReportingContext {

    /**
     * The classpath*: prefix loads every matching reporting-tools.xml on the classpath, not just
     * the first.
     */
    private static final String DEFAULT_CONFIG_LOCATION = "classpath*:context/reporting-tools.xml";
    public static final String CONFIG_LOCATION_PROPERTY = "reporting.config.location";
    private static ApplicationContext applicationContext = null;

    private ReportingContext() {
        // not instantiable
    }

    /**
     * Initialize reporting-tools application context.
     * 
     * @return the application context
     */
    public static synchronized ApplicationContext initialize() {

        // The property is read on every call but only matters on the first, because the context is
        // built once.
        String configFileLocation = System.getProperty(CONFIG_LOCATION_PROPERTY);
        if (configFileLocation == null) {
            configFileLocation = DEFAULT_CONFIG_LOCATION;
        }

        if (applicationContext == null) {
            ApplicationContext fileContext = new FileSystemXmlApplicationContext(configFileLocation);
            // The context returned is the first ApplicationContext bean defined in the loaded
            // files, not the file context itself; if none is defined, next() throws
            // NoSuchElementException.
            applicationContext = fileContext.getBeansOfType(ApplicationContext.class).values().iterator()
                .next();   
        }

        return applicationContext;
    }
}
