/* Replacement for the missing time zone module (com.hp.tpd.timezone): the country list and the server's country, from java.util.Locale. */
package com.hp.tpd.timezone.util;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Countries known to the JVM and the country the server runs in.
 */
public final class TimeZoneUtils {

    private TimeZoneUtils() {
    }

    /**
     * All ISO countries by code, sorted, with their names in the server's display language.
     */
    public static Map<String, CountryWrapperV1> populateCountryMap() {
        Map<String, CountryWrapperV1> countries = new TreeMap<String, CountryWrapperV1>();
        for (String code : Locale.getISOCountries()) {
            countries.put(code, new CountryWrapperV1(code, new Locale("", code).getDisplayCountry()));
        }
        return countries;
    }

    /**
     * Country code of the server's default locale, or "US" when that locale names no country.
     */
    public static String getCurrentCountryCode() {
        String country = Locale.getDefault().getCountry();
        return country.isEmpty() ? Locale.US.getCountry() : country;
    }
}
