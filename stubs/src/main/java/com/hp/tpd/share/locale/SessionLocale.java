/* Replacement for the missing shared server module (com.hp.tpd.share): the language and formatting locale of a session, chosen from the client's accepted locales. */
package com.hp.tpd.share.locale;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Locale of a session: the first accepted locale whose language the JVM knows (en-US when none),
 * and for formatting the first such locale that names a region (else the same locale).
 */
public class SessionLocale {

    private static final Set<String> KNOWN_LANGUAGES = new HashSet<>();

    static {
        for (Locale available : Locale.getAvailableLocales()) {
            KNOWN_LANGUAGES.add(available.getLanguage());
        }
    }

    private final Locale locale;

    private final Locale formatLocale;

    /**
     * Chooses the locales from the client's accepted locales, best first (null or empty gives en-US).
     */
    public SessionLocale(List<Locale> acceptable) {
        Locale language = null;
        Locale format = null;
        for (Locale candidate : acceptable == null ? Arrays.<Locale>asList() : acceptable) {
            if (candidate == null || candidate.getLanguage().isEmpty()
                || !KNOWN_LANGUAGES.contains(candidate.getLanguage())) {
                continue;
            }
            if (language == null) {
                language = candidate;
            }
            if (format == null && !candidate.getCountry().isEmpty()) {
                format = candidate;
            }
        }
        locale = language == null ? Locale.US : language;
        formatLocale = format == null ? locale : format;
    }

    /**
     * Language of the session's texts.
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * Locale of the session's numbers and dates.
     */
    public Locale getFormatLocale() {
        return formatLocale;
    }
}
