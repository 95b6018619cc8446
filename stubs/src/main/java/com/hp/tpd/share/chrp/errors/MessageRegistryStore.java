/* Replacement for the missing shared server module (com.hp.tpd.share): message registry giving localized texts by id; it holds no entries, so the caller's default text is used. */
package com.hp.tpd.share.chrp.errors;

import com.hp.tpd.share.logic.module.ApiVersion;

import java.util.List;

/**
 * Message registry: the texts of message ids by locale. This replacement holds no localized
 * entries, so every message is the caller's default text.
 */
public enum MessageRegistryStore {
    INSTANCE;

    /**
     * Localized text of the message id in the locale with its arguments substituted, or the
     * default text when the registry has no entry for it.
     */
    public String getLocalizedMessage(ApiVersion version, String localeTag, String messageId, List<String> args,
        String defaultText) {
        return defaultText;
    }
}
