/*
 * Supplies the rendering message bundle to the inherited key-and-argument message handling. The
 * bundle lives in this package under the base name renderingmessages. It is loaded once for the
 * default locale and looked up again for each requested locale.
 */
package com.ixretia.reporting.localization;

import java.util.Locale;
import java.util.ResourceBundle;

import org.hp.ixretia.localization.L10n;

public final class L10nRendering extends L10n {
	
	private static final long serialVersionUID = 4716492075043571015L;

	private static final String BUNDLE_NAME = L10nRendering.class.getPackage().getName() + ".renderingmessages";
    /**
     * Loaded during class initialisation, so a missing bundle makes the class fail to load rather
     * than fail at the first message.
     */
    private static ResourceBundle defaultBundle = ResourceBundle.getBundle(BUNDLE_NAME);

	public L10nRendering(String key) {
	    super(key);
	}

	public L10nRendering(String key, Object[] arguments) {
	    super(key, arguments);
	}
	
	protected ResourceBundle getBundle(Locale locale) {
        return ResourceBundle.getBundle(BUNDLE_NAME, locale);
    }

    protected ResourceBundle getDefaultBundle() {
        return defaultBundle;
    }
}
