/* Replacement for the missing time zone module (com.hp.tpd.timezone): a country, by ISO code and display name. */
package com.hp.tpd.timezone.util;

/**
 * A country: its ISO 3166 two-letter code and its display name.
 */
public class CountryWrapperV1 {

    private final String countryCode;
    private final String countryName;

    /**
     * The country with the given code and display name.
     */
    public CountryWrapperV1(String countryCode, String countryName) {
        this.countryCode = countryCode;
        this.countryName = countryName;
    }

    /**
     * ISO 3166 two-letter code, e.g. "US".
     */
    public String getCountryCode() {
        return countryCode;
    }

    /**
     * Display name, e.g. "United States".
     */
    public String getCountryName() {
        return countryName;
    }
}
