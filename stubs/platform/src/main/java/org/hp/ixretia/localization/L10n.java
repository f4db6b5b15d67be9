package org.hp.ixretia.localization;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Stand-in for the platform library's localized message: a bundle key with arguments, formatted
 * with {@link MessageFormat}. Subclasses supply the bundle.
 */
public abstract class L10n implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;

    private final List<Object> arguments = new ArrayList<Object>();

    public L10n(String key) {
        this.key = key;
    }

    public L10n(String key, Object[] arguments) {
        this(key);
        if (arguments != null) {
            this.arguments.addAll(Arrays.asList(arguments));
        }
    }

    /**
     * Adds the next message argument.
     */
    public L10n arg(Object argument) {
        arguments.add(argument);
        return this;
    }

    protected abstract ResourceBundle getBundle(Locale locale);

    protected abstract ResourceBundle getDefaultBundle();

    /**
     * @return the key's message formatted with the arguments; a missing key gives the key itself
     */
    public String getString() {
        String pattern;
        try {
            pattern = getDefaultBundle().getString(key);
        } catch (MissingResourceException e) {
            return arguments.isEmpty() ? key : key + " " + arguments;
        }
        return MessageFormat.format(pattern, arguments.toArray());
    }

    public String toString() {
        return getString();
    }
}
