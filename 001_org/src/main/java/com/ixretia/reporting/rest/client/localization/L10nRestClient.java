package com.ixretia.reporting.rest.client.localization;

import java.util.Locale;
import java.util.ResourceBundle;

import org.hp.ixretia.localization.L10n;

/**
 * The localization message class of the Reporting rest client module, composed of a string key mapped to a message
 * which can be parametrized by an object parameters array.
 */
public final class L10nRestClient extends L10n {

    private static final long serialVersionUID = 2908741826830973127L;

    /**
     * The Reporting rest client localization message bundle name.
     */
    private static final String BUNDLE_NAME = L10nRestClient.class.getPackage().getName() + ".restclientmessages"; //$NON-NLS-1$

    /**
     * The default localization message bundle for this module.
     */
    private static ResourceBundle defaultBundle = ResourceBundle.getBundle(BUNDLE_NAME);

    /**
     * Constructor parametrized
     * 
     * @param key the messages of the module, identified by its key
     */
    public L10nRestClient(String key) {
	super(key);
    }

    /**
     * Constructor parametrized
     * 
     * @param key the messages of the module, identified by its key
     * @param o the parameters of the localized message
     */
    public L10nRestClient(String key, Object[] o) {
	super(key, o);
    }

    /**
     * Override the parent method.
     * 
     * @param locale the locale
     * @return a resource bundle
     */
    protected ResourceBundle getBundle(Locale locale) {
	// ResourceBundle caches per locale and falls back to less specific locales and then the base
	// bundle.
	return ResourceBundle.getBundle(BUNDLE_NAME, locale);
    }

    /**
     * Override the parent method.
     * 
     * @return the default resource bundle
     */
    protected ResourceBundle getDefaultBundle() {
	return defaultBundle;
    }
}
