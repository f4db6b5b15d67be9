/*
 * Ties localized messages to the "commonsmessages" bundle of this package. Each instance hands a
 * key, and optionally arguments, to the L10n base class. The two overrides supply that bundle
 * either for a given locale or as one copy held for the default locale.
 */
package org.ixretia.reporting.localization;

import java.util.Locale;
import java.util.ResourceBundle;

import org.hp.ixretia.localization.L10n;

/**
 * L10n class for the commons messages bundle
 */
public final class L10nCommons extends L10n {

    private static final long serialVersionUID = 2908741826830973127L;
    
    /**
     * Resolves to "org.ixretia.reporting.localization.commonsmessages", so the bundle must live
     * in this same package.
     */
    private static final String BUNDLE_NAME = L10nCommons.class.getPackage().getName() + ".commonsmessages";    
    /**
     * Loaded once when the class is initialized, using the JVM default locale. If the bundle is
     * missing, getBundle throws MissingResourceException here, and class initialization fails.
     */
    private static ResourceBundle defaultBundle = ResourceBundle.getBundle(BUNDLE_NAME);
    
    public L10nCommons(String key) {
        super(key);
    }
    
    public L10nCommons(String key, Object[] arguments) {
        super(key, arguments);
    }
    
    protected ResourceBundle getBundle(Locale locale) {
        // Looked up on each call. ResourceBundle caches loaded bundles, so a repeated locale is
        // not read again.
        return ResourceBundle.getBundle(BUNDLE_NAME, locale);
    }
    
    protected ResourceBundle getDefaultBundle() {
        return defaultBundle;
    }
    

}
