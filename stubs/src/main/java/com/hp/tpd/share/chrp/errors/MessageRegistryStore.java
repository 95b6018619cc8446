/* Replacement for the missing shared server module (com.hp.tpd.share): message registry giving localized texts by id, falling back to the caller's default text. */
package com.hp.tpd.share.chrp.errors;

import com.hp.tpd.share.logic.module.ApiVersion;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message registry: texts by id from the resource bundle {@code com.hp.tpd.share.chrp.errors.messages}
 * when present, else the default text.
 */
public enum MessageRegistryStore {
    INSTANCE;

    private static final String BUNDLE_NAME = "com.hp.tpd.share.chrp.errors.messages";

    /**
     * Localized text of the message id in the locale (language tag such as "en-US") with its arguments
     * substituted, or the default text when the registry has no entry for it.
     */
    public String getLocalizedMessage(ApiVersion version, String localeTag, String messageId, List<String> args,
        String defaultText) {
        if (messageId == null) {
            return defaultText;
        }
        Locale locale = localeTag == null ? Locale.US : Locale.forLanguageTag(localeTag);
        try {
            String pattern = ResourceBundle.getBundle(BUNDLE_NAME, locale).getString(messageId);
            Object[] values = args == null ? new Object[0] : args.toArray();
            return new MessageFormat(pattern, locale).format(values);
        } catch (MissingResourceException | IllegalArgumentException e) {
            return defaultText;
        }
    }
}
