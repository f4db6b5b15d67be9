package org.hp.ixretia.localization;

import java.text.Normalizer;

/**
 * Stand-in for the platform library's transliterator: accented Latin letters become plain ASCII
 * letters, punctuation and case are kept.
 */
public final class Transliterator {

    private Transliterator() {
    }

    public static String transliteratePreservingPunctuationAndCase(String text) {
        if (text == null) {
            return null;
        }
        String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);
        StringBuilder result = new StringBuilder(decomposed.length());
        for (int i = 0; i < decomposed.length(); i++) {
            char c = decomposed.charAt(i);
            if (Character.getType(c) != Character.NON_SPACING_MARK) {
                result.append(c);
            }
        }
        return result.toString();
    }
}
