package com.hp.tpd.foundation.logic;

import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.logger.Logger;

import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

/**
 * Static helpers shared by the foundation logic modules; abstract only so that it is never
 * instantiated.
 */
public abstract class LogicUtil {
    private static final Logger twoFactorLogger = Logger.getLogger("2FA");

    public static final String CERT_PATTERN_ATTR_MARKER = "*";

    /**
     * Create a map whose "Prepend" entry names the set of logic modules to use, either the Yukon
     * set or the Device set.
     * 
     * @return A Map of logic class name prepends
     */
    public static Map<String, String> getLogicPrependers() {
        // Fixed to false, so the Device set is always chosen.
        boolean partOfYukon = false;

        String prepend = partOfYukon ? "Yukon" : "Device";
        Map<String, String> replacements = new HashMap<>();
        replacements.put("Prepend", prepend);
        return replacements;
    }

    /**
     * Validate a password.
     * 
     * @param password
     * @throws BaseException
     */
    public static void validateCredential(final String password) throws BaseException {
        // Rules: 8 to 32 characters with at least one lowercase letter, one uppercase letter, one
        // digit and one other character. The isEmpty check is already covered by the length test.
        if (password == null || password.isEmpty() || password.length() < 8 || password.length() > 32 ||
                !password.matches(".*[a-z].*") || !password.matches(".*[A-Z]+.*") ||
                !password.matches(".*[0-9]+.*") ||
                !password.matches(".*[^a-zA-Z0-9]+.*")) {
            throw new BaseException("Valid password must be provided", 400)
                    .setExtendedErrorMessage("Foundation.0034", new String[0]);
        }
    }

    /**
     * Validate a username.
     * 
     * @param adminUsername the admin username
     * @throws BaseException
     */
    public static void validateAdminUsername(final String adminUsername) throws BaseException {
        // Rules: 2 to 32 characters and no space character. Tabs and other whitespace are not
        // rejected.
        if (adminUsername == null || adminUsername.isEmpty() ||
                adminUsername.length() < 2 || adminUsername.length() > 32 ||
                adminUsername.indexOf(' ') != -1) {
            throw new BaseException("Valid username must be provided", 400)
                    .setExtendedErrorMessage("Foundation.0033", new String[0]);
        }
    }

    /*
     * Parses the subject name of the certificate using the specified pattern. If the pattern
     * matches the subject then the value of the attribute identified by the * character will be
     * returned as the user identity.
     * 
     * If a pattern attribute cannot be parsed, the failure is logged and parsing goes on.
     */
    public static String parseUsernameFromSubject(String subject, String patternCSV) {
        // A null patternCSV throws NullPointerException here. A pattern with no comma yields one
        // element, which selects the single-attribute form.
        String[] pattern = patternCSV.split(",");
        X500Name subjectX500name = null;
        String userIdentifier = null;

        try {
            subjectX500name = new X500Name(subject);
        }
        catch (IllegalArgumentException iae) {
            // An unparseable subject is only logged at debug level, so the method returns null
            // instead of throwing.
            twoFactorLogger.debug(String.format("Failed to subject name \"%s\"", subject), iae);
        }

        if (subjectX500name != null) {
            RDN[] rdns = subjectX500name.getRDNs();
            ASN1ObjectIdentifier patternAttr = null;

            // The pattern can be just the attr name that you're after or it's a chain of attributes
            // that needs to match the subject exactly, with the attribute value of the one that
            // matches the value of the "*" being the user name
            if (pattern.length == 1) {
                int tagIdx = pattern[0].indexOf(CERT_PATTERN_ATTR_MARKER);
                // The marker must follow at least one character. A pattern such as "*" or one with
                // no marker gives null without any lookup.
                if (tagIdx > 0) {
                    String patternAttrStr = pattern[0].substring(0, tagIdx);

                    try {
                        patternAttr = BCStyle.INSTANCE.attrNameToOID(patternAttrStr);
                    }
                    catch (IllegalArgumentException iae) {
                        twoFactorLogger.debug("Failed to parse attribute from " + patternAttrStr, iae);
                    }

                    // If the attribute name failed to parse, patternAttr is still null when it is
                    // passed to getRDNs.
                    RDN[] rdn = subjectX500name.getRDNs(patternAttr);
                    if (rdn.length > 0) {
                        // Only the first matching RDN is used, and only its first attribute. With
                        // "CN*" and a subject that has two CN values, the first one wins.
                        userIdentifier = rdn[0].getFirst().getValue().toString();
                    }
                }
            }
            else if (pattern.length == rdns.length) {
                // See if all the pattern attributes match the subject
                // and get the user ID.
                for (int i = 0; i < pattern.length; i++) {
                    String part = pattern[i];
                    // Multi-valued RDNs are matched on their first attribute only.
                    AttributeTypeAndValue attrVal = rdns[i].getFirst();
                    ASN1ObjectIdentifier attr = attrVal.getType();

                    int tagIdx = part.indexOf(CERT_PATTERN_ATTR_MARKER);
                    String patternAttrStr = null;

                    try {
                        if (tagIdx > 0) {
                            patternAttrStr = part.substring(0, tagIdx);
                        }
                        else {
                            patternAttrStr = part;
                        }
                        // patternAttr keeps the previous element's value if this parse fails,
                        // because it is not reset on each pass of the loop.
                        patternAttr = BCStyle.INSTANCE.attrNameToOID(patternAttrStr);
                    }
                    catch (IllegalArgumentException iae) {
                        twoFactorLogger.debug("Failed to parse attribute from " + patternAttrStr, iae);
                    }

                    // Every position must match in order. The value is taken from the element
                    // holding the marker; if several hold one, the last of them wins.
                    if (patternAttr != null && patternAttr.equals(attr)) {
                        if (tagIdx > 0)
                        {
                            userIdentifier = attrVal.getValue().toString();
                            twoFactorLogger.debug("Found user identifier " + userIdentifier);
                        }
                    }
                    else {
                        twoFactorLogger.debug("Pattern attribute " + patternAttr
                                + " doesn't match subject attribute "
                                + attr);
                        // Any mismatch discards an identifier found earlier, so a partial match
                        // returns null.
                        userIdentifier = null;
                        break;
                    }
                }
            }
            else {
                twoFactorLogger.debug(String
                        .format("Pattern with %d elements doesn't match subject with %d elements",
                                pattern.length, rdns.length));
            }
        }
        return userIdentifier;
    }
}
