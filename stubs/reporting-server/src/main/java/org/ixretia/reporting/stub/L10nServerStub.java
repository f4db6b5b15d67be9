// Stand-in for the reporting server, which is not part of this repository.
package org.ixretia.reporting.stub;

import java.util.Locale;
import java.util.ResourceBundle;

import org.hp.ixretia.localization.L10n;

/**
 * Stand-in for the reporting server: the localization message class of its messages.
 */
public final class L10nServerStub extends L10n {

    private static final long serialVersionUID = 1L;

    private static final String BUNDLE_NAME = L10nServerStub.class.getPackage().getName() + ".serverstubmessages";

    private static ResourceBundle defaultBundle = ResourceBundle.getBundle(BUNDLE_NAME);

    public L10nServerStub(String key) {
        super(key);
    }

    protected ResourceBundle getBundle(Locale locale) {
        return ResourceBundle.getBundle(BUNDLE_NAME, locale);
    }

    protected ResourceBundle getDefaultBundle() {
        return defaultBundle;
    }
}
